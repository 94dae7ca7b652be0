/*
 * Parses each request's query into a map and picks checkscore, savescore or halloffame by the end
 * of the path, answering 404 with no body otherwise. savescore turns the hex back into bytes,
 * decrypts them with AesEncrypter.KEY and appends the fields to the shared list. checkscore and
 * halloffame read that list through select, best first, and the synchronized methods share the one
 * lock.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.alnero.alien.app.AesEncrypter;

/**
 * Stand-in for the game's score server, which is not part of this project. It answers the
 * three calls that the app makes, under any path, from the scores it keeps in memory:
 * checkscore.php, savescore.php and halloffame.php. It listens on 127.0.0.1 only.
 *
 * Start: java scoreserver.ScoreServer PORT (see README); tests create it with port 0.
 */
public class ScoreServer {

    private static class Score {
        String nick;
        int map;
        boolean easy;
        long points;
        String idTag;
    }

    private final List<Score> scores = new ArrayList<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ScoreServer scoreServer = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("Score server on 127.0.0.1:" + scoreServer.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        String body;
        if (path.endsWith("/checkscore.php")) body = checkScore(query);
        else if (path.endsWith("/savescore.php")) body = saveScore(query.get("i"));
        else if (path.endsWith("/halloffame.php")) body = hallOfFame(query);
        else body = null;
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // "ALIEN_CHECKSCORE_OK;" then RANK; the scores above, best first, each with ";"; with t= the
    // id tag if stored, else IDTAGNOEXIST
    private synchronized String checkScore(Map<String, String> query) {
        long points;
        try {
            points = Long.parseLong(query.get("s"));
        } catch (NumberFormatException e) {
            return "ALIEN_CHECKSCORE_ERROR";
        }
        List<Score> above = new ArrayList<>();
        for (Score score : select(query))
            if (score.points > points) above.add(score);
        StringBuilder answer = new StringBuilder("ALIEN_CHECKSCORE_OK;").append(above.size() + 1).append(";");
        for (Score score : above) answer.append(score.points).append(";");
        String idTag = query.get("t");
        if (idTag != null) {
            boolean stored = false;
            for (Score score : scores) stored |= score.idTag.equals(idTag);
            answer.append(stored ? idTag : "IDTAGNOEXIST");
        }
        return answer.toString();
    }

    // i= the hex of "nick;map;easy;score;idtag;" encrypted with the app's key
    private synchronized String saveScore(String hex) {
        try {
            byte[] encrypted = new byte[hex.length() / 2];
            for (int i = 0; i < encrypted.length; i++)
                encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesEncrypter.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            String[] fields = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8).split(";");
            Score score = new Score();
            score.nick = fields[0];
            score.map = Integer.parseInt(fields[1]);
            score.easy = Boolean.parseBoolean(fields[2]);
            score.points = Long.parseLong(fields[3]);
            score.idTag = fields[4];
            scores.add(score);
            return "ALIEN_SAVESCORE_OK";
        } catch (Exception e) {
            return "ALIEN_SAVESCORE_ERROR";
        }
    }

    private synchronized String hallOfFame(Map<String, String> query) {
        StringBuilder page = new StringBuilder("<html><body><h1>Hall of fame</h1><ol>");
        for (Score score : select(query)) page.append("<li>").append(score.nick).append(" ").append(score.points).append("</li>");
        return page.append("</ol></body></html>").toString();
    }

    // The stored scores of the map (m=) and difficulty (d=) where given, best first
    private List<Score> select(Map<String, String> query) {
        List<Score> selected = new ArrayList<>();
        for (Score score : scores)
            if ((query.get("m") == null || query.get("m").equals(String.valueOf(score.map)))
                    && (query.get("d") == null || query.get("d").equals(String.valueOf(score.easy))))
                selected.add(score);
        selected.sort(Comparator.comparingLong((Score score) -> score.points).reversed());
        return selected;
    }
}
