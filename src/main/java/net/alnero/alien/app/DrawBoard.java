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

    private Context context = null;
    private Paint paint = new Paint();

    public static Bitmap ripleyBitmap = null;
    public static Bitmap brickBitmap = null;
    public static Bitmap fuelBitmap = null;
    public static Bitmap fuelScreenBitmap = null;
    public static Bitmap soundOffBitmap = null;
    public static Bitmap alienWarningBitmap = null;
    public static Bitmap exitBitmap = null;
    public static Bitmap exitDoorBitmap = null;

    public static ArrayList<Bitmap> ripleyFrames = new ArrayList<Bitmap>();
    public static ArrayList<Bitmap> alienFrames = new ArrayList<Bitmap>();

    public static Matrix frameMatrix = new Matrix();
    public static Matrix exitMatrix = new Matrix();
    public static Matrix exitDoorMatrix = new Matrix();

    private Integer loopIndex;

    public DrawBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ArrayList<Bitmap> loadFrames(String fileName, int frameCount) {

        ArrayList<Bitmap> loadedFrames = new ArrayList<Bitmap>();

        loadedFrames.clear();

        for (int i = 0; i < frameCount; i++) {

            String rn = fileName + "_" + i;

            int drawableResourceId = context.getResources().getIdentifier(rn, "drawable", context.getPackageName());

            BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(drawableResourceId);

            Bitmap bitmap = drawable.getBitmap();

            loadedFrames.add(Bitmap.createScaledBitmap(bitmap, AppState.exitSize, AppState.exitSize, true));

        }

        return (loadedFrames);

    }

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
        brickBitmap = Bitmap.createScaledBitmap(brickBitmap, AppState.tileSize, AppState.tileSize, true);

        fuelBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_fuel);
        fuelBitmap = Bitmap.createScaledBitmap(fuelBitmap, AppState.tileSize, AppState.tileSize, true);

        ripleyBitmap = BitmapFactory.decodeResource(res, R.drawable.ripley_view);
        ripleyBitmap = Bitmap.createScaledBitmap(ripleyBitmap, AppState.ripleySize, AppState.ripleySize, true);

        soundOffBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_sound_off);
        soundOffBitmap = Bitmap.createScaledBitmap(soundOffBitmap, AppState.iconSize, AppState.iconSize, true);

        alienWarningBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_alien_warning);
        alienWarningBitmap = Bitmap.createScaledBitmap(alienWarningBitmap, AppState.iconSize, AppState.iconSize, true);

        fuelScreenBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_fuel_screen);
        fuelScreenBitmap = Bitmap.createScaledBitmap(fuelScreenBitmap, AppState.iconSize, AppState.iconSize, true);

        exitBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_exit);
        exitBitmap = Bitmap.createScaledBitmap(exitBitmap, AppState.exitSize, AppState.exitSize, true);

        exitDoorBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_exit_door);
        exitDoorBitmap = Bitmap.createScaledBitmap(exitDoorBitmap, AppState.exitSize, AppState.tileSize, true);

        exitMatrix.reset();
        exitDoorMatrix.reset();

        exitMatrix.postTranslate(-exitBitmap.getWidth()/2, -exitBitmap.getHeight()/2);
        exitDoorMatrix.postTranslate(-exitDoorBitmap.getWidth()/2, -exitDoorBitmap.getHeight()/2);

        switch (AppState.exitRotation) {
            case 0:
                exitMatrix.postRotate(0);
                exitDoorMatrix.postRotate(0);
                AppState.doorCellX = AppState.exitCellX;
                AppState.doorCellY = AppState.exitCellY - 2;
                break;
            case 1:
                exitMatrix.postRotate(90);
                exitDoorMatrix.postRotate(90);
                AppState.doorCellX = AppState.exitCellX + 2;
                AppState.doorCellY = AppState.exitCellY;
                break;
            case 2:
                exitMatrix.postRotate(180);
                exitDoorMatrix.postRotate(180);
                AppState.doorCellX = AppState.exitCellX;
                AppState.doorCellY = AppState.exitCellY + 2;
                break;
            case 3:
                exitMatrix.postRotate(270);
                exitDoorMatrix.postRotate(270);
                AppState.doorCellX = AppState.exitCellX - 2;
                AppState.doorCellY = AppState.exitCellY;
                break;
        }

        exitMatrix.postTranslate(AppState.exitCellX * AppState.tileSize + AppState.tileSize / 2, AppState.exitCellY * AppState.tileSize + AppState.tileSize / 2);
        exitDoorMatrix.postTranslate(AppState.doorCellX * AppState.tileSize + AppState.tileSize / 2, AppState.doorCellY * AppState.tileSize + AppState.tileSize / 2);

        ripleyFrames = loadFrames("icon_ripley", AppState.ripleyFrameCount);
        alienFrames = loadFrames("icon_alien", AppState.alienFrameCount);

        postInvalidate();

    }

    public void redraw() {

        postInvalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        switch (AppState.screenState) {

        case 0:
            // Draw background
            canvas.drawPaint(paint);
            canvas.drawColor(0xff222222);

            // Draw bricks
            for (loopIndex = 1; loopIndex <= AppState.brickCount; loopIndex++)
                canvas.drawBitmap(brickBitmap, AppState.brickCellX[loopIndex] * AppState.tileSize, AppState.brickCellY[loopIndex] * AppState.tileSize, paint);

            // Draw fuel
            for (loopIndex = 1; loopIndex <= AppState.fuelCount; loopIndex++)
                if (AppState.fuelCollected[loopIndex])
                    canvas.drawBitmap(fuelBitmap, AppState.fuelCellX[loopIndex] * AppState.tileSize, AppState.fuelCellY[loopIndex] * AppState.tileSize, paint);

            // Draw exit
            canvas.drawBitmap(exitBitmap, exitMatrix, paint);
            canvas.drawBitmap(exitDoorBitmap, exitDoorMatrix, paint);

            // Draw alien animation
            AppState.alienPixelX = AppState.alienCellX * AppState.tileSize + AppState.tileSize / 2;
            AppState.alienPixelY = AppState.alienCellY * AppState.tileSize + AppState.tileSize / 2;

            // Advance to next frame
            if (AppState.alienAdvance) {
                AppState.alienAdvance = false;
                AppState.alienFrame = AppState.alienFrame + 1;
                if (AppState.alienFrame > AppState.alienFrameCount - 1) AppState.alienFrame = 1;
            }
            frameMatrix.reset();
            frameMatrix.postTranslate(-alienFrames.get(AppState.alienFrame).getWidth()/2, -alienFrames.get(AppState.alienFrame).getHeight()/2);

            switch(AppState.alienRotation)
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

            AppState.ripleyPixelX = AppState.ripleyCellX * AppState.tileSize + AppState.tileSize / 2;
            AppState.ripleyPixelY = AppState.ripleyCellY * AppState.tileSize + AppState.tileSize / 2;

            // Draw ripley view image
            if (!AppState.ripleyHidden) {
                AppState.ripleyViewX = AppState.ripleyPixelX - AppState.ripleySize/2;
                AppState.ripleyViewY = AppState.ripleyPixelY - AppState.ripleySize/2;
                frameMatrix.reset();
                frameMatrix.postTranslate(-ripleyBitmap.getWidth()/2, -ripleyBitmap.getHeight()/2);

                switch(AppState.ripleyRotation)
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
            if ((AppState.lockX == 9) || (AppState.lockY == 9) || (AppState.lockZ == 9)) {
                AppState.ripleyFrame = 0;
            } else {
                if (AppState.ripleyAdvance) {
                    AppState.ripleyAdvance = false;
                    AppState.ripleyFrame = AppState.ripleyFrame + 1;
                    if (AppState.ripleyFrame > AppState.ripleyFrameCount - 1) AppState.ripleyFrame = 1;
                } else if (!AppState.ripleyHold) {
                    AppState.ripleyFrame = 0;
                }
            }
            frameMatrix.reset();
            frameMatrix.postTranslate(-ripleyFrames.get(AppState.ripleyFrame).getWidth()/2, -ripleyFrames.get(AppState.ripleyFrame).getHeight()/2);

            switch(AppState.ripleyRotation)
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
            paint.setColor(AppState.timerColor);
            paint.setFakeBoldText(true);
            paint.setTextSize(AppState.timerSize);
            canvas.drawText(AppState.timerText, AppState.screenWidth-AppState.margin-paint.measureText(AppState.timerText)-10, AppState.screenHeight-(AppState.iconSize-16)/2-AppState.tileSize/2, paint);

            // Draw sound off icon
            if (!AppState.soundOn) {
                canvas.drawBitmap(soundOffBitmap, AppState.screenWidth-AppState.margin-AppState.iconSize-AppState.tileSize+AppState.tileSize/2, AppState.tileSize/2, paint); // Sound off icon
            }

            // Draw game statistics
            canvas.drawBitmap(fuelScreenBitmap, AppState.tileSize/2, AppState.screenHeight - AppState.iconSize - AppState.tileSize/2, paint);
            paint.setColor(AppState.fuelTextColor);
            paint.setFakeBoldText(true);
            paint.setTextSize(24);
            canvas.drawText(AppState.fuelPicked + " / " + AppState.fuelCount, AppState.iconSize+AppState.tileSize/2+10, AppState.screenHeight-(AppState.iconSize-16)/2-AppState.tileSize/2, paint);

            // Draw alien warning icon
            if (AppState.alienWarning) {
                canvas.drawBitmap(alienWarningBitmap, AppState.tileSize/2, AppState.tileSize/2, paint);
            }

            // Draw low fuel level text
            if (AppState.fuelLevel <= AppState.lowFuelThreshold) {
                paint.setTextSize(24);
                paint.setColor(AppState.lowFuelColor);
                paint.setFakeBoldText(true);
                canvas.drawText(String.format("%.1f", AppState.fuelLevel), AppState.tileSize/2+AppState.iconSize+10, AppState.tileSize/2+AppState.iconSize-(AppState.iconSize-16)/2, paint);
            }

            break;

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
