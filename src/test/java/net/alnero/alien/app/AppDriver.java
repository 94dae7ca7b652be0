package net.alnero.alien.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app as Android would under Robolectric: starts the launcher activity, then follows
 * every activity started or finished, keeping the back stack and its lifecycle calls.
 */
public class AppDriver {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    // AppState as the class starts it, taken before the first launch in this sandbox
    private static Map<Field, Object> initialState;

    /** AppState as new (it outlives a test), sounds known to the media player shadow, app started */
    public static AppDriver launch() throws Exception {
        if (initialState == null) {
            initialState = new HashMap<>();
            for (Field field : AppState.class.getFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) initialState.put(field, field.get(null));
        }
        for (Map.Entry<Field, Object> entry : initialState.entrySet()) entry.getKey().set(null, entry.getValue());
        // An hour long, so that no sound ends (and is queued again) while a test runs
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // AsyncTask's background work runs at once; its result is handed on when the app settles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        AppDriver driver = new AppDriver();
        driver.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        driver.settle();
        return driver;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ALIEN", Context.MODE_PRIVATE);
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void noNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The activity on top, or null when the app has closed */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        if (!type.isInstance(top())) throw new AssertionError("on top: " + top());
        return (T) top();
    }

    /** Runs what is due on the main thread, then follows started and finished activities */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            if (top == null) return;
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) start(next);
            else if (top.isFinishing()) finishTop();
            else return;
        }
    }

    /** Lets game time pass on the main thread's clock, then settles */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Leaves the app (home key) and comes back to it */
    public void leaveAndReturn(long awayMillis) {
        stack.peek().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(awayMillis));
        stack.peek().restart().resume();
        settle();
    }

    /** Android builds the activity on top anew, as after a configuration change */
    public void recreate() {
        stack.peek().recreate();
        settle();
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) stack.peek().pause();
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().visible();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                while (!stack.isEmpty()) stack.pop().stop().destroy();
            else if (!stack.isEmpty()) stack.peek().stop();
            stack.push(controller);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void finishTop() {
        ActivityController<? extends Activity> finished = stack.pop().pause();
        if (!stack.isEmpty()) stack.peek().restart().resume();
        finished.stop().destroy();
    }
}
