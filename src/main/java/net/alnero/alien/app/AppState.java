/*
 * Holds the game's shared state as public static fields that every screen reads and writes
 * directly, so a value set by one activity stays until another overwrites it. Beside the fields it
 * offers network helpers (a connectivity check and a blocking HTTP GET with 10-second timeouts), a
 * letters-and-digits check, random id strings, and converters between the per-map best-score
 * arrays and a semicolon-separated text. The converters need maxMap set and the arrays to have
 * rows 1 to maxMap of two slots each, because maps are numbered from 1 and row 0 is not used.
 */
package net.alnero.alien.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * State shared by all screens, as static fields, and the helpers they use.
 */
public class AppState {

    // Screen flow: ReklamaActivity reads it to know which screen comes next
    public static String firstRunKey;
    public static Boolean firstRun;

    // Settings (preferences "ALIEN")
    public static Boolean soundOn;
    public static Boolean cheatOn;
    public static Integer mapNumber;
    public static Integer maxMap;

    // Best scores: longPairs[map][0 easy, 1 hard] with their id tags in stringPairs
    public static Long[][] longPairs;
    public static String longPairsText;
    public static String[][] stringPairs;
    public static String stringPairsText;
    public static Integer scoreIndex;
    public static Integer scoreSlot;

    // Score server
    public static String serverHost;
    public static String serverPath;
    public static Boolean onlineOk;
    /**
     * Starts false, unlike most Boolean fields here, which start null; unboxing a null Boolean, as
     * in if (soundOn), throws NullPointerException, so those must be set before they are read.
     */
    public static Boolean hostReachable = false;
    public static Integer rank;
    public static Integer remoteScore;
    public static String idTag;
    public static String playerNick;

    // Hall of fame choice
    public static Boolean easyMode;
    public static Integer hofMapNumber;

    // Music and sounds
    public static MediaPlayer musicPlayer;
    public static MediaPlayer ambientPlayer;
    public static MediaPlayer effectPlayer;
    public static Boolean musicStarted;

    // Screen and board sizes
    public static Integer screenWidth;
    public static Integer screenHeight;
    public static Integer rows;
    public static Integer cols;
    public static Integer cellSize;
    public static Integer exitSize;
    public static Integer iconSize;
    public static Integer panelWidth;
    public static Integer boardSpan;
    public static Integer offsetX;
    public static Integer offsetY;

    // Level map
    public static String[] levelRows;
    public static Integer[][] grid;
    public static Integer bombCount;
    public static Integer[] bombX;
    public static Integer[] bombY;
    public static Integer fuelTotal;
    public static Integer fuelCount;
    public static Integer fuelCollected;
    public static Integer[] fuelX;
    public static Integer[] fuelY;
    public static Boolean[] fuelActive;
    public static Integer exitX;
    public static Integer exitY;
    public static Integer exitDirection;
    public static Integer doorCellX;
    public static Integer doorCellY;

    // Player
    public static Integer playerX;
    public static Integer playerY;
    public static Integer direction;
    public static Boolean isMoving;
    public static Boolean playerMoved;
    public static Integer playerStepCounter;
    public static Integer playerStepLimit;
    public static Integer sideA;
    public static Integer sideB;
    public static Integer sideC;
    public static Integer moveCount;
    public static Integer moveLimit;
    public static Integer moveSteps;
    public static Integer lives;

    // Enemy
    public static Integer enemyX;
    public static Integer enemyY;
    public static Integer enemyDirection;
    public static Boolean enemyMoved;
    public static Integer enemyTicks;
    public static Integer enemyTickLimit;
    public static Integer enemyStepCounter;
    public static Integer enemyDirCount;
    public static Integer lastEnemyX;
    public static Integer lastEnemyY;
    public static Integer lookA;
    public static Integer lookB;
    public static Integer lookC;

    // Enemy alert
    public static Double distance;
    public static Integer distanceInt;
    public static Double alertDistance;
    public static Boolean enemyAlert;
    public static Integer alertCount;
    public static Integer alertTicks;
    public static Integer alertLimit;

    // Game clock and result
    public static Integer tickDelay;
    public static Integer elapsedTicks;
    public static Long startTime;
    public static Long deltaTime;
    public static Long elapsedMillis;
    public static Long totalTime;
    public static Long remainingTime;
    public static Long minutes;
    public static Long seconds;
    public static String timeText;
    public static Boolean warningPlayed;
    public static Boolean isFirstResume;
    public static Boolean pendingCheck;
    public static Integer gameResult;
    public static Long score;

    // Drawing
    public static Boolean needsInit = true;
    public static Integer timerSize;
    public static Integer defaultColor;
    public static Integer warnColor;
    public static Integer highlightColor;
    public static Integer alienPixelX;
    public static Integer alienPixelY;
    public static Integer ripleyPixelX;
    public static Integer ripleyPixelY;
    public static Integer ripleyViewX;
    public static Integer ripleyViewY;
    public static Integer alienFrame = 0;
    public static Integer ripleyFrame = 0;
    // Number of icon_alien_N and icon_ripley_N drawables
    public static final Integer alienFrameCount = 3;
    public static final Integer ripleyFrameCount = 3;

    /**
     * Holds 62 characters; randomString picks each one with nextInt(62), so every character is
     * equally likely.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** True when the active network is connected */
    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the null test turns
        // that into false before isConnected is called.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** HTTP GET of the url, the body as a String */
    public static String fetchUrl(String url) throws IOException {
        // openConnection does not connect yet, so the timeouts must be set here, before
        // getInputStream opens the link; a connect or read taking over 10 s, or an HTTP error
        // status, comes out as an IOException from getInputStream or read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1, keeping the whole body in memory.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Runs whether reading succeeds or throws, so the connection is released on both
            // paths.
            connection.disconnect();
        }
    }

    /** Letters and digits only */
    public static boolean isAlphanumeric(String text) {
        // An empty string has no character to fail on and returns true; Character.isLetterOrDigit
        // also accepts non-ASCII letters and digits such as é.
        for (int i = 0; i < text.length(); i++)
            if (!Character.isLetterOrDigit(text.charAt(i))) return false;
        return true;
    }

    /** Random letters and digits */
    public static String randomString(int length) {
        // A new Random on each call; a length of 0 returns an empty string.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    /** longPairs to longPairsText */
    public static void buildLongPairsText() {
        // Example with maxMap 2, longPairs[1] = {1500, 2500} and longPairs[2] = {0, 0}: the text
        // becomes "1500;2500;0;0;".
        longPairsText = pairsText(longPairs);
    }

    /** longPairsText back into longPairs */
    public static void parseLongPairs() {
        // split drops the empty piece after the last ';', so "1500;2500;0;0;" gives four parts;
        // map i, slot s comes from part 2(i-1)+s, e.g. map 2 hard from part 3. Fewer than 2*maxMap
        // parts throws ArrayIndexOutOfBoundsException and a part that is not a number throws
        // NumberFormatException.
        String[] parts = longPairsText.split(";");
        for (int i = 1; i <= maxMap; i++)
            for (int slot = 0; slot < 2; slot++) longPairs[i][slot] = Long.valueOf(parts[2 * (i - 1) + slot]);
    }

    /** stringPairs to stringPairsText */
    public static void buildStringPairsText() {
        stringPairsText = pairsText(stringPairs);
    }

    /** stringPairsText back into stringPairs */
    public static void parseStringPairs() {
        // Same layout as parseLongPairs; an empty tag between two ';' stays an empty string, but
        // empty pieces at the end are removed by split.
        String[] parts = stringPairsText.split(";");
        for (int i = 1; i <= maxMap; i++)
            for (int slot = 0; slot < 2; slot++) stringPairs[i][slot] = parts[2 * (i - 1) + slot];
    }

    // "easy;hard;" for each map 1..maxMap
    private static String pairsText(Object[][] pairs) {
        // Row 0 is skipped because maps are numbered from 1; a null entry is written as the text
        // null by StringBuilder.append(Object).
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= maxMap; i++) sb.append(pairs[i][0]).append(";").append(pairs[i][1]).append(";");
        return sb.toString();
    }
}
