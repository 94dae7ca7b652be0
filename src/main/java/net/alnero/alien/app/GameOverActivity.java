/*
 * Shows the end-of-game screen for AppState.gameResult, and for result 1 handles local and online
 * scores. onCreate picks a score slot by cheat flag and saves a higher score with a fresh random
 * tag to SharedPreferences. When the device is online, it also starts a ScoreTask that asks the
 * server for the rank. The reply sets rank and hostReachable and may reveal the save button.
 * clickSaveScore then asks for a nickname, encrypts a semicolon-joined record with AesEncrypter
 * and sends it in a second ScoreTask, whose reply opens a confirmation dialog. Each way out of the
 * screen sets AppState.firstRunKey before finish.
 */
package net.alnero.alien.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class GameOverActivity extends Activity {

    SharedPreferences prefs;

    SharedPreferences.Editor prefsEditor;

    /**
     * Built in onCreate and later extended by processResponse with rank or missing-points text.
     */
    String statusMessage = "";

    /**
     * True only when this game beat the stored best for its map and slot; without it the save
     * button never appears.
     */
    Boolean scoreSaved = false;

    TextView infoView;

    Button saveScoreButton;

    AlertDialog.Builder nickDialogBuilder;

    LayoutInflater inflater;

    AlertDialog.Builder resultDialogBuilder;

    /**
     * Needs a connection, a reachable host and rank at most 10, where the last two come from the
     * check reply. The else branches test the host first, then rank, and fall back to the
     * no-internet message.
     */
    public void clickSaveScore(View v) {

        if (
                (AppState.isNetworkConnected(getApplicationContext())) && AppState.hostReachable && (AppState.rank <= 10)
        ) {

            nickDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            inflater = getLayoutInflater();

            // A typed null parent makes inflate build the view without attaching it anywhere.
            final ViewGroup nullParent = null;

            View dialogView = inflater.inflate(R.layout.alert_input, nullParent);

            final TextView nickInput =
                (TextView) dialogView.findViewById(R.id.alert_input_txt_nick);

            nickDialogBuilder.setView(dialogView);

            nickDialogBuilder.setCancelable(false);

            nickDialogBuilder.setNegativeButton(getResources().getString(R.string.scrgo_but_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setNeutralButton("", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                // Read only when OK is pressed, so the text is whatever is in the field at that
                // moment.
                AppState.playerNick = nickInput.getText().toString();

                // Accepts a non-empty alphanumeric nick of at most 20 characters; otherwise it
                // shows a toast and sends nothing.
                if (AppState.isAlphanumeric(AppState.playerNick) && !AppState.playerNick.equals("") && AppState.playerNick.length() <= 20) {

                    // Record layout is nick;map;cheat;score;tag;, for example
                    // abc;2;false;1500;<tag>;, where the tag is the random string stored with the
                    // local best in onCreate.
                    String msg = AppState.playerNick + ";" + AppState.mapNumber + ";" + AppState.cheatOn + ";" + AppState.score.toString() + ";" + AppState.stringPairs[AppState.mapNumber][AppState.scoreSlot] + ";";

                    AesEncrypter aesEncrypter = new AesEncrypter();

                    String encrypted = null;

                    try {
                        encrypted = AesEncrypter.toHex(aesEncrypter.encrypt(msg));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                     // Submit score to the server
                    new ScoreTask().execute("http://" + AppState.serverHost + "/" + AppState.serverPath + "/savescore.php?i=" + encrypted);

                } else {

                    Toast.makeText(GameOverActivity.this, getResources().getString(R.string.scrgo_txt_novalidnick), Toast.LENGTH_SHORT).show();

                }

                // Closes the dialog whether or not a request was sent.
                dialog.cancel();

                }
                }).create().show();

        } else if (!AppState.hostReachable) {
            Toast.makeText(this, getResources().getString(R.string.scrgo_txt_nohost), Toast.LENGTH_SHORT).show();
        } else if (AppState.rank > 10) {
            Toast.makeText(this, getResources().getString(R.string.scrgo_txt_notop10), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.scrgo_txt_noinet), Toast.LENGTH_SHORT).show();
        }

    }

    public void clickBackToMenu(View v) {

        // Recorded before finish so the key is set by the time this activity closes.
        AppState.firstRunKey = "GameOver-BackToMenu";

        finish();

    }

    public void clickPlayAgain(View v) {

        AppState.firstRunKey = "GameOver-PlayAgain";

        finish();

    }

    @Override
    public void onBackPressed() {

        // Back behaves the same as the back-to-menu button.
        AppState.firstRunKey = "GameOver-BackToMenu";

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_game_over);

        infoView = (TextView) findViewById(R.id.act_go_txt_info);

        saveScoreButton = (Button) findViewById(R.id.act_go_but_savescore);
        // Hidden until a check reply reports a top-ten rank for a newly saved score.
        saveScoreButton.setVisibility(View.INVISIBLE);

        switch (AppState.gameResult) {

            case 1:

                // Slot 0 holds cheat-mode scores and slot 1 normal ones, so each map keeps two
                // separate bests.
                if (AppState.cheatOn) {
                    AppState.scoreSlot = 0;
                } else {
                    AppState.scoreSlot = 1;
                }

                // Strictly greater, so tying the stored best neither saves nor sets scoreSaved.
                if (AppState.score > AppState.longPairs[AppState.mapNumber][AppState.scoreSlot]) {

                    scoreSaved = true;

                    AppState.longPairs[AppState.mapNumber][AppState.scoreSlot] = AppState.score;
                    AppState.buildLongPairsText();

                    // A fresh 8-character tag goes with each new best and is later sent in the
                    // save record.
                    AppState.stringPairs[AppState.mapNumber][AppState.scoreSlot] = AppState.randomString(8);
                    AppState.buildStringPairsText();

                    prefs = getSharedPreferences("ALIEN", MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    // commit writes synchronously on the UI thread, and both text forms are stored
                    // together so score and tag stay paired.
                    prefsEditor.putString("ScoreVsechMap", AppState.longPairsText);
                    prefsEditor.putString("ScoreIDtagVsechMap", AppState.stringPairsText);
                    prefsEditor.commit();

                }

                statusMessage = getResources().getString(R.string.scrplay_txt_gameover1) + "\n" + getResources().getString(R.string.scrgo_txt_score) + ": " + AppState.score;

                // Offline, no check is sent, so rank and hostReachable keep whatever values they
                // already had.
                if (AppState.isNetworkConnected(getApplicationContext())) {

                    // Check score against top ten
                    new ScoreTask().execute("http://" + AppState.serverHost + "/" + AppState.serverPath + "/checkscore.php?s=" + AppState.score.toString() + "&m=" + AppState.mapNumber + "&d=" + AppState.cheatOn);

                }

                break;

            case 2:
                statusMessage = getResources().getString(R.string.scrplay_txt_gameover2);
                break;

            case 3:
                statusMessage = getResources().getString(R.string.scrplay_txt_gameover3);
                break;

        }

        // Results 2 and 3 only set a message. The image is the drawable named gameover_ plus the
        // result, for example gameover_2.
        infoView.setText(statusMessage);

        ((ImageView) findViewById(R.id.act_go_img_info)).setImageResource(getResources().getIdentifier("gameover_" + AppState.gameResult.toString(), "drawable", getApplicationContext().getPackageName()));

     }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * doInBackground runs the request off the UI thread, and onPostExecute hands the reply to
     * processResponse on the UI thread.
     */
    public class ScoreTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            // An IOException leaves this marker, which processResponse treats as an unreachable
            // host; other exceptions are not caught.
            String response = "CONNECTION ERROR";

            try {
                response = AppState.fetchUrl(urls[0]);
            } catch (IOException e) {
                // Do nothing
            }

            return response;

        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            processResponse(result);

        }

        protected void processResponse(String result) {

            // ALIEN_CHECKSCORE
            // ALIEN_SAVESCORE

            String[] scoreList;

            // Only the failure marker clears hostReachable; a successful check reply sets it back
            // to true.
            if (result.contains("CONNECTION ERROR")) {
                AppState.hostReachable = false;
            }

            // rank is reset to 0 and the host counts as reachable even when the reply also
            // contains ERROR.
            if (result.contains("ALIEN_CHECKSCORE")) {

                AppState.rank = 0;

                AppState.hostReachable = true;

                if (!result.contains("ERROR")) {

                    // Drops the first 20 characters, leaving a semicolon list whose first field is
                    // the rank. A non-numeric field makes Integer.valueOf throw.
                    result = result.substring(20);

                    scoreList = result.split(";");

                    AppState.rank = Integer.valueOf(scoreList[0]);

                    // The save button and rank appear only for a top-ten rank on a score that was
                    // also a new local best.
                    if ((AppState.rank <= 10) && scoreSaved) {

                        // New high score achived
                        saveScoreButton.setVisibility(View.VISIBLE);

                        // Display achieved rank
                        statusMessage = statusMessage + " "
                                + getResources().getString(R.string.scrgo_txt_rank) + ": "
                                + AppState.rank.toString() + ""
                        ;

                    } else if ((AppState.rank > 10) && (AppState.rank - 1 < scoreList.length)) {

                        // The entry at index rank-1 is the score to beat. For rank 12 with
                        // scoreList[11] of 1600 and a score of 1500, the player misses by 100
                        // points.
                        long missPoints = Long.valueOf(scoreList[AppState.rank-1]) - AppState.score;

                        statusMessage = statusMessage + ", "
                                + getResources().getString(R.string.scrgo_txt_rank) + ": "
                                + AppState.rank.toString() + ", "
                                + getResources().getString(R.string.scrgo_txt_misspoints1)
                                + " " + missPoints + " "
                                + getResources().getString(R.string.scrgo_txt_misspoints2)
                                + "."
                        ;

                    }

                    // Refreshed even when neither branch added anything.
                    infoView.setText(statusMessage);

                }

            }

            // A successful save reply shows nick, score and rank. Its only button closes the
            // dialog and finishes the screen as back-to-menu.
            if (result.contains("ALIEN_SAVESCORE")) {

                if (!result.contains("ERROR")) {

                    resultDialogBuilder = new AlertDialog.Builder(GameOverActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                    resultDialogBuilder.setMessage(
                            AppState.playerNick + ", "
                                    + getResources().getString(R.string.scrgo_txt_yourscore) + " "
                                    + AppState.score + " "
                                    + getResources().getString(R.string.scrgo_txt_yourscore2) + " "
                                    + AppState.rank + "."
                    ).setTitle(getResources().getString(R.string.scrgo_txt_scoresubmited)).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton("", null).setPositiveButton("", null).setNeutralButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {
                        // Cancels the dialog before finishing the activity that owns it.
                        dialog.cancel();

                        AppState.firstRunKey = "GameOver-BackToMenu";

                        GameOverActivity.this.finish();

                    }}).create().show();

                }

            }

        }

    }

}
