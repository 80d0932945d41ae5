/*
 * The phone around the app on the JVM host (Robolectric): what Android's system does for an app
 * and Robolectric leaves to its caller. It starts the launcher activity named in the manifest and
 * then, as the system would, creates and resumes each activity the app starts (pausing and
 * stopping the one below it, handing back results, destroying finished ones), creates the services
 * the app starts, keeps the running-task list current (ActivityManager.getRunningTasks) and lets
 * the main looper run in step with real time while the app's background threads work, drawing the
 * top window each frame, until the app rests. Its media decoder knows the files on the phone (WAV
 * durations read with javax.sound). The user can go home and come back. It holds no logic of the
 * app.
 */
package com.selsaria.viewerplus.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.androidlogger.XRLog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class PhoneHost {

    /** Called for each screen the app shows: when it is left for another one and when it rests. */
    public interface ScreenListener {
        void onScreen(Activity activity);
    }

    private static final long STEP_MS = 50;
    /** The app rests when nothing on the top screen changed for this long. */
    private static final long QUIET_MS = 3000;

    private static class Record {
        ActivityController<? extends Activity> controller;
        Record caller;
        int requestCode = -1;
        boolean paused;
        boolean stopped;

        void pause() {
            if (!paused) {
                controller.pause();
                paused = true;
            }
        }

        void stop() {
            pause();
            if (!stopped) {
                controller.stop();
                stopped = true;
            }
        }

        void resume() {
            if (stopped) {
                // restart() runs onStart as well
                controller.restart();
                stopped = false;
            }
            controller.resume();
            paused = false;
        }
    }

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final List<Record> mStack = new ArrayList<>();
    private final List<Activity> mScreens = new ArrayList<>();
    private ScreenListener mListener;
    private int mServiceStartId;
    private Bitmap mFrame;

    public PhoneHost() {
        // every phone has its own ANDROID_ID
        Settings.Secure.putString(mApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a1c2b7d4e5a60");
        // the phone is on a Wi-Fi network (named as a phone names it)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ShadowConnectivityManager connectivity = shadowOf(mApplication.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        // -Dhost.applog=true: the app's own log lines (XRLog logs only in debuggable builds) on stdout
        if (Boolean.getBoolean("host.applog")) {
            ShadowLog.stream = System.out;
            ReflectionHelpers.setStaticField(XRLog.class, "mIsDebugMode", true);
        }
        // the phone's decoder plays the files on it; a missing file fails
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(new File((String) ReflectionHelpers.getField(source, "dataSource"))));
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(File file) {
        if (!file.isFile()) {
            return null;
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            info.duration = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException | IOException e) {
            // a format the JVM does not read: the player's default duration
        }
        return info;
    }

    public void setScreenListener(ScreenListener listener) {
        mListener = listener;
    }

    /** Starts the app as the launcher does and runs it until it rests (at most maxMillis). */
    public Activity launch(long maxMillis) {
        Intent launcher = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        startActivity(launcher, null, -1);
        return runUntilRest(maxMillis);
    }

    /** The user goes to the phone's home screen: the app's top screen is paused and stopped. */
    public void pressHome() {
        mStack.get(mStack.size() - 1).stop();
    }

    /** The user comes back to the app (from the recent apps): its top screen starts and resumes again. */
    public Activity returnToApp(long maxMillis) {
        mStack.get(mStack.size() - 1).resume();
        return runUntilRest(maxMillis);
    }

    /**
     * Lets the app run: the main looper in step with real time, its background threads on their
     * own, each activity and service it starts. Returns the top activity once the top screen has
     * stayed the same for QUIET_MS, or when maxMillis have passed.
     */
    public Activity runUntilRest(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        String lastScreen = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            drawFrame();
            boolean changed = startNextService() | startNextActivity() | finishActivities();
            String screen = top() == null ? "" : top().getClass().getName() + "\n" + screenTexts(top());
            if (changed || !screen.equals(lastScreen)) {
                lastScreen = screen;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= QUIET_MS) {
                break;
            }
            sleep(STEP_MS);
        }
        if (System.currentTimeMillis() >= end) {
            System.out.println("[host] the app did not rest within " + maxMillis / 1000 + " s; its threads:");
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String trace = Arrays.toString(thread.getValue());
                if (trace.contains("com.selsaria.viewerplus") && !trace.contains("PhoneHost")) {
                    System.out.println("  " + thread.getKey().getName() + ": " + trace);
                }
            }
        }
        if (top() != null) {
            screenReached(top());
        }
        return top();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /** Every screen reported so far, in order. */
    public List<Activity> getScreens() {
        return Collections.unmodifiableList(mScreens);
    }

    private boolean startNextActivity() {
        // Robolectric keeps each start in two lists; it is taken from the one with the request code only
        ShadowActivity.IntentForResult next = shadowOf(mApplication).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        Intent intent = next.intent;
        ComponentName component = intent.resolveActivity(mApplication.getPackageManager());
        if (component == null || !component.getPackageName().equals(mApplication.getPackageName())) {
            // another app's screen (browser, store, mail): the phone would leave the app
            System.out.println("[host] intent for another app: " + intent);
            return true;
        }
        Record caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        startActivity(intent.setComponent(component), caller, next.requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Record caller, int requestCode) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("activity not found: " + intent.getComponent(), e);
        }
        if (caller != null) {
            screenReached(caller.controller.get());
            caller.pause();
        }
        Record record = new Record();
        record.caller = caller;
        record.requestCode = requestCode;
        record.controller = Robolectric.buildActivity(activityClass, intent);
        mStack.add(record);
        record.controller.create().start().postCreate(null);
        setRunningTask(record.controller.get());
        record.controller.resume().visible();
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.stop();
        }
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Record record = mStack.get(i);
            Activity activity = record.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            if (wasTop) {
                screenReached(activity);
            }
            record.pause();
            Record below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (record.requestCode >= 0 && record.caller != null && mStack.contains(record.caller)) {
                ShadowActivity shadowActivity = shadowOf(activity);
                shadowOf(record.caller.controller.get()).callOnActivityResult(record.requestCode,
                        shadowActivity.getResultCode(), shadowActivity.getResultIntent());
            }
            if (wasTop && below != null) {
                setRunningTask(below.controller.get());
                below.resume();
            }
            record.stop();
            record.controller.destroy();
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private boolean startNextService() {
        Intent intent = shadowOf(mApplication).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++mServiceStartId);
        } catch (ClassNotFoundException | RuntimeException e) {
            System.out.println("[host] service not started: " + intent + " (" + e + ")");
        }
        return true;
    }

    /** Draws the top window, as a phone does each frame (a drawer's slide goes on as it is drawn). */
    private void drawFrame() {
        View decor = top() == null ? null : top().getWindow().getDecorView();
        if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0 || mStack.get(mStack.size() - 1).stopped) {
            return;
        }
        if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
            mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(mFrame));
    }

    private void setRunningTask(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        task.baseActivity = task.topActivity;
        task.numActivities = mStack.size();
        shadowOf(mApplication.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private void screenReached(Activity activity) {
        if (!mScreens.isEmpty() && mScreens.get(mScreens.size() - 1) == activity) {
            return;
        }
        mScreens.add(activity);
        if (mListener != null) {
            mListener.onScreen(activity);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // what is on the screen
    // ---------------------------------------------------------------------------------------------

    /** The texts shown on the activity's window and on a dialog shown over it, one a line. */
    public static String screenTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The user taps the shown text: the click goes to the text's view or to the nearest clickable
     * view around it. Returns false when no such text is shown.
     */
    public static boolean tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file (real pixels with Robolectric's NATIVE graphics). */
    public static File savePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
