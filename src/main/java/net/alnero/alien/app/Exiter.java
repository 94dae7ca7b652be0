package net.alnero.alien.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by ReklamaActivity on a cleared task; finishing at once closes the app.
 */
public class Exiter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
