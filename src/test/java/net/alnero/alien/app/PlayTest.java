/*
 * Plays the game through the real play screen, started from the main menu. Tests place the player
 * and the alien, or set the fuel count, by writing AppState fields directly, then let time pass on
 * the main looper's clock with app.advance, so game ticks run without real waiting. Results are
 * read from AppState, the control buttons' images, the sound players held by PlayActivity, the
 * game-over text and a line-by-line text dump of what the board draws. Many expected values follow
 * from map 1: the player starts at (2, 2), a first step raises x, and the clock is eight minutes.
 */
package net.alnero.alien.app;

import static net.alnero.alien.app.AppDriver.dialog;
import static net.alnero.alien.app.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The play screen, started from the main menu as a player starts it. Map 1 unless said. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    AppDriver app;
    PlayActivity play;

    /**
     * Settles after clickPlay so AppDriver has started PlayActivity before it is fetched.
     */
    void startGame() throws Exception {
        app = AppDriver.launch();
        app.top(MainMenuActivity.class).clickPlay(null);
        app.settle();
        play = app.top(PlayActivity.class);
    }

    /** Map 1 has a pocket of walls at (14, 6) where the alien can only turn round */
    void parkAlien() {
        AppState.enemyX = 14;
        AppState.enemyY = 6;
    }

    void alienAt(int x, int y, int direction) {
        AppState.enemyX = x;
        AppState.enemyY = y;
        AppState.enemyDirection = direction;
    }

    /** One alien step on the next tick */
    void alienStep() {
        AppState.enemyTicks = AppState.enemyTickLimit;
        app.advance(50);
    }

    /** What the board draws: Robolectric's line for each bitmap, then the texts */
    static String drawing(PlayActivity play) {
        // A screen-sized bitmap gives the canvas room for the whole board; Robolectric's canvas
        // shadow records each drawing call as a line of text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(AppState.screenWidth, AppState.screenHeight, Bitmap.Config.ARGB_8888));
        play.findViewById(R.id.act_play_drawboard).draw(canvas);
        StringBuilder drawing = new StringBuilder(shadowOf(canvas).getDescription());
        // Drawn texts are not in that description, so each is appended as its own "text ..." line
        // that hasLine can match, e.g. "text 09:59".
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            drawing.append("\ntext ").append(shadowOf(canvas).getDrawnTextEvent(i).text);
        return drawing.toString();
    }

    static boolean hasLine(String drawing, String line) {
        // Whole-line match, so "text 0 / 25" does not match a longer line that merely contains it.
        return Arrays.asList(drawing.split("\n")).contains(line);
    }

    /** Whether the drawable is drawn on the cell: at its corner, or centred on it when centred is true */
    static boolean drawnOn(String drawing, String drawable, int cellX, int cellY, boolean centred) {
        // Example with cellSize 20 and cell (22, 37): centred gives "translate 450.0 750.0]", the
        // corner gives "at (440,740)"; size / 2 is integer division, so an odd size rounds down.
        int size = AppState.cellSize, x = cellX * size, y = cellY * size;
        String place = centred ? "translate " + (x + size / 2) + ".0 " + (y + size / 2) + ".0]" : "at (" + x + "," + y + ")";
        for (String line : drawing.split("\n"))
            if (line.contains("drawable/" + drawable + " ") && line.contains(place)) return true;
        return false;
    }

    static int imageOf(PlayActivity play, int id) {
        // The id of the drawable the button's image was created from, comparable with R.drawable
        // ids.
        return shadowOf(((ImageButton) play.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String gameOverText(AppDriver app) {
        return ((TextView) app.top(GameOverActivity.class).findViewById(R.id.act_go_txt_info)).getText().toString();
    }

    /** Down from (2, 2) to the fuel cell at (2, 10) */
    void walkToFirstFuel() {
        // The direction is set first, then the player starts; each 50 ms advance lets ticks run
        // until row 10 is reached.
        play.clickDown(null);
        play.clickStopGo(null);
        while (AppState.playerY < 10) app.advance(50);
    }

    @Test
    public void gameStartsOnTheMapChosenInTheMenu() throws Exception {
        app = AppDriver.launch();
        app.top(MainMenuActivity.class).clickChangeMap(null);
        app.top(MainMenuActivity.class).clickPlay(null);
        app.settle();
        play = app.top(PlayActivity.class);
        app.advance(1000);

        // One second off map 2's clock, which starts at 10:00.
        assertEquals("09:59", AppState.timeText);
        assertEquals(0, (int) AppState.fuelCollected);
        assertEquals(25, (int) AppState.fuelCount);
        String drawing = drawing(play);
        assertTrue(drawnOn(drawing, "icon_brick", 49, 20, false));
        assertTrue(drawnOn(drawing, "icon_fuel", 2, 2, false));
        assertTrue(drawnOn(drawing, "icon_exit", 22, 37, true));
        assertTrue(drawnOn(drawing, "icon_exit_door", 22, 39, true));
        assertTrue(drawnOn(drawing, "icon_ripley_0", 10, 12, true));
        assertTrue(drawing.contains("drawable/icon_alien_"));
        assertTrue(hasLine(drawing, "text 09:59"));
        assertTrue(hasLine(drawing, "text 0 / 25"));
    }

    @Test
    public void goStopAndArrowsSteerThePlayer() throws Exception {
        startGame();
        parkAlien();
        assertEquals(R.drawable.button_control_play, imageOf(play, R.id.act_play_but_stopgo));

        play.clickStopGo(null);
        // Starting moves the player one cell at once, from x 2 to 3; the next 300 ms bring one
        // more step.
        assertEquals(3, (int) AppState.playerX);
        assertEquals(R.drawable.button_control_stop, imageOf(play, R.id.act_play_but_stopgo));
        app.advance(300);
        assertEquals(4, (int) AppState.playerX);

        play.clickLeft(null);
        app.advance(300);
        assertEquals(3, (int) AppState.playerX);

        play.clickStopGo(null);
        assertEquals(R.drawable.button_control_play, imageOf(play, R.id.act_play_but_stopgo));
        app.advance(2000);
        assertEquals(3, (int) AppState.playerX);
    }

    @Test
    public void wallsAndACentreSevenBlockThePlayerButASideSevenDoesNot() throws Exception {
        startGame();
        parkAlien();
        play.clickUp(null);
        play.clickStopGo(null);
        app.advance(1000);
        assertEquals(2, (int) AppState.playerY);

        // Two cells are set to 7; moving right for two seconds ends at x 4.
        AppState.grid[5][1] = 7;
        AppState.grid[6][2] = 7;
        play.clickRight(null);
        app.advance(2000);
        assertEquals(4, (int) AppState.playerX);
    }

    @Test
    public void passingOverFuelPicksItUp() throws Exception {
        startGame();
        parkAlien();
        walkToFirstFuel();

        assertEquals(1, (int) AppState.fuelCollected);
        assertTrue(play.fuelSound.isPlaying());
        app.advance(600);
        // The player keeps walking after the pickup: 600 ms more take y from 10 to 12, and the
        // fuel at (2, 10) is no longer drawn.
        assertEquals(12, (int) AppState.playerY);
        assertFalse(drawnOn(drawing(play), "icon_fuel", 2, 10, false));
    }

    @Test
    public void alienWalksByItselfAndWarnsWhenNear() throws Exception {
        startGame();
        alienAt(30, 2, 1);
        app.advance(1000);
        // Facing 1 from (30, 2), the alien gets past x 32 within a second on its own, and no
        // warning icon is drawn yet.
        assertTrue(AppState.enemyX > 32);
        assertFalse(drawing(play).contains("icon_alien_warning"));

        parkAlien();
        app.advance(1000);
        while (!AppState.enemyAlert) app.advance(50);
        String drawing = drawing(play);
        assertTrue(drawing.contains("drawable/icon_alien_warning scaled to 24 x 24 with filter true at (6,6)"));
        assertTrue(hasLine(drawing, "text 12.6"));
        assertTrue(play.bleepSound.isPlaying());
    }

    @Test
    public void reachingTheExitWithAllFuelWinsAndSavesTheBestScore() throws Exception {
        startGame();
        parkAlien();
        AppDriver.noNetwork();
        app.advance(1000);
        AppState.playerX = 32;
        AppState.playerY = 31;
        AppState.direction = 2;
        AppState.fuelCollected = AppState.fuelCount;

        play.clickStopGo(null);
        app.settle();

        // The score equals the milliseconds left: 480 000 on map 1's clock minus the 1 000
        // advanced.
        assertEquals("You escaped with all the fuel!\nScore: 479000", gameOverText(app));
        // Map 1 on easy, the default, fills part 0 of the score text.
        assertEquals("479000;0;0;0;0;0;0;0;", prefs().getString("ScoreVsechMap", ""));
    }

    @Test
    public void alienNextToThePlayerCatchesHimButNotDiagonally() throws Exception {
        startGame();
        alienAt(4, 3, 3);
        alienStep();
        // Facing 3 the alien moves from x 4 to 3, diagonal to the player at (2, 2); a result of 0
        // means the game goes on.
        assertEquals(3, (int) AppState.enemyX);
        assertEquals(0, (int) AppState.gameResult);

        alienStep();
        // The next step puts it beside the player, which ends the game.
        assertEquals("The alien caught you.", gameOverText(app));
        assertTrue(play.ripleyScreamSound.isPlaying());
    }

    @Test
    public void tenSecondsLeftWarnsAndZeroEndsTheGame() throws Exception {
        startGame();
        parkAlien();
        // After 469 s of the 480, 11 s remain and the timer keeps its default colour.
        app.advance(469_000);
        assertEquals(0xffeeeeee, (int) AppState.defaultColor);

        app.advance(1_500);
        // 1.5 s later fewer than ten seconds remain: warning colour, a timer size of 48 and the
        // ticker sound.
        assertEquals(0xffe04006, (int) AppState.defaultColor);
        assertEquals(48, (int) AppState.timerSize);
        assertTrue(play.bombTickerSound.isPlaying());

        app.advance(10_000);
        assertEquals("Time is up.", gameOverText(app));
    }

    @Test
    public void withSoundOffTheTimeWarningLeavesTheTimerAsItIs() throws Exception {
        prefs().edit().putBoolean("SoundON", false).commit();
        startGame();
        parkAlien();
        app.advance(471_000);
        // With sound off the warning is marked as played while neither the colour nor the ticker
        // changes.
        assertTrue(AppState.warningPlayed);
        assertEquals(0xffeeeeee, (int) AppState.defaultColor);
        assertFalse(play.bombTickerSound.isPlaying());
    }

    @Test
    public void soundButtonSwitchesMusicAndEffects() throws Exception {
        startGame();
        parkAlien();
        assertTrue(AppState.ambientPlayer.isPlaying());

        play.clickSound(null);
        assertFalse(AppState.ambientPlayer.isPlaying());
        assertEquals(R.drawable.button_control_sound_on, imageOf(play, R.id.act_play_but_sound));
        walkToFirstFuel();
        assertFalse(play.fuelSound.isPlaying());

        play.clickSound(null);
        assertTrue(AppState.ambientPlayer.isPlaying());
        assertEquals(R.drawable.button_control_sound_off, imageOf(play, R.id.act_play_but_sound));
    }

    @Test
    public void backAsksFirstNoResumesWithTheTimeKeptYesReturnsToTheMenu() throws Exception {
        startGame();
        parkAlien();
        app.advance(2000);
        app.back();
        assertEquals("Back to the main menu?", shadowOf(dialog()).getTitle().toString());
        app.advance(5000);

        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.advance(1000);
        // Only 3 s of play count (2 before the dialog, 1 after No), so 08:00 becomes 07:57; the 5
        // s with the dialog open do not.
        assertEquals("07:57", AppState.timeText);

        app.back();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        app.top(MainMenuActivity.class);
    }

    @Test
    public void leavingTheAppPausesTheGameUntilContinue() throws Exception {
        startGame();
        parkAlien();
        app.advance(2000);
        app.leaveAndReturn(60_000);
        assertEquals("Game paused", shadowOf(dialog()).getTitle().toString());

        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.advance(1000);
        assertEquals("07:57", AppState.timeText);
    }

    @Test
    public void twoDialogsLeftOpenResumeOneGameLoop() throws Exception {
        startGame();
        parkAlien();
        app.leaveAndReturn(1000);
        AlertDialog firstPause = dialog();
        app.leaveAndReturn(1000);
        // Both pause dialogs are confirmed, yet one 300 ms advance still moves the player a single
        // cell, 3 to 4, so only one game loop runs.
        firstPause.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        play.clickStopGo(null);
        app.advance(300);
        assertEquals(4, (int) AppState.playerX);

        app.back();
        AlertDialog backToMenu = dialog();
        app.leaveAndReturn(1000);
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Closing a pause dialog and then the back dialog's No also leaves a single loop: 300 ms
        // move the player from 4 to 5.
        backToMenu.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.advance(300);
        assertEquals(5, (int) AppState.playerX);
    }

    @Test
    public void playAgainRestartsTheMapAndBackToMenuLeadsToTheNextMap() throws Exception {
        startGame();
        // From (4, 2) facing 3 the alien steps beside the player and the game ends within a
        // second.
        alienAt(4, 2, 3);
        app.advance(1000);
        MediaPlayer firstFuelSound = play.fuelSound;
        app.top(GameOverActivity.class).clickPlayAgain(null);
        app.settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstFuelSound).getState());

        // The same PlayActivity instance is reused, with the result reset and the player back at x
        // 2 on a fresh clock.
        assertEquals(play, app.top());
        assertEquals(0, (int) AppState.gameResult);
        assertEquals(2, (int) AppState.playerX);
        app.advance(1000);
        assertEquals("07:59", AppState.timeText);
        app.leaveAndReturn(1000);
        assertEquals("Game paused", shadowOf(dialog()).getTitle().toString());

        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        alienAt(4, 2, 3);
        app.advance(1000);
        // The alien wins again; back from the game-over screen reaches the menu, where one click
        // selects map 2, whose exit is at (22, 37) as in the first test.
        app.back();
        app.top(MainMenuActivity.class).clickChangeMap(null);
        app.top(MainMenuActivity.class).clickPlay(null);
        app.settle();
        assertTrue(drawnOn(drawing(app.top(PlayActivity.class)), "icon_exit", 22, 37, true));
    }

    @Test
    public void alienTurnsTowardThePlayerItSeesAndRoundWhenBoxedIn() throws Exception {
        startGame();
        alienAt(20, 2, 0);
        alienStep();
        // The player at (2, 2) is on the same row, so the alien facing 0 turns to 3, toward
        // smaller x, spends the step turning without moving, and screams.
        assertEquals(3, (int) AppState.enemyDirection);
        assertEquals(20, (int) AppState.enemyX);
        assertTrue(play.alienScreamSound.isPlaying());

        alienAt(19, 2, 3);
        alienStep();
        assertEquals(18, (int) AppState.enemyX);
        assertEquals(3, (int) AppState.enemyDirection);

        alienAt(14, 6, 0);
        alienStep();
        // Boxed in at (14, 6), it turns to direction 2 and stays on row 6.
        assertEquals(2, (int) AppState.enemyDirection);
        assertEquals(6, (int) AppState.enemyY);
    }

    @Test
    public void playerSteppingNextToTheAlienIsCaught() throws Exception {
        startGame();
        alienAt(4, 2, 0);
        // With enemyTicks 0 the catch comes from the player's own immediate step from (2, 2) to
        // (3, 2), next to the alien at (4, 2).
        AppState.enemyTicks = 0;
        play.clickStopGo(null);
        app.settle();
        assertEquals("The alien caught you.", gameOverText(app));
    }

    @Test
    public void exitWinsOnlyFacingItsWayWhileMovingWithAllFuel() throws Exception {
        startGame();
        parkAlien();
        AppState.playerX = 32;
        AppState.playerY = 32;
        AppState.direction = 3;
        AppState.fuelCollected = AppState.fuelCount - 1;
        // Fuel one short: starting and turning down do not win.
        play.clickStopGo(null);
        play.clickDown(null);
        AppState.fuelCollected = AppState.fuelCount;
        // All the fuel but now stopped: turning down alone does not win.
        play.clickStopGo(null);
        play.clickDown(null);
        assertEquals(0, (int) AppState.gameResult);

        // Starting again, facing down with all the fuel, wins with result 1.
        play.clickStopGo(null);
        assertEquals(1, (int) AppState.gameResult);
    }
}
