/*
 * Robolectric tests that play map 1 on easy to a won game and open the hall of fame, checking them
 * against a ScoreServer on the loopback address. A new server is started before each test and
 * stopped after it. seed stores scores through the same savescore.php call the app makes, so each
 * test starts from a known server list. launch then points AppState.serverHost at the server's
 * port. Checks read the top screen's text and visibility, the latest toast and the open dialog, or
 * call halloffame.php directly to see what the server stored.
 */
package net.alnero.alien.app;

import static net.alnero.alien.app.AppDriver.dialog;
import static net.alnero.alien.app.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

/** Online high scores against the score server stand-in on a free port of this machine */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

    /**
     * A fresh server for each test, so scores seeded or saved in one test never reach another; the
     * server keeps its scores only in memory.
     */
    ScoreServer server;
    AppDriver app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; url and launch read the chosen one back
        // through server.port().
        server = new ScoreServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String url(String call) {
        return "http://127.0.0.1:" + server.port() + "/alien/" + call;
    }

    /** A score stored on the server as the app sends it */
    void seed(String nick, int map, boolean easy, long points, String idTag) throws Exception {
        // For seed("Ash", 1, true, 490000, "TAGA0001") the message is
        // "Ash;1;true;490000;TAGA0001;". The fields are in the order the server's saveScore reads
        // them back.
        String message = nick + ";" + map + ";" + easy + ";" + points + ";" + idTag + ";";
        // The answer is not checked, so a message the server cannot read would leave the list
        // unchanged without failing here.
        AppState.fetchUrl(url("savescore.php?i=" + AesEncrypter.toHex(new AesEncrypter().encrypt(message))));
    }

    void launch() throws Exception {
        app = AppDriver.launch();
        // The tests that go back to the main menu set this again before reopening the hall of
        // fame.
        AppState.serverHost = "127.0.0.1:" + server.port();
    }

    /** Wins map 1 (easy) with 479000 points left and lands on the game-over screen */
    GameOverActivity win() throws Exception {
        launch();
        app.top(MainMenuActivity.class).clickPlay(null);
        app.settle();
        // The enemy is placed and time is advanced before the player is moved onto its spot.
        AppState.enemyX = 14;
        AppState.enemyY = 6;
        app.advance(1000);
        // The player is placed with every fuel item counted as collected, so the stop/go click
        // ends the game in the win whose text the tests assert.
        AppState.playerX = 32;
        AppState.playerY = 31;
        AppState.direction = 2;
        AppState.fuelCollected = AppState.fuelCount;
        app.top(PlayActivity.class).clickStopGo(null);
        app.settle();
        return app.top(GameOverActivity.class);
    }

    String text(int id) {
        // Reads from whichever activity is on top, so the same helper serves the game-over screen
        // and the hall of fame.
        return ((TextView) app.top().findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return app.top().findViewById(id).getVisibility();
    }

    /**
     * Fills the nick field of the dialog now open, confirms it, then settles so that the resulting
     * toast or dialog is in place before the caller asserts.
     */
    void enterNick(String nick) {
        ((EditText) dialog().findViewById(R.id.alert_input_txt_nick)).setText(nick);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
    }

    @Test
    public void bestScoreInTheTopTenShowsItsRankAndTheSaveButton() throws Exception {
        // Only map 1 easy scores count. Call (map 2) and Dallas (hard) are left out, so 490000 and
        // 485000 are the only scores above 479000 and the rank is 2 + 1 = 3.
        seed("Ash", 1, true, 490000, "TAGA0001");
        seed("Bishop", 1, true, 485000, "TAGB0001");
        seed("Call", 2, true, 999999, "TAGC0001");
        seed("Dallas", 1, false, 999998, "TAGD0001");
        win();
        assertEquals("You escaped with all the fuel!\nScore: 479000 Rank: 3", text(R.id.act_go_txt_info));
        assertEquals(View.VISIBLE, visibility(R.id.act_go_but_savescore));
    }

    @Test
    public void scoreOutsideTheTopTenShowsThePointsMissing() throws Exception {
        // Scores 480000 to 489000 all beat 479000, giving rank 11. The nearest one above, 480000,
        // is 1000 more, and the save button stays hidden.
        for (int i = 0; i < 10; i++) seed("Ash", 1, true, 480000 + i * 1000, "TAGA000" + i);
        win();
        assertEquals("You escaped with all the fuel!\nScore: 479000, Rank: 11, you miss 1000 points to the place above.",
                text(R.id.act_go_txt_info));
        assertEquals(View.INVISIBLE, visibility(R.id.act_go_but_savescore));
    }

    @Test
    public void saveScoreSendsOnlyAValidNick() throws Exception {
        seed("Ash", 1, true, 490000, "TAGA0001");
        GameOverActivity gameOver = win();
        // The three nicks are empty, one with a space, and 21 characters long. Each one reopens
        // the dialog and must give the same toast.
        for (String nick : new String[] {"", "Ripley 1", "R23456789012345678901"}) {
            gameOver.clickSaveScore(null);
            enterNick(nick);
            assertEquals("The nick is not valid: 1 to 20 letters and digits", ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected nicks reached the server.
        assertFalse(AppState.fetchUrl(url("halloffame.php?m=1&d=true")).contains("Ripley"));

        gameOver.clickSaveScore(null);
        // With only Ash's 490000 above it, 479000 is at rank 2.
        enterNick("Ripley1");
        assertEquals("Score submitted", shadowOf(dialog()).getTitle().toString());
        assertEquals("Ripley1, your score 479000 is at rank 2.", shadowOf(dialog()).getMessage().toString());
        assertTrue(AppState.fetchUrl(url("halloffame.php?m=1&d=true")).contains("<li>Ripley1 479000</li>"));

        // The neutral button leaves the game-over screen, and the main menu is expected on top.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.settle();
        app.top(MainMenuActivity.class);
    }

    @Test
    public void saveScoreWithTheServerUnreachableSaysSo() throws Exception {
        // The server is stopped before the game, so the save click finds nothing listening: a
        // toast appears and no dialog opens.
        server.stop();
        GameOverActivity gameOver = win();
        gameOver.clickSaveScore(null);
        assertEquals("The score server is not reachable", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void saveScoreWithoutANetworkSaysSo() throws Exception {
        GameOverActivity gameOver = win();
        // The network is cut only after the win, so just the save click runs without one.
        AppDriver.noNetwork();
        gameOver.clickSaveScore(null);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void hallOfFameShowsThePageOfTheMapAndDifficultyChosen() throws Exception {
        seed("Ash", 1, true, 470000, "TAGA0001");
        seed("Bishop", 2, false, 480000, "TAGB0001");
        // The fourth of the eight values, 2000, is what the page shows as the best score for map 2
        // on hard.
        prefs().edit().putString("ScoreVsechMap", "0;0;0;2000;0;0;0;0;").commit();
        launch();
        app.top(MainMenuActivity.class).clickHallOfFame(null);
        app.settle();
        HallOfFameActivity hallOfFame = app.top(HallOfFameActivity.class);
        WebView page = hallOfFame.findViewById(R.id.act_hof_web_halloffame);
        assertEquals(url("halloffame.php?m=1&d=true"), shadowOf(page).getLastLoadedUrl());
        // The shadow WebView records the URL but does not load it, so the test fetches the page
        // itself.
        assertTrue(AppState.fetchUrl(shadowOf(page).getLastLoadedUrl()).contains("<li>Ash 470000</li>"));

        // One map click and one difficulty click move from map 1 easy to map 2 hard, which changes
        // the labels, the local best and the page URL.
        hallOfFame.clickMapChange(null);
        hallOfFame.clickDifficultyChange(null);
        assertEquals("Map 02", text(R.id.act_hof_but_map_change));
        assertEquals("Difficulty: hard", text(R.id.act_hof_but_dif_change));
        assertEquals("Best score:\n2 000", text(R.id.act_hof_txt_bestscore));
        assertEquals(url("halloffame.php?m=2&d=false"), shadowOf(page).getLastLoadedUrl());
        assertTrue(AppState.fetchUrl(shadowOf(page).getLastLoadedUrl()).contains("<li>Bishop 480000</li>"));
    }

    @Test
    public void hallOfFameOffersToSaveALocalBestTheServerLacks() throws Exception {
        // The server holds only a map 3 hard score. No stored score carries the first tag,
        // TAGR0001, so the local 300000 shows the save button.
        seed("Ash", 3, false, 490000, "TAGA0001");
        prefs().edit().putString("ScoreVsechMap", "300000;0;0;0;0;0;0;0;")
                .putString("ScoreIDtagVsechMap", "TAGR0001;IDTAG001;IDTAG000;IDTAG001;IDTAG000;IDTAG001;IDTAG000;IDTAG001;")
                .commit();
        launch();
        app.top(MainMenuActivity.class).clickHallOfFame(null);
        app.settle();
        HallOfFameActivity hallOfFame = app.top(HallOfFameActivity.class);
        assertEquals(View.VISIBLE, visibility(R.id.act_hof_but_savescorenej));

        hallOfFame.clickSaveScoreNej(null);
        enterNick("Ripley");
        // The only stored score above 300000 is Ash's 490000, giving rank 2.
        assertEquals("Ripley, your score 300000 is at rank 2.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.settle();
        // After the save, the button hides and the page reloads once to show the new entry.
        assertEquals(View.INVISIBLE, visibility(R.id.act_hof_but_savescorenej));
        WebView page = hallOfFame.findViewById(R.id.act_hof_web_halloffame);
        assertEquals(1, shadowOf(page).getReloadInvocations());

        app.back();
        AppState.serverHost = "127.0.0.1:" + server.port();
        app.top(MainMenuActivity.class).clickHallOfFame(null);
        app.settle();
        // On reopening, the app's id tag is TAGR0001, which the server now holds, so the button
        // stays hidden.
        assertEquals("TAGR0001", AppState.idTag);
        assertEquals(View.INVISIBLE, visibility(R.id.act_hof_but_savescorenej));
    }

    @Test
    public void hallOfFameHidesTheSaveButtonWhenAnotherMapOrDifficultyIsShown() throws Exception {
        // No id tags are stored here and the server is empty, so the button first shows for the
        // page the hall of fame opens on.
        prefs().edit().putString("ScoreVsechMap", "300000;200000;0;0;0;0;0;0;").commit();
        launch();
        app.top(MainMenuActivity.class).clickHallOfFame(null);
        app.settle();
        assertEquals(View.VISIBLE, visibility(R.id.act_hof_but_savescorenej));
        app.top(HallOfFameActivity.class).clickDifficultyChange(null);
        // Changing difficulty hides the button. The second part of the test reopens the screen to
        // check that changing the map hides it too.
        assertEquals(View.INVISIBLE, visibility(R.id.act_hof_but_savescorenej));

        app.back();
        AppState.serverHost = "127.0.0.1:" + server.port();
        app.top(MainMenuActivity.class).clickHallOfFame(null);
        app.settle();
        assertEquals(View.VISIBLE, visibility(R.id.act_hof_but_savescorenej));
        app.top(HallOfFameActivity.class).clickMapChange(null);
        assertEquals(View.INVISIBLE, visibility(R.id.act_hof_but_savescorenej));
    }
}
