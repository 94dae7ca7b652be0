/*
 * Exercises the main menu by calling its click handlers directly with a null view, then reading
 * button texts, the best-score text, the shared music player, started activities, toasts and the
 * "ALIEN" preferences. AppDriver follows the screens each click opens, and its back() and settle()
 * carry the test through dialogs and returns to the menu.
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
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The main menu and the screens it opens, started from the launcher */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    AppDriver app;
    MainMenuActivity menu;

    /**
     * May run twice in one test: AppDriver resets AppState each time, but preferences written
     * during the first launch stay, which is how the tests check that a setting is remembered.
     */
    void launch() throws Exception {
        app = AppDriver.launch();
        menu = app.top(MainMenuActivity.class);
    }

    /**
     * Reads from whichever activity is on top, so it also serves the hall of fame screen.
     */
    String text(int id) {
        return ((TextView) app.top().findViewById(id)).getText().toString();
    }

    @Test
    public void soundButtonSwitchesTheMusicAndIsRemembered() throws Exception {
        launch();
        assertEquals("Sound: on", text(R.id.act_menu_but_snd_change));
        assertTrue(AppState.musicPlayer.isPlaying());

        // The handlers receive null, so they must not use their View argument.
        menu.clickSoundChange(null);
        assertEquals("Sound: off", text(R.id.act_menu_but_snd_change));
        assertFalse(AppState.musicPlayer.isPlaying());

        launch();
        assertEquals("Sound: off", text(R.id.act_menu_but_snd_change));
        menu.clickSoundChange(null);
        assertTrue(AppState.musicPlayer.isPlaying());
        assertTrue(prefs().getBoolean("SoundON", false));
    }

    @Test
    public void difficultyButtonSwitchesEasyAndHardWithTheirBestScores() throws Exception {
        // Map 1 easy is 1500 and hard 2500; with no CheatON saved the menu starts on easy.
        prefs().edit().putString("ScoreVsechMap", "1500;2500;0;0;0;0;0;0;").commit();
        launch();
        assertEquals("Difficulty: easy", text(R.id.act_menu_but_dif_change));
        assertEquals("Best score:\n1 500", text(R.id.act_menu_txt_bestscore));

        menu.clickDifficultyChange(null);
        assertEquals("Difficulty: hard", text(R.id.act_menu_but_dif_change));
        assertEquals("Best score:\n2 500", text(R.id.act_menu_txt_bestscore));
        // Hard is stored as CheatON false.
        assertFalse(prefs().getBoolean("CheatON", true));
    }

    @Test
    public void mapButtonStepsThroughTheFourMaps() throws Exception {
        // Easy scores 10, 20, 30 and 40 for maps 1 to 4 sit at parts 0, 2, 4 and 6; below 1000 no
        // space is inserted.
        prefs().edit().putString("ScoreVsechMap", "10;0;20;0;30;0;40;0;").commit();
        launch();
        menu.clickChangeMap(null);
        assertEquals("Map 02", text(R.id.act_menu_but_changemap));
        assertEquals("Best score:\n20", text(R.id.act_menu_txt_bestscore));
        menu.clickChangeMap(null);
        menu.clickChangeMap(null);
        assertEquals("Best score:\n40", text(R.id.act_menu_txt_bestscore));

        // A click past map 4 wraps to map 1, and the wrapped number is the one saved.
        menu.clickChangeMap(null);
        assertEquals("Map 01", text(R.id.act_menu_but_changemap));
        assertEquals("Best score:\n10", text(R.id.act_menu_txt_bestscore));
        assertEquals(1, prefs().getInt("MapNumber", 0));
    }

    @Test
    public void settingsButtonsStillSaveAfterTheMenuIsRecreated() throws Exception {
        launch();
        app.recreate();
        // recreate builds a new MainMenuActivity, so the reference is fetched again before
        // clicking.
        menu = app.top(MainMenuActivity.class);
        menu.clickSoundChange(null);
        menu.clickDifficultyChange(null);
        menu.clickChangeMap(null);
        assertFalse(prefs().getBoolean("SoundON", true));
        assertFalse(prefs().getBoolean("CheatON", true));
        assertEquals(2, prefs().getInt("MapNumber", 0));
    }

    @Test
    public void webSiteOpensInABrowserOnlyWithANetwork() throws Exception {
        launch();
        // Robolectric reports a connected network by default, so the browser intent is started.
        menu.clickGoToWebAlneRo(null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.gamesite.example", intent.getDataString());

        AppDriver.noNetwork();
        menu.clickGoToWebAlneRo(null);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goalOfTheGameShowsItsTextWithTheMusicOn() throws Exception {
        launch();
        menu.clickGoalOfTheGame(null);
        app.settle();
        ViewGroup content = app.top(GoalOfTheGameActivity.class).findViewById(android.R.id.content);
        // Relies on the goal text being the first child of the layout's root view.
        TextView goal = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(goal.getText().toString().startsWith("Collect every fuel cell on the map"));
        assertTrue(AppState.musicPlayer.isPlaying());

        app.back();
        app.top(MainMenuActivity.class);
    }

    @Test
    public void hallOfFameOpensOnTheMenusMapAndDifficultyWithANetwork() throws Exception {
        prefs().edit().putInt("MapNumber", 3).putBoolean("CheatON", false).commit();
        launch();
        menu.clickHallOfFame(null);
        app.settle();
        app.top(HallOfFameActivity.class);
        assertEquals("Map 03", text(R.id.act_hof_but_map_change));
        assertEquals("Difficulty: hard", text(R.id.act_hof_but_dif_change));
        app.back();
        menu = app.top(MainMenuActivity.class);

        AppDriver.noNetwork();
        menu.clickHallOfFame(null);
        app.settle();
        // Without a network the same menu instance stays on top and only a toast appears.
        assertEquals(menu, app.top());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitAsksFirstThenReleasesTheMusicAndClosesTheApp() throws Exception {
        launch();
        // Back on the menu opens a confirm dialog instead of finishing.
        app.back();
        assertEquals("Quit the game?", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertEquals(menu, app.top());

        app.back();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        // No activity left on AppDriver's stack means the app has closed.
        assertNull(app.top());
        // END is the media player state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(AppState.musicPlayer).getState());
    }
}
