/*
 * Checks that the main menu, reached from the launcher, shows the settings and the best score
 * saved in the "ALIEN" preferences.
 */
package net.alnero.alien.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherBringsUpMainMenuWithSavedSettings() throws Exception {
        // commit writes synchronously, so the values are stored before AppDriver.launch starts the
        // app that reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("ALIEN", Context.MODE_PRIVATE).edit()
                .putBoolean("SoundON", false).putBoolean("CheatON", false).putInt("MapNumber", 3)
                .putString("ScoreVsechMap", "0;0;0;0;0;123456;0;0;").commit();

        AppDriver app = AppDriver.launch();

        MainMenuActivity menu = app.top(MainMenuActivity.class);
        assertEquals("Sound: off", ((Button) menu.findViewById(R.id.act_menu_but_snd_change)).getText().toString());
        // CheatON false shows as hard.
        assertEquals("Difficulty: hard", ((Button) menu.findViewById(R.id.act_menu_but_dif_change)).getText().toString());
        assertEquals("Map 03", ((Button) menu.findViewById(R.id.act_menu_but_changemap)).getText().toString());
        // Map 3 hard is part 2*(3-1)+1 = 5 of the score text, 123456, shown with a space between
        // the thousands.
        assertEquals("Best score:\n123 456", ((TextView) menu.findViewById(R.id.act_menu_txt_bestscore)).getText().toString());
        // The test needs musicPlayer to be set even with sound off; it only must not be playing.
        assertTrue(!AppState.musicPlayer.isPlaying());
    }
}
