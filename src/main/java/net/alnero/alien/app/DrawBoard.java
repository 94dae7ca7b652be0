/*
 * Renders the game board from shared AppState fields onto an ImageView. init decodes and scales
 * the bitmaps, places the exit and its door from exitDirection, and loads the numbered animation
 * frames, all once per needsInit flag. onDraw is scheduled by init or redraw through
 * postInvalidate and paints bricks, fuel, the exit, the enemy and player sprites, and the HUD
 * text. Bitmaps, frame lists and matrices are static, so they are shared by every instance, and
 * init has to run before a draw with gameResult 0, because the frame lists are empty until then.
 * onDraw also writes derived pixel positions and frame indices back into AppState.
 */
package net.alnero.alien.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class DrawBoard extends ImageView {

    /**
     * Kept from the constructor so loadFrames can resolve drawables by name through this package's
     * resources.
     */
    private Context context = null;
    private Paint paint = new Paint();

    /**
     * Null until init decodes and scales them; onDraw draws them without null checks.
     */
    public static Bitmap ripleyBitmap = null;
    public static Bitmap brickBitmap = null;
    public static Bitmap fuelBitmap = null;
    public static Bitmap fuelScreenBitmap = null;
    public static Bitmap soundOffBitmap = null;
    public static Bitmap alienWarningBitmap = null;
    public static Bitmap exitBitmap = null;
    public static Bitmap exitDoorBitmap = null;

    /**
     * Replaced by loadFrames during init. onDraw uses index 0 as the resting pose and cycles
     * walking frames through indices 1 to count-1.
     */
    public static ArrayList<Bitmap> ripleyFrames = new ArrayList<Bitmap>();
    public static ArrayList<Bitmap> alienFrames = new ArrayList<Bitmap>();

    /**
     * frameMatrix is rebuilt for each sprite on every draw, while exitMatrix and exitDoorMatrix
     * are computed once in init and reused by every frame.
     */
    public static Matrix frameMatrix = new Matrix();
    public static Matrix exitMatrix = new Matrix();
    public static Matrix exitDoorMatrix = new Matrix();

    /**
     * Shared loop counter for the brick and fuel loops in onDraw; it is a boxed Integer, so each
     * increment allocates or reuses a cached value.
     */
    private Integer loopIndex;

    public DrawBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Looks up drawables named fileName_0 to fileName_(frameCount-1); for "icon_alien" and 3 that
     * is icon_alien_0, icon_alien_1 and icon_alien_2. A missing name makes getIdentifier return 0
     * and getDrawable throw Resources.NotFoundException, and a drawable that is not a
     * BitmapDrawable fails the cast.
     */
    public ArrayList<Bitmap> loadFrames(String fileName, int frameCount) {

        ArrayList<Bitmap> loadedFrames = new ArrayList<Bitmap>();

        loadedFrames.clear();

        for (int i = 0; i < frameCount; i++) {

            String rn = fileName + "_" + i;

            int drawableResourceId = context.getResources().getIdentifier(rn, "drawable", context.getPackageName());

            BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(drawableResourceId);

            Bitmap bitmap = drawable.getBitmap();

            // Frames are scaled to exitSize squares rather than cellSize, and onDraw centres them
            // on the cell, so a sprite may extend past its cell.
            loadedFrames.add(Bitmap.createScaledBitmap(bitmap, AppState.exitSize, AppState.exitSize, true));

        }

        return (loadedFrames);

    }

    /**
     * The flag is cleared before any decoding, so a second call returns at once even if this one
     * throws partway.
     */
    public void init() {

        if (!AppState.needsInit)
            return;

        AppState.needsInit = false;

        Resources res = getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inSampleSize = 8;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        brickBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_brick);
        // Brick and fuel are scaled to exactly one cell, because onDraw places them at cell
        // coordinates times cellSize with no matrix.
        brickBitmap = Bitmap.createScaledBitmap(brickBitmap, AppState.cellSize, AppState.cellSize, true);

        fuelBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_fuel);
        fuelBitmap = Bitmap.createScaledBitmap(fuelBitmap, AppState.cellSize, AppState.cellSize, true);

        ripleyBitmap = BitmapFactory.decodeResource(res, R.drawable.ripley_view);
        // Scaled to a boardSpan square that onDraw centres on the player.
        ripleyBitmap = Bitmap.createScaledBitmap(ripleyBitmap, AppState.boardSpan, AppState.boardSpan, true);

        soundOffBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_sound_off);
        soundOffBitmap = Bitmap.createScaledBitmap(soundOffBitmap, AppState.iconSize, AppState.iconSize, true);

        alienWarningBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_alien_warning);
        alienWarningBitmap = Bitmap.createScaledBitmap(alienWarningBitmap, AppState.iconSize, AppState.iconSize, true);

        fuelScreenBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_fuel_screen);
        fuelScreenBitmap = Bitmap.createScaledBitmap(fuelScreenBitmap, AppState.iconSize, AppState.iconSize, true);

        exitBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_exit);
        exitBitmap = Bitmap.createScaledBitmap(exitBitmap, AppState.exitSize, AppState.exitSize, true);

        exitDoorBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_exit_door);
        // The door is exitSize wide but only one cell tall.
        exitDoorBitmap = Bitmap.createScaledBitmap(exitDoorBitmap, AppState.exitSize, AppState.cellSize, true);

        // Resetting first keeps transforms from stacking when init runs again after needsInit is
        // set back to true.
        exitMatrix.reset();
        exitDoorMatrix.reset();

        // Moving the bitmap centre to the origin makes the later rotation turn it about its own
        // centre instead of its top-left corner.
        exitMatrix.postTranslate(-exitBitmap.getWidth()/2, -exitBitmap.getHeight()/2);
        exitDoorMatrix.postTranslate(-exitDoorBitmap.getWidth()/2, -exitDoorBitmap.getHeight()/2);

        // Directions 0 to 3 rotate by 0, 90, 180 and 270 degrees and put the door two cells above,
        // right of, below or left of the exit. Any other value leaves both matrices unrotated and
        // keeps the previous door cell.
        switch (AppState.exitDirection) {
            case 0:
                exitMatrix.postRotate(0);
                exitDoorMatrix.postRotate(0);
                AppState.doorCellX = AppState.exitX;
                AppState.doorCellY = AppState.exitY - 2;
                break;
            case 1:
                exitMatrix.postRotate(90);
                exitDoorMatrix.postRotate(90);
                AppState.doorCellX = AppState.exitX + 2;
                AppState.doorCellY = AppState.exitY;
                break;
            case 2:
                exitMatrix.postRotate(180);
                exitDoorMatrix.postRotate(180);
                AppState.doorCellX = AppState.exitX;
                AppState.doorCellY = AppState.exitY + 2;
                break;
            case 3:
                exitMatrix.postRotate(270);
                exitDoorMatrix.postRotate(270);
                AppState.doorCellX = AppState.exitX - 2;
                AppState.doorCellY = AppState.exitY;
                break;
        }

        // Moves the centred bitmap onto the middle of its grid cell; with exitX 3 and cellSize 40,
        // x = 3*40 + 40/2 = 140.
        exitMatrix.postTranslate(AppState.exitX * AppState.cellSize + AppState.cellSize / 2, AppState.exitY * AppState.cellSize + AppState.cellSize / 2);
        exitDoorMatrix.postTranslate(AppState.doorCellX * AppState.cellSize + AppState.cellSize / 2, AppState.doorCellY * AppState.cellSize + AppState.cellSize / 2);

        // Loaded last because loadFrames scales to AppState.exitSize, and the counts decide which
        // indices onDraw may use.
        ripleyFrames = loadFrames("icon_ripley", AppState.ripleyFrameCount);
        alienFrames = loadFrames("icon_alien", AppState.alienFrameCount);

        // postInvalidate works from any thread and only queues onDraw.
        postInvalidate();

    }

    /**
     * Queues a repaint; safe to call from a non-UI thread, for example a game loop.
     */
    public void redraw() {

        postInvalidate();

    }

    /**
     * Only gameResult 0 draws the board and HUD. Results 1 to 3 paint black, and any other value
     * leaves the canvas untouched.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        switch (AppState.gameResult) {

        case 0:
            // Draw background
            canvas.drawPaint(paint);
            // The brick and fuel loops below read their arrays from index 1 up to and including
            // the count, so index 0 is never drawn and each array needs count+1 slots. Fuel whose
            // active flag is cleared is skipped.
            canvas.drawColor(0xff222222);

            // Draw bricks
            for (loopIndex = 1; loopIndex <= AppState.bombCount; loopIndex++)
                canvas.drawBitmap(brickBitmap, AppState.bombX[loopIndex] * AppState.cellSize, AppState.bombY[loopIndex] * AppState.cellSize, paint);

            // Draw fuel
            for (loopIndex = 1; loopIndex <= AppState.fuelCount; loopIndex++)
                if (AppState.fuelActive[loopIndex])
                    canvas.drawBitmap(fuelBitmap, AppState.fuelX[loopIndex] * AppState.cellSize, AppState.fuelY[loopIndex] * AppState.cellSize, paint);

            // Draw exit
            canvas.drawBitmap(exitBitmap, exitMatrix, paint);
            // The door is drawn after the exit, so it appears on top where they overlap.
            canvas.drawBitmap(exitDoorBitmap, exitDoorMatrix, paint);

            // Draw alien animation
            AppState.alienPixelX = AppState.enemyX * AppState.cellSize + AppState.cellSize / 2;
            // The enemy's cell centre is stored in AppState, not only used locally.
            AppState.alienPixelY = AppState.enemyY * AppState.cellSize + AppState.cellSize / 2;

            // Advance to next frame
            if (AppState.enemyMoved) {
                // Clearing the flag here makes one move advance exactly one frame. With
                // alienFrameCount 4 the frames run 1, 2, 3, 1, so frame 0 appears only before the
                // first move.
                AppState.enemyMoved = false;
                AppState.alienFrame = AppState.alienFrame + 1;
                if (AppState.alienFrame > AppState.alienFrameCount - 1) AppState.alienFrame = 1;
            }
            frameMatrix.reset();
            // The frame is centred, then rotated by enemyDirection, then moved to the enemy's
            // pixel centre.
            frameMatrix.postTranslate(-alienFrames.get(AppState.alienFrame).getWidth()/2, -alienFrames.get(AppState.alienFrame).getHeight()/2);

            // Values other than 0 to 3 leave the sprite unrotated.
            switch(AppState.enemyDirection)
            {
                case 0:
                    frameMatrix.postRotate(0);
                    break;
                case 1:
                    frameMatrix.postRotate(90);
                    break;
                case 2:
                    frameMatrix.postRotate(180);
                    break;
                case 3:
                    frameMatrix.postRotate(270);
                    break;
            }

            frameMatrix.postTranslate(AppState.alienPixelX, AppState.alienPixelY);

            canvas.drawBitmap(alienFrames.get(AppState.alienFrame), frameMatrix, paint); // Alien frame

            // Computed outside the cheatOn branch because the player sprite below needs it either
            // way.
            AppState.ripleyPixelX = AppState.playerX * AppState.cellSize + AppState.cellSize / 2;
            AppState.ripleyPixelY = AppState.playerY * AppState.cellSize + AppState.cellSize / 2;

            // Draw ripley view image
            if (!AppState.cheatOn) {
                // Top-left corner of the boardSpan square centred on the player, stored for other
                // code; the drawing itself uses the matrix.
                AppState.ripleyViewX = AppState.ripleyPixelX - AppState.boardSpan/2;
                AppState.ripleyViewY = AppState.ripleyPixelY - AppState.boardSpan/2;
                // Drawn only while cheatOn is false and after the enemy, so this bitmap covers the
                // board and enemy but stays under the player sprite and HUD. It is drawn with a
                // null paint.
                frameMatrix.reset();
                frameMatrix.postTranslate(-ripleyBitmap.getWidth()/2, -ripleyBitmap.getHeight()/2);

                switch(AppState.direction)
                {
                    case 0:
                        frameMatrix.postRotate(0);
                        break;
                    case 1:
                        frameMatrix.postRotate(90);
                        break;
                    case 2:
                        frameMatrix.postRotate(180);
                        break;
                    case 3:
                        frameMatrix.postRotate(270);
                        break;
                }

                frameMatrix.postTranslate(AppState.ripleyPixelX, AppState.ripleyPixelY);
                canvas.drawBitmap(ripleyBitmap, frameMatrix, null);
            }

            // Advance to next frame
            if ((AppState.sideA == 9) || (AppState.sideB == 9) || (AppState.sideC == 9)) {
                // While sideA, sideB or sideC equals 9, the player sprite is held on frame 0
                // whatever the movement flags say.
                AppState.ripleyFrame = 0;
            } else {
                // A pending move advances through 1 to count-1. With no move, the frame drops to 0
                // only if isMoving is also false, so a move in progress keeps its current frame.
                if (AppState.playerMoved) {
                    AppState.playerMoved = false;
                    AppState.ripleyFrame = AppState.ripleyFrame + 1;
                    if (AppState.ripleyFrame > AppState.ripleyFrameCount - 1) AppState.ripleyFrame = 1;
                } else if (!AppState.isMoving) {
                    AppState.ripleyFrame = 0;
                }
            }
            frameMatrix.reset();
            // The player frame uses the same centre, rotate, place steps as the enemy, with
            // AppState.direction.
            frameMatrix.postTranslate(-ripleyFrames.get(AppState.ripleyFrame).getWidth()/2, -ripleyFrames.get(AppState.ripleyFrame).getHeight()/2);

            switch(AppState.direction)
            {
                case 0:
                    frameMatrix.postRotate(0);
                    break;
                case 1:
                    frameMatrix.postRotate(90);
                    break;
                case 2:
                    frameMatrix.postRotate(180);
                    break;
                case 3:
                    frameMatrix.postRotate(270);
                    break;
            }

            frameMatrix.postTranslate(AppState.ripleyPixelX, AppState.ripleyPixelY);

            canvas.drawBitmap(ripleyFrames.get(AppState.ripleyFrame), frameMatrix, paint); // Ripley frame



            // Draw timer
            paint.setColor(AppState.defaultColor);
            // The text is right-aligned against the panel: x = screenWidth - panelWidth -
            // textWidth - 10. For 1280, 200 and a 60 px text that gives 1010.
            paint.setFakeBoldText(true);
            paint.setTextSize(AppState.timerSize);
            // The baseline formula matches the fuel counter's, so both bottom texts sit on one
            // line.
            canvas.drawText(AppState.timeText, AppState.screenWidth-AppState.panelWidth-paint.measureText(AppState.timeText)-10, AppState.screenHeight-(AppState.iconSize-16)/2-AppState.cellSize/2, paint);

            // Draw sound off icon
            if (!AppState.soundOn) {
                // Net horizontal offset is -iconSize - cellSize + cellSize/2, which puts the icon
                // about half a cell left of the panel and half a cell from the top.
                canvas.drawBitmap(soundOffBitmap, AppState.screenWidth-AppState.panelWidth-AppState.iconSize-AppState.cellSize+AppState.cellSize/2, AppState.cellSize/2, paint); // Sound off icon
            }

            // Draw game statistics
            canvas.drawBitmap(fuelScreenBitmap, AppState.cellSize/2, AppState.screenHeight - AppState.iconSize - AppState.cellSize/2, paint);
            // Paint settings persist between draws, so each text block sets colour, bold and size
            // before drawing. The counter reads collected / total, for example "2 / 5".
            paint.setColor(AppState.highlightColor);
            paint.setFakeBoldText(true);
            paint.setTextSize(24);
            canvas.drawText(AppState.fuelCollected + " / " + AppState.fuelCount, AppState.iconSize+AppState.cellSize/2+10, AppState.screenHeight-(AppState.iconSize-16)/2-AppState.cellSize/2, paint);

            // Draw alien warning icon
            if (AppState.enemyAlert) {
                // Drawn in the top-left corner, half a cell in from both edges.
                canvas.drawBitmap(alienWarningBitmap, AppState.cellSize/2, AppState.cellSize/2, paint);
            }

            // Draw distance to the alien while in alert range
            if (AppState.distance <= AppState.alertDistance) {
                // Shown whenever distance is within alertDistance, independent of enemyAlert.
                // String.format uses the default locale, so the decimal separator may be a comma.
                paint.setTextSize(24);
                paint.setColor(AppState.warnColor);
                paint.setFakeBoldText(true);
                canvas.drawText(String.format("%.1f", AppState.distance), AppState.cellSize/2+AppState.iconSize+10, AppState.cellSize/2+AppState.iconSize-(AppState.iconSize-16)/2, paint);
            }

            break;

        // Cases 1 to 3 all just clear to black.
        case 1:
            // Game over screen
            canvas.drawColor(0xFF000000);
            break;

        case 2:
            // Game over screen
            canvas.drawColor(0xFF000000);
            break;

        case 3:
            // Game over screen
            canvas.drawColor(0xFF000000);
            break;

        }

    }

}
