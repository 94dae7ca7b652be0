/*
 * Runs one level of the game on a timer: initGame resets the shared static AppState fields and
 * fills levelRows with the chosen map, loadLevel parses those strings into the grid and start
 * positions, and startGame posts gameTick on a main-thread Handler. Each tick advances the
 * countdown, steps the player and the enemy at their own tick rates, updates the proximity bleep
 * and highlight, redraws the board and reposts itself while gameResult stays 0. Direction, stop/go
 * and sound buttons change the same AppState fields between ticks, and movePlayer, moveEnemy and
 * checkWin end the game by setting gameResult and calling endGame. Pause, stop and back save
 * elapsedMillis under "TimeGame", and every restart path restores it and resets startTime so
 * paused time is never counted. onStart reads firstRunKey when the activity returns from the
 * game-over screen and either finishes or starts a fresh game.
 */
package net.alnero.alien.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * PLAY
 *
 * Main logic for playing the game: move player, enemy, fuel collection,
 * collision detection, win/lose, game tick loop.
 */

public class PlayActivity extends Activity {

    /**
     * On-screen controls looked up in onCreate; stopGoButton and soundButton also get their images
     * swapped so they show the current movement and sound state.
     */
    ImageButton stopGoButton, upButton, downButton, rightButton, leftButton, soundButton;
    Button cheatButton;
    /**
     * Board view; redraw is called after every state change that should appear on screen,
     * including once at the end of each tick.
     */
    DrawBoard drawBoard;
    /**
     * Private preferences file "ALIEN", opened in onCreate; it holds "TimeGame" (elapsed game
     * milliseconds saved on pause, stop and back) and "SoundON".
     */
    SharedPreferences prefs;
    /**
     * Re-obtained from prefs.edit() before each write and committed at once, so it never carries a
     * half-finished set of edits between methods.
     */
    SharedPreferences.Editor prefsEditor;
    AlertDialog.Builder dialogBuilder;
    LayoutInflater layoutInflater;
    /**
     * Sound effect players, created anew by each initGame call and stopped and freed by
     * releaseSounds; the looping ambient music is kept in AppState.ambientPlayer instead.
     */
    MediaPlayer fuelSound, bleepSound, alienScreamSound, bombTickerSound, ripleyScreamSound, explodeSound,
            successSound;
    /**
     * Scratch cursors for isPlayerVisible; they are fields rather than locals but are overwritten
     * at the start of every call, so nothing carries over between calls.
     */
    Integer stepX, stepY, firstX, firstY, secondX, secondY, thirdX, thirdY;
    /**
     * Created in onCreate on the main thread, so gameTick and the button click methods all run on
     * one thread and change AppState one at a time.
     */
    Handler handler;


    /**
     * One frame of play, run on handler. It reposts itself at the end only while gameResult is 0,
     * so setting a result and calling endGame ends the loop; every pause path also removes it with
     * removeCallbacks before anything reposts it.
     */
    private Runnable gameTick = new Runnable() {
        @Override
        public void run() {

            // Stop main loop when game is over
            if ( AppState.gameResult == 0 ) {

                // Adjust time left
                AppState.deltaTime = System.currentTimeMillis() - AppState.startTime;
                // startTime moves to now on each tick so the next delta covers only the gap since
                // this tick; lifecycle code sets it to now on resume so time spent paused is never
                // added.
                AppState.startTime = System.currentTimeMillis();
                // Example: with totalTime 480000 and elapsedMillis already 479950, remainingTime
                // becomes 50 ms, and the next tick's delta takes it to zero or below.
                AppState.elapsedMillis += AppState.deltaTime;
                AppState.remainingTime = AppState.totalTime - AppState.elapsedMillis;

                // Format time remaining
                AppState.minutes = TimeUnit.MILLISECONDS.toMinutes( AppState.remainingTime );
                // Seconds are the total seconds minus whole minutes, so they stay in 0–59; for
                // 125500 ms, toMinutes gives 2 and toSeconds 125, and 125 − 120 = 5.
                AppState.seconds = TimeUnit.MILLISECONDS.toSeconds( AppState.remainingTime )
                        - ( AppState.minutes * 60 );
                // The 125500 ms example prints "02:05". A small negative remainder such as −30 ms
                // truncates to 0 minutes and 0 seconds, so the last frame shows "00:00".
                AppState.timeText = String.format( "%02d:%02d", AppState.minutes, AppState.seconds );

                // Check if it's time for warning
                if ( AppState.remainingTime < 10000 && ! AppState.warningPlayed ) {
                    // Set warning
                    AppState.warningPlayed = true;
                    // warningPlayed is set even with sound off, so the warning is decided once per
                    // game. If sound is off at the 10-second mark, neither the colour change nor
                    // the ticker happens, even if sound is switched on later. initGame restores
                    // defaultColor and timerSize for the next game.
                    if ( AppState.soundOn ) {
                        // Warning colour
                        AppState.defaultColor = 0xffe04006;
                        AppState.timerSize = 48;
                        // Play warning sound
                        bombTickerSound.start();
                    }
                }

                // If time elapsed
                if ( AppState.remainingTime <= 0 ) {
                    // Bomb explodes
                    if ( AppState.soundOn ) {
                        // The explosion sound depends on the sound setting, but the result below
                        // is set whether sound is on or off.
                        explodeSound.start();
                    }
                    // Result: time ran out
                    AppState.gameResult = 3;
                    // endGame removes the pending tick, and this branch skips the postDelayed at
                    // the end of the else branch, so no further tick runs.
                    endGame();

                } else {
                    // The player only advances while isMoving is true, which the stop/go button
                    // sets and stopMovement clears.
                    if ( AppState.isMoving ) {
                        // If player step count reached move limit for current game
                        if ( AppState.playerStepCounter.equals( AppState.playerStepLimit ) ) {
                            // Move player
                            movePlayer();
                            // With playerStepLimit 5 the counter goes 0→5 over five ticks and
                            // matches on the sixth, so the player takes one step every 6 ticks,
                            // about 300 ms at the 50 ms tick delay.
                            AppState.playerStepCounter = 0;
                            // playerMoved is set here and by the stop/go button when a step
                            // happens, and cleared when the button stops movement.
                            AppState.playerMoved = true;
                        } else {
                            AppState.playerStepCounter += 1;
                        }
                    }

                    // If enemy step count reached move limit for current game
                    if ( AppState.enemyTicks.equals( AppState.enemyTickLimit ) ) {
                        // Move enemy
                        moveEnemy();
                        // With enemyTickLimit 3 the enemy steps every 4 ticks, about 200 ms at 50
                        // ms per tick, so it moves faster than the player's one step per 6 ticks.
                        AppState.enemyTicks = 0;
                        // enemyMoved records that the enemy has taken at least one step; initGame
                        // clears it.
                        AppState.enemyMoved = true;
                    } else {
                        AppState.enemyTicks += 1;
                    }

                    // Increment level elapsed ticks
                    AppState.elapsedTicks += 1;

                    // Calculate distance between enemy and player
                    AppState.distance = Math.sqrt( Math.pow( Math.abs( AppState.playerX - AppState.enemyX ), 2 ) +
                            Math.pow( Math.abs( AppState.playerY - AppState.enemyY ), 2 ) );
                    // Straight-line distance in grid cells between the two centres. Example:
                    // player at (10,12), enemy at (13,16) gives sqrt(3² + 4²) = 5.0; intValue
                    // truncates, so 5.9 would also give 5.
                    AppState.distanceInt = AppState.distance.intValue();
                    // Cleared on every tick so the highlight shows only on ticks where the
                    // in-range branch below sets it again.
                    AppState.enemyAlert = false;

                    // If enemy is close enough to warn it's presence
                    if ( AppState.distance <= AppState.alertDistance ) {
                        // If bleep count is higher than distance
                        // arbitrary logic for making bleep speed faster when distance shortens
                        if ( AppState.alertCount > AppState.distanceInt ) {
                            // Play bleep sound
                            if ( AppState.soundOn ) {
                                // The bleep fires when alertCount passes the whole-number
                                // distance. At distance 5 the count climbs 0 to 5 silently and
                                // bleeps on the 7th tick (6 > 5), so one bleep per 7 ticks; at
                                // distance 1 one per 3 ticks; at distance 0 one per 2 ticks.
                                // alertCount is reset only by a bleep, so a leftover count affects
                                // the first bleep after the enemy comes back into range.
                                bleepSound.start();
                            }
                            // Reset bleep count
                            AppState.alertCount = 0;
                        } else {
                            // Increment bleep count
                            AppState.alertCount += 1;
                        }
                        // If player is highlighted for time needed to bleep
                        if ( AppState.alertLimit.equals( AppState.alertTicks ) ) {
                            // Stop highlight on player
                            AppState.alertTicks = 0;
                        } else {
                            // Highlight player
                            AppState.enemyAlert = true;
                            // Increment bleep timer
                            AppState.alertTicks += 1;
                        }
                    } else {
                        // While in range, alertTicks runs 0 to 3 with enemyAlert set, then on the
                        // tick it equals alertLimit 4 it resets with no highlight, giving 4 lit
                        // ticks and 1 dark tick per cycle. Leaving the range restarts that cycle
                        // from 0 next time.
                        AppState.alertTicks = 0;
                    }

                    // Refresh screen
                    drawBoard.redraw();

                    // Set next tick delay (milliseconds)
                    handler.postDelayed( this, AppState.tickDelay );
                }
            }
        }
    };


    /**
     * Resets game and reloads level map at start, when new game is played
     * */
    private void initGame() {
        // Set: player movement
        AppState.moveCount = 0;
        // Player movement fields start at rest; isMoving false means the first step waits for the
        // stop/go button.
        AppState.moveLimit = 0;
        AppState.direction = 0;
        AppState.moveSteps = 0;
        AppState.isMoving = false;
        // Three lives and a zero score on each new game; checkWin later sets score.
        AppState.lives = 3;
        AppState.score = 0L;
        AppState.playerMoved = false;
        // Milliseconds between ticks; the step limits and alert counters below are all counted in
        // these ticks.
        AppState.tickDelay = 50;
        AppState.playerStepCounter = 0;
        // Compared with playerStepCounter using equals, so the counter must start at 0 and count
        // up to exactly this value.
        AppState.playerStepLimit = 5;
        // Set: level map
        AppState.levelRows = new String[ AppState.rows + 4 ];
        // Indexed [x][y], column first; loadLevel fills every cell from levelRows before any
        // lookup reads it.
        AppState.grid = new Integer[ AppState.cols ][ AppState.rows ];
        // Set: player neighbours
        AppState.sideA = 0;
        // sideA to sideC are refilled by loadPlayerNeighbours before each player step, so these
        // zeros are only the state before the first step.
        AppState.sideB = 0;
        AppState.sideC = 0;
        // Set: fuel collection
        AppState.fuelCollected = 0;
        // Set: level elapsed ticks
        AppState.elapsedTicks = 0;
        // Set: unpause flag
        AppState.isFirstResume = true;
        // Set: enemy
        AppState.lastEnemyX = 0;
        AppState.lastEnemyY = 0;
        // Enemy fields are reset here; enemyDirection and the enemy position are then replaced by
        // loadLevel.
        AppState.enemyDirCount = 3;
        AppState.enemyStepCounter = 0;
        AppState.enemyMoved = false;
        AppState.enemyTicks = 0;
        // Used with equals against enemyTicks, which counts up from 0, so the enemy first steps on
        // the 4th tick.
        AppState.enemyTickLimit = 3;
        AppState.enemyDirection = 0;
        // Set: enemy alert
        AppState.distance = 0.0;
        // Range in grid cells within which gameTick bleeps and highlights the player; beyond it
        // the highlight counter resets.
        AppState.alertDistance = 25.0;
        AppState.alertCount = 0;
        AppState.distanceInt = 0;
        // Set: bombs
        AppState.bombCount = 0;
        // Sized for every cell. loadLevel stores wall positions from index 1, because it
        // increments bombCount before storing, so index 0 stays null.
        AppState.bombX = new Integer[ AppState.cols * AppState.rows ];
        AppState.bombY = new Integer[ AppState.cols * AppState.rows ];
        // Set: fuel cells
        AppState.fuelCount = 0;
        // Entries 1 to fuelCount are used, index 0 never, so fuelTotal must be larger than the
        // number of 8 cells in the chosen map.
        AppState.fuelX = new Integer[ AppState.fuelTotal ];
        AppState.fuelY = new Integer[ AppState.fuelTotal ];
        AppState.fuelActive = new Boolean[ AppState.fuelTotal ];
        // Set: level time
        AppState.elapsedMillis = 0L;
        // Shown until the first tick formats the real remaining time.
        AppState.timeText = "00:00";
        // Set: game result
        AppState.gameResult = 0;
        // Set: enemy alert
        AppState.enemyAlert = false;
        AppState.alertTicks = 0;
        // Highlight lasts 4 ticks per alert cycle; see the in-range branch of gameTick.
        AppState.alertLimit = 4;
        // Set: warning
        AppState.warningPlayed = false;
        AppState.defaultColor = 0xffeeeeee;
        AppState.timerSize = 32;
        AppState.warnColor = 0xffe04006;
        AppState.highlightColor = 0xffffeeee;
        // Set: win condition flag
        AppState.pendingCheck = false;
        // Set: DrawBoard loads this map's exit and images again
        AppState.needsInit = true;
        // Set music
        AppState.musicStarted = false;

        // Load level map
        switch ( AppState.mapNumber ) {
            // Each map row holds one digit per column, parsed digit by digit into grid. The code
            // acts on 9 (blocks player, enemy and sight), 8 (fuel cell), 5 (a cell where the enemy
            // may turn), 7 (blocks the player's centre line and sight) and 0 (open). Each case
            // fills indices 0 to 43, which lines up with loadLevel's metadata reads only when rows
            // is 40; mapNumber must be 1 to 5, or levelRows keeps nulls and loadLevel fails on its
            // first substring.
            case 1:
                // Every shown map has 9s along all four edges; isPlayerVisible's scans depend on
                // reaching a 9 or 7 to stop.
                AppState.levelRows[0] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[1] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[2] = "90000000050000000050000000050000000005000050000009";
                AppState.levelRows[3] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[4] = "90009999000999999000999999000999999900099000990009";
                AppState.levelRows[5] = "90009000000999999000999999000990909900099080990009";
                AppState.levelRows[6] = "90009000050900099080990009000990909900099000990009";
                AppState.levelRows[7] = "90009000000900099000990009000900000000099999990009";
                AppState.levelRows[8] = "90009999000900099999990009000908000005000000000009";
                AppState.levelRows[9] = "90009000000900000000000009000900000000099999990009";
                AppState.levelRows[10] = "90809080050905000080000509000990909900099000990009";
                AppState.levelRows[11] = "90009000000900000000000009000990909900099080990009";
                AppState.levelRows[12] = "90009999000900099999990009000999999900099000990009";
                AppState.levelRows[13] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[14] = "90009000050005000500000500050000000005000050000509";
                AppState.levelRows[15] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[16] = "90009999000900090009999999000999999900099999990009";
                AppState.levelRows[17] = "90009000000900090000000009000990009900000000990009";
                AppState.levelRows[18] = "90009080050900090500000809000990809905000000990009";
                AppState.levelRows[19] = "90009000000900090000000009000990009900000000990009";
                AppState.levelRows[20] = "90009999000900090009999999000990009900099000990009";
                AppState.levelRows[21] = "90009999000900090009999999000990009900099000990009";
                AppState.levelRows[22] = "90009000000900090000000009000990009900099000990009";
                AppState.levelRows[23] = "90009000000900090500000809000000009900099000990009";
                AppState.levelRows[24] = "90009000000900090000000009050000509900099000990009";
                AppState.levelRows[25] = "90009999999900090009999999000000009900099000990009";
                AppState.levelRows[26] = "90009000000000090000000009000990009900099000000009";
                AppState.levelRows[27] = "90009080000005090000000009000990009900099000000509";
                AppState.levelRows[28] = "90009000000000090000000009000990009900099000000009";
                AppState.levelRows[29] = "90009999999900099999990009000990009900099000990009";
                AppState.levelRows[30] = "90009009900900090999090009000990009900099000990009";
                AppState.levelRows[31] = "90009000000000000000000009000990009900099000990009";
                AppState.levelRows[32] = "90009080000005000000000509000990009900099000990009";
                AppState.levelRows[33] = "90009000000000000000000009000990009900099080990009";
                AppState.levelRows[34] = "90009009900900090999090009000999999900099000990009";
                AppState.levelRows[35] = "90009999999900099999990009000999999900099999990009";
                AppState.levelRows[36] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[37] = "90500000000005000000000500050000000005000000000009";
                AppState.levelRows[38] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[39] = "99999999999999999999999999999999999999999999999999";
                // Player start as x;y;direction: here x 2, y 2, facing 1. Directions run
                // clockwise: 0 up, 1 right, 2 down, 3 left.
                AppState.levelRows[40] = "2;2;1;";
                // Five x;y;direction triples; loadLevel picks one at random as the enemy start,
                // e.g. the third is x 37, y 37 facing 3.
                AppState.levelRows[41] = "13;37;1;23;37;0;37;37;3;47;8;2;6;23;1;";
                // Exit at x 32, y 32 with direction 2; checkWin requires the player to be on it,
                // moving and facing that direction.
                AppState.levelRows[42] = "32;32;2;";
                // Level time in milliseconds: 480000 ms is 8 minutes, shown as "08:00".
                AppState.levelRows[43] = "480000;";
                break;
            // Same layout rules as map 1, with a 600000 ms (10-minute) limit and five enemy
            // starts.
            case 2:
                AppState.levelRows[0] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[1] = "90009000900000000000900090000000000090009000000009";
                AppState.levelRows[2] = "90809080900000500050908090500050000090809000000809";
                AppState.levelRows[3] = "90009000900000000000900090000000000090009000000009";
                AppState.levelRows[4] = "90009000900090809080900090809080900090009000999999";
                AppState.levelRows[5] = "90009000900090009000900090009000900090009000999999";
                AppState.levelRows[6] = "90009000900099999999900099999999900090009000999999";
                AppState.levelRows[7] = "90000000000000000000900090000000000000000000000009";
                AppState.levelRows[8] = "90500050005000000000900090000000005000000050000809";
                AppState.levelRows[9] = "90000000000000000000900090000000000000000000000009";
                AppState.levelRows[10] = "90009999999999999999900099999999999999999000999999";
                AppState.levelRows[11] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[12] = "90500000005000000000005000000000000000000050000809";
                AppState.levelRows[13] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[14] = "90009999900099999999999999999999999999999000999999";
                AppState.levelRows[15] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[16] = "90009080005000000000000000000000005000000050000809";
                AppState.levelRows[17] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[18] = "90009999999999999999999999999999900099999000999999";
                AppState.levelRows[19] = "90000000000000000000000000000000000000009000000009";
                AppState.levelRows[20] = "90000000000000000000005000000000005000809050000809";
                AppState.levelRows[21] = "90000000000000000000000000000000000000009000000009";
                AppState.levelRows[22] = "99999999999999999999900099999999999999999000999999";
                AppState.levelRows[23] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[24] = "90809080000000000000005000000000000000000050000809";
                AppState.levelRows[25] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[26] = "90009999999999999999900099999999999999999000999999";
                AppState.levelRows[27] = "90000000000000000000000000000000000000009000000009";
                AppState.levelRows[28] = "90500000005000000000005000000000000000809050000809";
                AppState.levelRows[29] = "90000000000000000000000000000000000000009000000009";
                AppState.levelRows[30] = "90009999900099999999999999999999900099999000999999";
                AppState.levelRows[31] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[32] = "90009080005000000000005000000000005000000050000809";
                AppState.levelRows[33] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[34] = "90009999999999999999900099999999999999999000999999";
                AppState.levelRows[35] = "90009999999999999999900099999999999999999000999999";
                AppState.levelRows[36] = "90000000000000000000900090000000000000000000000009";
                AppState.levelRows[37] = "90000000000000000080900090800000000000000050000809";
                AppState.levelRows[38] = "90000000000000000000900090000000000000000000000009";
                AppState.levelRows[39] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[40] = "10;12;1;";
                AppState.levelRows[41] = "2;37;0;22;35;0;39;37;1;36;24;3;6;20;1;";
                AppState.levelRows[42] = "22;37;2;";
                AppState.levelRows[43] = "600000;";
                break;
            // This map's enemy line holds eight triples, so loadLevel draws its random start from
            // 8 choices.
            case 3:
                AppState.levelRows[0] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[1] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[2] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[3] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[4] = "90009999999099099099099099099099099099099999990009";
                AppState.levelRows[5] = "90009909099999999999999999999999999999999090990009";
                AppState.levelRows[6] = "90009000000000900000000099000000000900000000090009";
                AppState.levelRows[7] = "90009908000000900080009999990008000900000080990009";
                AppState.levelRows[8] = "90009000000000900000000099000000000900000000090009";
                AppState.levelRows[9] = "90009900099000900090009999990009000900099000990009";
                AppState.levelRows[10] = "90009900099000900090000999900009000900099000990009";
                AppState.levelRows[11] = "90009900099000900090009999990009000900099000990009";
                AppState.levelRows[12] = "90000000000000000000000099000000000000000000000009";
                AppState.levelRows[13] = "90500005000050005000009999990000050005000050000509";
                AppState.levelRows[14] = "90000000000000000000000099000000000000000000000009";
                AppState.levelRows[15] = "90009999999999999999999999999999999999999999990009";
                AppState.levelRows[16] = "90009000000000000000000099000000000000000000000009";
                AppState.levelRows[17] = "90009000000000000000008099080000000000000005000509";
                AppState.levelRows[18] = "90009000000000000000000099000000000000000000000009";
                AppState.levelRows[19] = "90009000999999999999999999999999999999999900090009";
                AppState.levelRows[20] = "90000000000000000000000099000000000000000000090009";
                AppState.levelRows[21] = "90500050000000000000008099080000000000000000090009";
                AppState.levelRows[22] = "90000000000000000000000099000000000000000000090009";
                AppState.levelRows[23] = "90009999999999999999999999999999999999999999990009";
                AppState.levelRows[24] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[25] = "90009000000000000000000000000000000000000005000509";
                AppState.levelRows[26] = "90009000000000000000000000000000000000000000000009";
                AppState.levelRows[27] = "90009000999999999999999999999999999999999900090009";
                AppState.levelRows[28] = "90000000000000000000000099000000000000000000090009";
                AppState.levelRows[29] = "90500050000000000000008099080000000000000000090009";
                AppState.levelRows[30] = "90000000000000000000000099000000000000000000090009";
                AppState.levelRows[31] = "90009999999999999999999999999999999999999999990009";
                AppState.levelRows[32] = "90009000000000000000900000000000000000000000000009";
                AppState.levelRows[33] = "90009000000000000080900000000000000000000000000509";
                AppState.levelRows[34] = "90009000000000000000900000000000000000000000000009";
                AppState.levelRows[35] = "90009000999999999999900099999999999999999999990009";
                AppState.levelRows[36] = "90000000900000000000000099000000000000000000000009";
                AppState.levelRows[37] = "90000000900000000000000099080000000000000000000009";
                AppState.levelRows[38] = "90000000900000000000000099000000000000000000000009";
                AppState.levelRows[39] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[40] = "20;37;0;";
                // 24 numbers give 8 triples; a random value of 7 picks index 21, the start at x
                // 37, y 2 facing 3.
                AppState.levelRows[41] = "47;37;0;22;37;0;6;25;1;37;17;2;29;13;1;20;13;3;2;2;2;37;2;3;";
                AppState.levelRows[42] = "11;37;3;";
                AppState.levelRows[43] = "480000;";
                break;
            // Five enemy starts and an 8-minute limit, with the player starting at x 2, y 2 facing
            // right as in map 1.
            case 4:
                AppState.levelRows[0] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[1] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[2] = "90000000000000000000000005000000000000000000000009";
                AppState.levelRows[3] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[4] = "90009999999999999999999900099999999999999999990009";
                AppState.levelRows[5] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[6] = "90500000000000000000080900090800000000000000000509";
                AppState.levelRows[7] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[8] = "90009999999999999999999900099999999999999999990009";
                AppState.levelRows[9] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[10] = "90500000050005000500000900090000050005000500000509";
                AppState.levelRows[11] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[12] = "90009999000900090009000900090009000900090009990009";
                AppState.levelRows[13] = "90009999080908090809080900090809080908090809990009";
                AppState.levelRows[14] = "90009999000900090009000900090009000900090009990009";
                AppState.levelRows[15] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[16] = "90500000050005000500000900090000050005000500000509";
                AppState.levelRows[17] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[18] = "90009999999999990009999900099999000999999999990009";
                AppState.levelRows[19] = "90009000000000000000000000000000000000000000090009";
                AppState.levelRows[20] = "90009080000000000500000005000000050000000008090009";
                AppState.levelRows[21] = "90009000000000000000000000000000000000000000090009";
                AppState.levelRows[22] = "90009999999999999999999900099999999999999999990009";
                AppState.levelRows[23] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[24] = "90500050005000000000080900090800000000050005000509";
                AppState.levelRows[25] = "90000000000000000000000900090000000000000000000009";
                AppState.levelRows[26] = "90009000900099999999999999999999999999000900090009";
                AppState.levelRows[27] = "90009000900099999999999999999999999999000900090009";
                AppState.levelRows[28] = "90009000900000000000000000000000000000000900090009";
                AppState.levelRows[29] = "90009000900000000000000000000000000000000900090009";
                AppState.levelRows[30] = "90009000900000000000000000000000000000000900090009";
                AppState.levelRows[31] = "90009000999999999999999999999999999999999900090009";
                AppState.levelRows[32] = "90009000000000000000000000000000000000000000090009";
                AppState.levelRows[33] = "90009000000000000000000008000000000000000000090009";
                AppState.levelRows[34] = "90009000000000000000000000000000000000000000090009";
                AppState.levelRows[35] = "90009999999999999999999999999999999999999999990009";
                AppState.levelRows[36] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[37] = "90000000000000000000000008000000000000000000000009";
                AppState.levelRows[38] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[39] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[40] = "2;2;1;";
                AppState.levelRows[41] = "2;37;0;22;33;1;35;29;3;16;24;3;45;16;1;";
                AppState.levelRows[42] = "25;24;2;";
                AppState.levelRows[43] = "480000;";
                break;
            // Open interior with walls only on the border, so walls never block movement or sight
            // inside it; its four metadata lines are the same as map 2's.
            case 5:
                AppState.levelRows[0] = "99999999999999999999999999999999999999999999999999";
                AppState.levelRows[1] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[2] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[3] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[4] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[5] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[6] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[7] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[8] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[9] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[10] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[11] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[12] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[13] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[14] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[15] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[16] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[17] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[18] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[19] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[20] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[21] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[22] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[23] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[24] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[25] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[26] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[27] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[28] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[29] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[30] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[31] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[32] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[33] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[34] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[35] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[36] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[37] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[38] = "90000000000000000000000000000000000000000000000009";
                AppState.levelRows[39] = "99999999999999999999999999999999999999999999999999";
                // Same player start, enemy starts, exit and 10-minute limit as map 2.
                AppState.levelRows[40] = "10;12;1;";
                AppState.levelRows[41] = "2;37;0;22;35;0;39;37;1;36;24;3;6;20;1;";
                AppState.levelRows[42] = "22;37;2;";
                AppState.levelRows[43] = "600000;";
                break;
        }

        // Initialise sound resources to play
        fuelSound = MediaPlayer.create( this, R.raw.fuel_collect );
        bleepSound = MediaPlayer.create( this, R.raw.bleep );
        alienScreamSound = MediaPlayer.create( this, R.raw.alien_scream );
        bombTickerSound = MediaPlayer.create( this, R.raw.bomb_ticker );
        ripleyScreamSound = MediaPlayer.create( this, R.raw.ripley_scream );
        explodeSound = MediaPlayer.create( this, R.raw.spaceship_explode );
        successSound = MediaPlayer.create( this, R.raw.success );
    }


    /**
     * Loads the three cells two steps ahead of the enemy in the given direction
     * (the enemy's current direction when null)
     */
    private void loadAdjacentCells( Integer enemyAim ) {
        // Load adjacent cells (3 per scan)
        if ( enemyAim == null ) {
            // moveEnemy passes null to test its current heading; chooseEnemyDirection passes each
            // candidate heading.
            enemyAim = AppState.enemyDirection;
        }
        // Results are left in AppState.lookA to lookC for the caller to read straight away; every
        // call overwrites them, and an aim outside 0–3 leaves the previous values in place.
        switch ( enemyAim ) {
            // Scan UP
            case 0:
                // Cells 2 deep up from enemy
                AppState.lookA = AppState.grid[ AppState.enemyX - 1 ][ AppState.enemyY - 2 ];
                // The row two cells ahead, from one cell left to one cell right of the centre
                // line; e.g. an enemy at (20,10) aiming up reads (19,8), (20,8) and (21,8).
                AppState.lookB = AppState.grid[ AppState.enemyX ][ AppState.enemyY - 2 ];
                AppState.lookC = AppState.grid[ AppState.enemyX + 1 ][ AppState.enemyY - 2 ];
                break;

            // Scan RIGHT
            case 1:
                // Cells 2 deep right from enemy
                AppState.lookA = AppState.grid[ AppState.enemyX + 2 ][ AppState.enemyY - 1 ];
                // Same pattern turned sideways: the column two cells to the right, one row above
                // to one row below the enemy.
                AppState.lookB = AppState.grid[ AppState.enemyX + 2 ][ AppState.enemyY ];
                AppState.lookC = AppState.grid[ AppState.enemyX + 2 ][ AppState.enemyY + 1 ];
                break;

            // Scan DOWN
            case 2:
                // Cells 2 deep down from enemy
                AppState.lookA = AppState.grid[ AppState.enemyX - 1 ][ AppState.enemyY + 2 ];
                AppState.lookB = AppState.grid[ AppState.enemyX ][ AppState.enemyY + 2 ];
                AppState.lookC = AppState.grid[ AppState.enemyX + 1 ][ AppState.enemyY + 2 ];
                break;

            // Scan LEFT
            case 3:
                // Cells 2 deep to left of enemy
                AppState.lookA = AppState.grid[ AppState.enemyX - 2 ][ AppState.enemyY - 1 ];
                AppState.lookB = AppState.grid[ AppState.enemyX - 2 ][ AppState.enemyY ];
                AppState.lookC = AppState.grid[ AppState.enemyX - 2 ][ AppState.enemyY + 1 ];
                break;
        }
    }


    /**
     * Scans three parallel lines from the enemy in the given direction until a
     * blocking cell (9 or 7) is reached; returns true if the player's centre lies on one of them.
     */
    private Boolean isPlayerVisible( Integer aim ) {
        // Player not visible by default
        Boolean canSee = false;

        // Set first, second, third x,y & step for relative scan
        switch ( aim ) {
            // Scan Up
            case 0:
                // Three start points on the enemy's own row, one either side of its centre; each
                // then steps one row up per loop pass.
                firstX = AppState.enemyX - 1;
                firstY = AppState.enemyY;
                secondX = AppState.enemyX;
                secondY = AppState.enemyY;
                thirdX = AppState.enemyX + 1;
                thirdY = AppState.enemyY;
                stepX = 0;
                stepY = -1;
                break;

            // Scan Right
            case 1:
                // Three start points in the enemy's own column, one row above and below its
                // centre; each steps one column right per pass.
                firstX = AppState.enemyX;
                firstY = AppState.enemyY - 1;
                secondX = AppState.enemyX;
                secondY = AppState.enemyY;
                thirdX = AppState.enemyX;
                thirdY = AppState.enemyY + 1;
                // Example: enemy at (20,10) aiming right scans rows 9, 10 and 11 from x 20
                // rightward; a player centre at (26,11) with no 9 or 7 between gives true, a
                // centre at (26,13) gives false.
                stepX = 1;
                stepY = 0;
                break;

            // Scan Down
            case 2:
                // Same start points as the upward scan, with the step reversed.
                firstX = AppState.enemyX - 1;
                firstY = AppState.enemyY;
                secondX = AppState.enemyX;
                secondY = AppState.enemyY;
                thirdX = AppState.enemyX + 1;
                thirdY = AppState.enemyY;
                stepX = 0;
                stepY = 1;
                break;

            // Scan Left
            case 3:
                // Same start points as the rightward scan, stepping one column left per pass.
                firstX = AppState.enemyX;
                firstY = AppState.enemyY - 1;
                secondX = AppState.enemyX;
                secondY = AppState.enemyY;
                thirdX = AppState.enemyX;
                thirdY = AppState.enemyY + 1;
                stepX = -1;
                stepY = 0;
                break;
        }

        // Scan direction until first obstacle found
        while ( AppState.grid[ firstX ][ firstY ] != 9 && AppState.grid[ firstX ][ firstY ] != 7 ) {
            // If player found
            if ( firstX.equals( AppState.playerX ) && firstY.equals( AppState.playerY ) ) {
                // canSee stays true once set; the loop still runs on to the blocking cell, so only
                // the player's centre cell counts and anything beyond a 9 or 7 is unseen.
                canSee = true;
            }
            // Step forward in relative scan direction
            firstX += stepX;
            // Scans starting on the enemy's own cells also test those cells, so a player centre on
            // one of them counts as seen.
            firstY += stepY;
        }

        // Scan direction until first obstacle found
        while ( AppState.grid[ secondX ][ secondY ] != 9 && AppState.grid[ secondX ][ secondY ] != 7 ) {
            // If player found
            if ( secondX.equals( AppState.playerX ) && secondY.equals( AppState.playerY ) ) {
                canSee = true;
            }
            // Step forward in relative scan direction
            secondX += stepX;
            secondY += stepY;
        }

        // Scan direction until first obstacle found
        while ( AppState.grid[ thirdX ][ thirdY ] != 9 && AppState.grid[ thirdX ][ thirdY ] != 7 ) {
            // If player found
            if ( thirdX.equals( AppState.playerX ) && thirdY.equals( AppState.playerY ) ) {
                canSee = true;
            }
            // Step forward in relative scan direction
            thirdX += stepX;
            thirdY += stepY;
        }

        // Play screaming sound if player detected
        if ( AppState.soundOn && canSee ) {
            // The scream plays on every call that returns true, which can be up to three times in
            // one chooseEnemyDirection call plus once from moveEnemy.
            alienScreamSound.start();
        }

        // Return result of visibility
        return canSee;
    }


    /**
     * Parses the map that initGame loaded, prepares the board, starts timing and posts the first
     * tick. It must follow initGame because loadLevel adds to counters that initGame zeroes, and
     * startTime is set after parsing so setup time is not counted.
     */
    private void startGame() {
        loadLevel();
        drawBoard.init();
        AppState.startTime = System.currentTimeMillis();
        // The player starts still (isMoving false), so the stop/go button shows the play image.
        stopGoButton.setImageResource( R.drawable.button_control_play );
        if ( AppState.soundOn ) {
            soundButton.setImageResource( R.drawable.button_control_sound_off );
            // Each new game restarts the ambient music from the beginning.
            AppState.ambientPlayer.seekTo( 0 );
            AppState.ambientPlayer.start();
        } else {
            soundButton.setImageResource( R.drawable.button_control_sound_on );
        }
        // The first tick runs tickDelay milliseconds later; later ticks repost themselves.
        handler.postDelayed( gameTick, AppState.tickDelay );
    }


    /**
     * Removes the pending tick, pauses the music and the warning ticker, and draws the final state
     * before opening the game-over screen; that screen's choice comes back through firstRunKey in
     * onStart.
     */
    private void endGame() {
        handler.removeCallbacks( gameTick );
        AppState.ambientPlayer.pause();
        bombTickerSound.pause();
        drawBoard.redraw();
        startActivity( new Intent( this, GameOverActivity.class ) );
    }


    /**
     * Stores the current sound flag under "SoundON"; commit writes synchronously, so the value is
     * saved before finish runs.
     */
    private void saveSoundSetting() {
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean( "SoundON", AppState.soundOn );
        prefsEditor.commit();
    }


    /**
     * Stops the loop and saves the elapsed time before showing the dialog, so the game stays
     * frozen while the question is open; setCancelable(false) leaves the buttons as the only way
     * out.
     */
    @Override
    public void onBackPressed() {
        // Pause game loop
        handler.removeCallbacks( gameTick );

        // Save game time
        prefsEditor = prefs.edit();
        // Saved here so the "No" answer can restore exactly this elapsed time.
        prefsEditor.putLong( "TimeGame", AppState.elapsedMillis );
        prefsEditor.commit();

        if ( AppState.soundOn ) {
            AppState.ambientPlayer.pause();
        }

        // Alert dialog, confirm back to menu
        dialogBuilder = new AlertDialog.Builder( this, AlertDialog.THEME_DEVICE_DEFAULT_DARK );
        dialogBuilder.setTitle( getResources().getString( R.string.scrplay_txt_backtomenu ) )
                .setCancelable( false )
                .setIcon( R.drawable.question_icon )
                .setPositiveButton( getResources().getString( R.string.global_txt_quitgame_yes ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which ) {
                                // Quitting marks the return with "PlayReturn", frees the effect
                                // players and saves the sound flag before finishing, the same
                                // steps onStart takes for the game-over "back to menu" choice.
                                AppState.ambientPlayer.pause();
                                AppState.firstRunKey = "PlayReturn";
                                releaseSounds();
                                saveSoundSetting();
                                finish();
                            }
                        } )
                .setNegativeButton( getResources().getString( R.string.global_txt_quitgame_no ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which ) {
                                // Restores the saved elapsed time and sets startTime to now, so
                                // the next tick's delta does not include the time the dialog was
                                // open.
                                AppState.elapsedMillis = prefs.getLong( "TimeGame", 0 );
                                AppState.startTime = System.currentTimeMillis();
                                if ( AppState.soundOn ) {
                                    AppState.ambientPlayer.start();
                                }
                                // Removing first guarantees a single pending tick even if another
                                // dialog already restarted the loop.
                                handler.removeCallbacks( gameTick );
                                handler.postDelayed( gameTick, AppState.tickDelay );
                            }
                        } )
                .setNeutralButton( "", null )
                .show();
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Opened before initGame, though initGame itself only writes AppState and creates the
        // sound players.
        prefs = getSharedPreferences( "ALIEN", MODE_PRIVATE );

        /**
         * initGame() must be called here, when app first launched.
         *
         * For subsequent new games, initGame() will also be called,
         * but, in onStart(), not here.
         * */
        initGame();

        // Remove title bar
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );

        // Remove notification bar
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // Don't allow screen to sleep
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // The title and fullscreen window settings above come before this call because Android
        // requires window features to be requested before content is set.
        setContentView( R.layout.activity_play );

        // Bound to the main thread's looper, so posted ticks run between UI events rather than
        // alongside them.
        handler = new Handler();

        drawBoard = (DrawBoard) findViewById( R.id.act_play_drawboard );
        layoutInflater = getLayoutInflater();
        stopGoButton = (ImageButton) findViewById( R.id.act_play_but_stopgo );
        // bringToFront draws each direction and stop/go button above any overlapping sibling in
        // the layout.
        stopGoButton.bringToFront();
        upButton = (ImageButton) findViewById( R.id.act_play_but_up );
        upButton.bringToFront();
        rightButton = (ImageButton) findViewById( R.id.act_play_but_right );
        rightButton.bringToFront();
        leftButton = (ImageButton) findViewById( R.id.act_play_but_left );
        leftButton.bringToFront();
        downButton = (ImageButton) findViewById( R.id.act_play_but_down );
        downButton.bringToFront();
        soundButton = (ImageButton) findViewById( R.id.act_play_but_sound );

        // Cheat button
        cheatButton = (Button) findViewById( R.id.act_play_but_cheat );

        // Set button width & height, controlpanel & drawboard sizes
        AppState.exitSize = AppState.cellSize * 3;
        // Exit drawn 3 cells wide and icons 2 cells wide, both derived from cellSize.
        AppState.iconSize = AppState.cellSize * 2;
        // The panel takes whatever width the board leaves; e.g. screenWidth 1280, cols 50 and
        // cellSize 20 give a 1000 px board and a 280 px panel, with each side button 280/2 − 2 =
        // 138 px wide.
        AppState.panelWidth = AppState.screenWidth - ( AppState.cols * AppState.cellSize );
        RelativeLayout rl = (RelativeLayout) findViewById( R.id.act_play_controlpanel );
        rl.getLayoutParams().width = AppState.panelWidth;
        rightButton.getLayoutParams().width = ( AppState.panelWidth / 2 ) - 2;
        leftButton.getLayoutParams().width = ( AppState.panelWidth / 2 ) - 2;
        View v = findViewById( R.id.act_play_drawboard );
        // The board view width equals cols × cellSize and it fills the screen height.
        v.getLayoutParams().width = AppState.screenWidth - AppState.panelWidth;
        v.getLayoutParams().height = AppState.screenHeight;

        // Set board span and offsets from the resized drawboard
        AppState.boardSpan = ( AppState.screenWidth - AppState.panelWidth ) * 2;
        // boardSpan is twice the board's on-screen width; for the 1000 px board it is 2000, and
        // both offsets start at −1000.
        AppState.offsetX = ( AppState.boardSpan / 2 ) * -1;
        AppState.offsetY = ( AppState.boardSpan / 2 ) * -1;

        // Prepare background music (looped) by creating MediaPlayer object
        if ( AppState.musicStarted == null || ! AppState.musicStarted ) {
            // One looping ambient player kept in AppState; startGame, the lifecycle methods, the
            // back dialog and the sound button start, pause and seek it.
            AppState.ambientPlayer = MediaPlayer.create( this, R.raw.ambient );
            AppState.ambientPlayer.setLooping( true );
            AppState.musicStarted = true;
        }

        // The first game starts here; later games are started from onStart after the game-over
        // screen.
        startGame();
    }


    /**
     * Removes the pending tick so no frame runs while the activity is not in front.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacks( gameTick );

        // Save game time for later restoration
        prefsEditor = prefs.edit();
        // Saved for the Continue button of onResume's dialog and for the back dialog, which both
        // reload it.
        prefsEditor.putLong( "TimeGame", AppState.elapsedMillis );
        prefsEditor.commit();

        super.onPause();
    }


    @Override
    protected void onResume() {
        // A null flag is treated as a first resume, so no pause dialog appears.
        if ( AppState.isFirstResume == null ) {
            AppState.isFirstResume = true;
        }

        // If app not launched for first time, and NO game over!
        if ( ! AppState.isFirstResume && AppState.gameResult == 0 ) {
            // Show pause dialog
            dialogBuilder = new AlertDialog.Builder( this, AlertDialog.THEME_DEVICE_DEFAULT_DARK );
            // Only shown when resuming after a real pause with the game still running; it is not
            // cancelable, so Continue is the only way back into the loop.
            dialogBuilder
                    .setTitle( getResources().getString( R.string.scrplay_txt_gamepaused ) )
                    .setCancelable( false )
                    .setNegativeButton( "", null )
                    .setPositiveButton( "", null )
                    .setNeutralButton( getResources().getString( R.string.scrplay_but_continue ),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which ) {
                                    // Restore game time when game unpaused
                                    AppState.elapsedMillis = prefs.getLong( "TimeGame", 0 );
                                    // Resetting startTime keeps the paused duration out of the
                                    // next tick's delta.
                                    AppState.startTime = System.currentTimeMillis();
                                    if ( AppState.soundOn ) {
                                        AppState.ambientPlayer.start();
                                    }
                                    // Restart game loop, once even if another dialog restarted it
                                    handler.removeCallbacks( gameTick );
                                    // The loop restarts here only; onResume itself does not repost
                                    // gameTick.
                                    handler.postDelayed( gameTick, AppState.tickDelay );
                                }
                            } )
                    .create()
                    .show();
        } else {
            // initGame sets the flag, so the resume right after onCreate or after play again skips
            // the dialog, since startGame has already posted the loop; later resumes show it.
            AppState.isFirstResume = false;
        }

        // Start play ambient sound
        if ( AppState.soundOn ) {
            // Runs on every resume with sound on, whether or not the pause dialog is showing.
            AppState.ambientPlayer.start();
        }

        super.onResume();
    }


    /**
     * firstRunKey carries the choice made on the game-over screen. "Back to menu" frees the
     * sounds, saves the sound setting and finishes; "Play again" is replaced with "Play", then
     * frees the sounds, reinitialises and restarts the level. Any other value is replaced with
     * "Play".
     */
    @Override
    public void onStart() {
        // onStart also runs right after onCreate at launch, when firstRunKey matches neither
        // game-over choice and falls to the last branch.
        super.onStart();
        // React to the choice made on the game over screen
        if ( AppState.firstRunKey.equals( "GameOver-BackToMenu" ) ) {
            // Same steps as quitting from the back dialog: mark the return, free the effect
            // players, save the sound flag, finish.
            AppState.firstRunKey = "PlayReturn";
            releaseSounds();
            saveSoundSetting();
            finish();
        } else if ( AppState.firstRunKey.equals( "GameOver-PlayAgain" ) ) {
            // The key is replaced first so a later onStart does not start the game again;
            // releaseSounds comes before initGame so the old players are freed before new ones are
            // created.
            AppState.firstRunKey = "Play";
            releaseSounds();
            initGame();
            startGame();
        } else {
            // Any other value, including the launch case, just becomes "Play".
            AppState.firstRunKey = "Play";
        }
    }


    @Override
    public void onStop() {
        // Only pauses when playing, so a player already paused is left as it is.
        if ( AppState.ambientPlayer.isPlaying() ) {
            AppState.ambientPlayer.pause();
        }
        // The loop stays stopped until a Continue or "No" button posts it again.
        handler.removeCallbacks( gameTick );

        // Save game time for later restoration
        prefsEditor = prefs.edit();
        // Same save as onPause, so whichever runs last holds the latest elapsed time.
        prefsEditor.putLong( "TimeGame", AppState.elapsedMillis );
        prefsEditor.commit();

        super.onStop();
    }


    /** Face player right */
    public void clickRight( View view ) {
        // Only the facing changes here; the next step uses it. checkWin runs because turning to
        // the exit direction while moving on the exit cell wins without another step.
        AppState.direction = 1;
        // Refresh screen
        drawBoard.redraw();
        // Check if player wins move
        checkWin();
    }


    /** Face player left */
    public void clickLeft( View view ) {
        // Direction 3 is left in the clockwise 0–3 order.
        AppState.direction = 3;
        // Refresh screen
        drawBoard.redraw();
        // Check if player wins move
        checkWin();
    }


    /** Face player up */
    public void clickUp( View view ) {
        // Direction 0 is up, which decreases y.
        AppState.direction = 0;
        // Refresh screen
        drawBoard.redraw();
        // Check if player wins move
        checkWin();
    }


    /** Face player down */
    public void clickDown( View view ) {
        // Direction 2 is down, which increases y.
        AppState.direction = 2;
        // Refresh screen
        drawBoard.redraw();
        // Check if player wins move
        checkWin();
    }


    /** Global game audio on/off */
    public void clickSound( View view ) {
        // Only the ambient music is paused or started here; each effect checks soundOn at the
        // moment it would play.
        if ( AppState.soundOn ) {
            AppState.soundOn = false;
            // The button shows the sound_on image while sound is off and sound_off while it is on,
            // matching startGame.
            soundButton.setImageResource( R.drawable.button_control_sound_on );
            AppState.ambientPlayer.pause();
        } else {
            AppState.soundOn = true;
            soundButton.setImageResource( R.drawable.button_control_sound_off );
            AppState.ambientPlayer.start();
        }
        // Refresh screen
        drawBoard.redraw();
    }


    /** Stop/go button */
    public void clickStopGo( View view ) {
        // Stopping keeps the facing, so pressing again resumes in the same direction.
        if ( AppState.isMoving ) {
            stopMovement();
            AppState.playerMoved = false;
        } else {
            // Take the first step immediately
            movePlayer();
            // movePlayer ran while isMoving was still false, so its checkWin could not win; the
            // checkWin after isMoving is set covers a first step that lands on the exit.
            stopGoButton.setImageResource( R.drawable.button_control_stop );
            AppState.isMoving = true;
            AppState.playerMoved = true;
            // Check if player wins move
            checkWin();
        }
        // Refresh screen
        drawBoard.redraw();
    }


    /** Check neighbouring cells at side of player in current direction */
    private void loadPlayerNeighbours() {
        // Same geometry as loadAdjacentCells but around the player, stored in sideA to sideC; e.g.
        // a player at (2,2) facing right reads (4,1), (4,2) and (4,3).
        switch ( AppState.direction ) {
            // Look UP
            case 0:
                AppState.sideA = AppState.grid[ AppState.playerX - 1 ][ AppState.playerY - 2 ];
                AppState.sideB = AppState.grid[ AppState.playerX ][ AppState.playerY - 2 ];
                AppState.sideC = AppState.grid[ AppState.playerX + 1 ][ AppState.playerY - 2 ];
                break;
            // Look RIGHT
            case 1:
                AppState.sideA = AppState.grid[ AppState.playerX + 2 ][ AppState.playerY - 1 ];
                AppState.sideB = AppState.grid[ AppState.playerX + 2 ][ AppState.playerY ];
                AppState.sideC = AppState.grid[ AppState.playerX + 2 ][ AppState.playerY + 1 ];
                break;
            // Look DOWN
            case 2:
                AppState.sideA = AppState.grid[ AppState.playerX - 1 ][ AppState.playerY + 2 ];
                AppState.sideB = AppState.grid[ AppState.playerX ][ AppState.playerY + 2 ];
                AppState.sideC = AppState.grid[ AppState.playerX + 1 ][ AppState.playerY + 2 ];
                break;
            // Look LEFT
            case 3:
                AppState.sideA = AppState.grid[ AppState.playerX - 2 ][ AppState.playerY - 1 ];
                AppState.sideB = AppState.grid[ AppState.playerX - 2 ][ AppState.playerY ];
                AppState.sideC = AppState.grid[ AppState.playerX - 2 ][ AppState.playerY + 1 ];
                break;
        }
    }


    /** Move player in current direction */
    private void movePlayer() {
        // Check for obstacles and collectables for player
        loadPlayerNeighbours();
        // If centre cell ahead is not a type 7 cell
        if ( AppState.sideB != 7 ) {
            // If not blocked by obstacle
            if ( AppState.sideA != 9 && AppState.sideB != 9 && AppState.sideC != 9 ) {
                // Move player
                switch ( AppState.direction ) {
                    // Move up
                    case 0:
                        // y grows downward, row 0 being the first map string, so moving up
                        // subtracts.
                        AppState.playerY -= 1;
                        break;
                    // Move right
                    case 1:
                        AppState.playerX += 1;
                        break;
                    // Move down
                    case 2:
                        AppState.playerY += 1;
                        break;
                    // Move left
                    case 3:
                        AppState.playerX -= 1;
                        break;
                }

                // If moved onto fuel
                if ( AppState.grid[ AppState.playerX ][ AppState.playerY ] == 8 ) {
                    // Fuel collected sound
                    if ( AppState.soundOn ) {
                        // Only the cell under the player's centre is tested for 8; clearing it to
                        // 0 below means a cell is collected once, and fuelActive entries are
                        // switched off by matching positions over indices 1 to fuelCount.
                        fuelSound.start();
                    }
                    // Collect fuel
                    AppState.fuelCollected += 1;
                    // Empty fuel container in grid
                    AppState.grid[ AppState.playerX ][ AppState.playerY ] = 0;
                    // Remove collected fuel from fuel list
                    for ( int i = 1; i <= AppState.fuelCount; i++ ) {
                        // If current player position matches fuel location
                        if ( AppState.fuelX[ i ].equals( AppState.playerX ) &&
                                AppState.fuelY[ i ].equals( AppState.playerY ) ) {
                            // Disable fuel (easier to disable array item than shunt the array)
                            AppState.fuelActive[ i ] = false;
                        }
                    }
                    // Force redraw
                    drawBoard.redraw();
                }

                // Check if moved onto exit
                checkWin();

                // If player is next to the enemy
                if ( ( AppState.enemyX.equals( AppState.playerX - 1 ) &&
                        AppState.enemyY.equals( AppState.playerY ) ) ||
                        ( AppState.enemyX.equals( AppState.playerX + 1 ) &&
                                AppState.enemyY.equals( AppState.playerY ) ) ||
                        ( AppState.enemyX.equals( AppState.playerX ) &&
                                AppState.enemyY.equals( AppState.playerY - 1 ) ) ||
                        ( AppState.enemyX.equals( AppState.playerX ) &&
                                AppState.enemyY.equals( AppState.playerY + 1 ) ) ) {
                    // Collision detected, play scream and end game
                    if ( AppState.soundOn ) {
                        // Caught when the enemy centre is exactly one cell left, right, above or
                        // below the player centre; diagonal neighbours do not count.
                        ripleyScreamSound.start();
                    }
                    // Result: caught by enemy
                    AppState.gameResult = 2;
                    endGame();
                }
            }
        }
    }


    /** Stop player movement (but keep facing direction) */
    private void stopMovement() {
        // Stop player movement
        AppState.isMoving = false;
        // Resets the button to the play image that startGame also shows.
        stopGoButton.setImageResource( R.drawable.button_control_play );
    }


    /**
     * Ends the game as won when the player is moving on the exit, faces the exit
     * direction and has collected all fuel.
     */
    private void checkWin() {
        // If player position matches exit, position, direction & necessary fuel collected
        if ( AppState.exitX.equals( AppState.playerX ) &&
                AppState.exitY.equals( AppState.playerY ) &&
                AppState.direction.equals( AppState.exitDirection ) &&
                AppState.isMoving &&
                AppState.fuelCollected >= AppState.fuelCount ) {
            // If level completed successfully
            if ( AppState.soundOn ) {
                // Winning needs every fuel cell collected (fuelCollected ≥ fuelCount); a map with
                // no 8 cells needs none. It is called after each player step, each turn and each
                // stop/go press.
                successSound.start();
            }

            // Result 1 is a win; gameTick uses 3 for time out and the collision checks use 2.
            AppState.gameResult = 1;
            // Score: the time left
            AppState.score = AppState.remainingTime;
            // The score is the milliseconds left, e.g. reaching the exit with 95000 ms remaining
            // scores 95000.
            endGame();
        }
    }


    // Move enemy one step in its current direction
    private void moveEnemy() {
        // Get grid contents 2 blocks in front of current direction
        loadAdjacentCells( null );

        // If no wall among the 3 cells ahead of the enemy
        if ( AppState.lookA != 9 &&
                AppState.lookB != 9 &&
                AppState.lookC != 9 ) {
            // Move enemy
            switch ( AppState.enemyDirection ) {
                // Move up
                case 0:
                    // Only 9 blocks the enemy here; a 7 ahead does not, unlike for the player's
                    // centre line.
                    AppState.enemyY -= 1;
                    break;
                // Move right
                case 1:
                    AppState.enemyX += 1;
                    break;
                // Move down
                case 2:
                    AppState.enemyY += 1;
                    break;
                // Move left
                case 3:
                    AppState.enemyX -= 1;
                    break;
            }

            // If enemy is next to the player
            if ( ( AppState.enemyX.equals( AppState.playerX - 1 ) &&
                    AppState.enemyY.equals( AppState.playerY ) ) ||
                    ( AppState.enemyX.equals( AppState.playerX + 1 ) &&
                            AppState.enemyY.equals( AppState.playerY ) ) ||
                    ( AppState.enemyX.equals( AppState.playerX ) &&
                            AppState.enemyY.equals( AppState.playerY - 1 ) ) ||
                    ( AppState.enemyX.equals( AppState.playerX ) &&
                            AppState.enemyY.equals( AppState.playerY + 1 ) ) ) {
                // Collision detected, play scream and end game
                if ( AppState.soundOn ) {
                    // Same adjacency rule as in movePlayer: one cell straight left, right, above
                    // or below.
                    ripleyScreamSound.start();
                }
                // Result: caught by enemy
                AppState.gameResult = 2;
                // After endGame nothing further runs in this step; the turn check below only
                // happens when there is no catch.
                endGame();
                // If enemy is on a type 5 cell and can't see the player ahead
            } else if ( AppState.grid[ AppState.enemyX ][ AppState.enemyY ] == 5 &&
                    ! isPlayerVisible( AppState.enemyDirection ) ) {
                // Choose a new direction
                chooseEnemyDirection();
            }

        } else {
            // Path blocked, choose a new direction for the enemy
            chooseEnemyDirection();
        }
    }


    /**
     * Chooses a new enemy direction: checks left, right and ahead for open paths.
     * Turns toward the player if seen, otherwise picks a random open direction,
     * or turns around when no direction is open.
     */
    private void chooseEnemyDirection() {
        // Set default options
        Integer found = 0;
        // 99 marks "player not seen".
        Integer noChoice = 99;

        // If player not in open path, use an available direction
        Integer selected = noChoice;
        // At most three slots are filled (left, right, ahead); the reverse direction is used only
        // when none is open.
        Integer[] available = new Integer[ 4 ];

        // Left of current direction
        Integer facing;
        // Left of the heading is one step back in the clockwise order, e.g. 0 → −1, wrapped to 3.
        facing = AppState.enemyDirection - 1;
        // If index goes below 0, wrap to 3
        if ( facing < 0 ) {
            facing = 3;
        }

        // If cell is empty
        loadAdjacentCells( facing );
        if ( AppState.lookA != 9 &&
                AppState.lookB != 9 &&
                AppState.lookC != 9 ) {
            // Add to list of open directions
            available[ found ] = facing;
            found += 1;
            // Turn towards player if visible
            if ( isPlayerVisible( facing ) ) {
                // Only open directions are tested for sight; later tests overwrite selected, so
                // ahead beats right beats left when the player is seen in more than one.
                selected = facing;
            }
        }

        // Right of current direction
        facing = AppState.enemyDirection + 1;
        // If index goes above limit, wrap to 0
        if ( facing > 3 ) {
            // Right is one step on clockwise, e.g. 3 → 4, wrapped to 0.
            facing = 0;
        }

        // If cell is empty
        loadAdjacentCells( facing );
        if ( AppState.lookA != 9 &&
                AppState.lookB != 9 &&
                AppState.lookC != 9 ) {
            // Add to list of open directions
            available[ found ] = facing;
            found += 1;
            // Turn towards player if visible
            if ( isPlayerVisible( facing ) ) {
                selected = facing;
            }
        }

        // Ahead
        facing = AppState.enemyDirection;

        // If cell is empty
        loadAdjacentCells( facing );
        if ( AppState.lookA != 9 &&
                AppState.lookB != 9 &&
                AppState.lookC != 9 ) {
            // Add to list of open directions
            available[ found ] = facing;
            // found counts open directions from 0 to 3; the random pick draws an index below
            // found, so only filled slots of available are used.
            found += 1;
            // Turn towards player if visible
            if ( isPlayerVisible( facing ) ) {
                selected = facing;
            }
        }

        // If player spotted..
        if ( ! selected.equals( noChoice ) ) {
            // Face the player
            AppState.enemyDirection = selected;
        } else if ( found == 0 ) {
            // Enemy has no possible directions left
            // Turn enemy around (two clockwise steps)
            Integer rotate = AppState.enemyDirection + 1;
            // Two clockwise steps with wrap: 2 → 3 → 0 (down to up), 3 → 0 → 1 (left to right), 0
            // → 1 → 2 and 1 → 2 → 3.
            rotate = ( rotate > 3 ? 0 : rotate ) + 1;
            AppState.enemyDirection = rotate > 3 ? 0 : rotate;
        } else {
            // Set enemy direction to random available direction
            AppState.enemyDirection = available[ new Random().nextInt( found ) ];
        }

    }

    /**
     * Parses the level map and the player, enemy, exit and time settings
     */
    private void loadLevel() {
        // Load level obstacles, fuel cell location & fuel cells to collect
        for ( int hrz = 0; hrz <= AppState.rows - 1; hrz++ ) {
            // Rows outer, columns inner; each row string must hold at least cols digits.
            for ( int vrt = 0; vrt <= AppState.cols - 1; vrt++ ) {
                // One character at a time; a non-digit makes Integer.valueOf throw
                // NumberFormatException.
                AppState.grid[ vrt ][ hrz ] =
                        Integer.valueOf( AppState.levelRows[ hrz ].substring( vrt, vrt + 1 ) );
                // Count bombs
                if ( AppState.grid[ vrt ][ hrz ] == 9 ) {
                    // Counters are incremented before storing, so positions start at index 1 and
                    // index 0 stays null.
                    AppState.bombCount += 1;
                    // Remember position
                    AppState.bombX[ AppState.bombCount ] = vrt;
                    AppState.bombY[ AppState.bombCount ] = hrz;
                }
                // Count fuel cells
                if ( AppState.grid[ vrt ][ hrz ] == 8 ) {
                    // fuelCount becomes the total that checkWin requires; initGame must zero it
                    // first or counts from a previous game would add up.
                    AppState.fuelCount += 1;
                    AppState.fuelX[ AppState.fuelCount ] = vrt;
                    AppState.fuelY[ AppState.fuelCount ] = hrz;
                    // true marks an uncollected cell; movePlayer switches it off when the cell is
                    // collected.
                    AppState.fuelActive[ AppState.fuelCount ] = true;
                }
            }
        }
        String[] moveNav;
        // Load player position and direction
        moveNav = AppState.levelRows[ AppState.rows ].split( ";" );
        // "2;2;1;" splits into three tokens because split drops the trailing empty string, giving
        // x 2, y 2, direction 1.
        AppState.playerX = Integer.valueOf( moveNav[ 0 ] );
        AppState.playerY = Integer.valueOf( moveNav[ 1 ] );
        AppState.direction = Integer.valueOf( moveNav[ 2 ] );
        // Load possible enemy starts (x;y;direction triples) and pick one at random
        moveNav = AppState.levelRows[ AppState.rows + 1 ].split( ";" );
        Integer index = 0;
        Integer sets = 0;
        Integer rand = 0;
        // Map 1's line has 15 tokens, so sets is 5; a random value of 2 gives index 6 and the
        // start x 37, y 37 facing 3. The line needs at least one triple, because nextInt(0) throws
        // IllegalArgumentException.
        sets = moveNav.length / 3;
        rand = new Random().nextInt( sets );
        index = rand * 3;
        AppState.enemyX = Integer.valueOf( moveNav[ index ] );
        AppState.enemyY = Integer.valueOf( moveNav[ index + 1 ] );
        // Enemy Direction
        AppState.enemyDirection = Integer.valueOf( moveNav[ index + 2 ] );
        // Exit position & direction
        moveNav = AppState.levelRows[ AppState.rows + 2 ].split( ";" );
        // Exit Position
        AppState.exitX = Integer.valueOf( moveNav[ 0 ] );
        // The exit position and direction are compared in checkWin with equals against the
        // player's.
        AppState.exitY = Integer.valueOf( moveNav[ 1 ] );
        // Exit Direction
        AppState.exitDirection = Integer.valueOf( moveNav[ 2 ] );
        // Level time
        AppState.totalTime =
                Long.valueOf( AppState.levelRows[ AppState.rows + 3 ].split( ";" )[ 0 ] );
        // Remaining time starts full, so neither the 10-second warning nor the timeout can trigger
        // before the first tick recomputes it.
        AppState.remainingTime = AppState.totalTime;
        AppState.minutes = 0L;
        AppState.seconds = 0L;
    }

    /**
     * Stop and release all sound effect players.
     */
    private void releaseSounds() {
        // Each player is stopped and then released; the fields keep their references afterwards,
        // so initGame must create new players before any effect is started again.
        if ( fuelSound != null ) {
            fuelSound.stop();
            fuelSound.release();
        }
        if ( bleepSound != null ) {
            bleepSound.stop();
            bleepSound.release();
        }
        if ( alienScreamSound != null ) {
            alienScreamSound.stop();
            alienScreamSound.release();
        }
        if ( bombTickerSound != null ) {
            bombTickerSound.stop();
            bombTickerSound.release();
        }
        if ( ripleyScreamSound != null ) {
            ripleyScreamSound.stop();
            ripleyScreamSound.release();
        }
        if ( explodeSound != null ) {
            explodeSound.stop();
            explodeSound.release();
        }
        if ( successSound != null ) {
            successSound.stop();
            successSound.release();
        }
    }

}
