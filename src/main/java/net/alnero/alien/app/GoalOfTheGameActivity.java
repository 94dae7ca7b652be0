/*
 * Shows the goal-of-the-game layout full screen without a title bar, and on Back records in the
 * shared state where it came from before closing.
 */
package net.alnero.alien.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Tells the goal of the game.
 */
public class GoalOfTheGameActivity extends Activity {

    // Back to the main menu through ReklamaActivity
    @Override
    public void onBackPressed() {
        AppState.firstRunKey = "GoalOfTheGameReturn";
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why the title is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_goal_of_the_game);
    }
}
