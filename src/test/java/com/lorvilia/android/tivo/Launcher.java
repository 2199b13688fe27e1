/*
 * Drives the app interactively from standard input: run builds the launch activity, then for each
 * line act performs one action on whichever screen is in front, and report prints only what
 * changed since the last look. The fields hold that last-seen state, and remote and settings hold
 * the two screens. settings is non-null only while the settings screen is open, and current()
 * picks it first. Screen changes are handled in report, which moves the remote to the background
 * when an activity start is recorded and brings it back when the settings screen finishes.
 */
package com.lorvilia.android.tivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app under Robolectric, which plays Android here, as Android launches it, and lets a
 * person drive it with one action a typed line:
 * <ul>
 * <li>an id name taps that view (play, num5, cc, swipeleft, done, ...) or chooses that menu item
 * (menuConfig, menuKeyboard);</li>
 * <li>on the settings screen a preference key clicks it: host ADDRESS, vibrate, scan;</li>
 * <li>key NAME presses a key (A, 5, ENTER, BACK); channel NNN chooses that spinner item;</li>
 * <li>fling up, down, left or right over the page; wifi ADDRESS gives the device that Wi-Fi address;</li>
 * <li>an empty line only looks again.</li>
 * </ul>
 * After each line it lets the app's pending work run and prints what a user would see.
 * Run it with {@code mvn -q test-compile exec:java}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private ActivityController<? extends Activity> remote;
    private ActivityController<? extends Activity> settings;
    /**
     * Number of toasts already printed; the shadow's count only grows, so a higher count means a
     * new toast.
     */
    private int toasts;
    private AlertDialog dialog;
    /**
     * Index of the page last printed; it starts at 0, so nothing is printed at start while the
     * flipper shows child 0.
     */
    private int page;
    private Object channel;
    private boolean keyboard;

    public static void main(String[] args) {
        // Runs the single test through JUnit so Robolectric sets up Android before run starts; the
        // exit status is 0 only when it completed without failure.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        remote = open(launch);
        // A touch screen: no view holds the focus, so keys reach the activity
        remote.get().getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        System.out.println("Started " + launch.getComponent().getShortClassName());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reading stops at end of input or once the remote is finishing, as after Back.
        for (String line; !remote.get().isFinishing() && (line = in.readLine()) != null; ) {
            // At most two parts, so spaces inside the argument are kept; an empty line gives one
            // empty word.
            String[] words = line.trim().split("\\s+", 2);
            try {
                act(words[0], words.length > 1 ? words[1] : "");
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage());
            }
            report();
        }
        (settings != null ? settings : remote).pause();
    }

    /** Starts the activity that the intent names, as Android would. */
    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // setup takes the activity through create, start and resume to visible, as a launch would.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    private Activity current() {
        return (settings != null ? settings : remote).get();
    }

    private void act(String action, String argument) throws Exception {
        Activity activity = current();
        if (action.isEmpty()) {
            return;
        }
        switch (action) {
        case "key":
            // For example, key enter becomes KEYCODE_ENTER; both down and up are sent so keys
            // handled on release also act.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + argument.toUpperCase());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        case "channel":
            Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
            for (int i = 0; i < spinner.getCount(); i++) {
                // Prefix match: the first item whose text starts with the argument is chosen, so a
                // short argument picks the earliest match.
                if (spinner.getItemAtPosition(i).toString().startsWith(argument)) {
                    spinner.setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("no channel " + argument);
        case "fling":
            fling(((ViewFlipper) activity.findViewById(R.id.viewflipper)).getCurrentView(), argument);
            return;
        case "wifi":
            wifi(activity, argument);
            return;
        }
        // Actions not handled above are tried as preference keys first, only on the settings
        // screen, then as view or menu ids.
        if (activity instanceof PreferenceActivity) {
            @SuppressWarnings("deprecation")
            Preference preference = ((PreferenceActivity) activity).findPreference(action);
            if (preference instanceof EditTextPreference) {
                // What the preference's dialog does on OK
                ((EditTextPreference) preference).setText(argument);
                return;
            } else if (preference != null) {
                preference.performClick(((PreferenceActivity) activity).getPreferenceScreen());
                return;
            }
        }
        // getIdentifier returns 0 when the package has no id of that name.
        int id = activity.getResources().getIdentifier(action, "id", activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no action " + action);
        }
        View view = activity.findViewById(id);
        if (view != null) {
            view.performClick();
        } else if (!activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0)) {
            throw new IllegalArgumentException("nothing to tap: " + action);
        }
    }

    /** Gives the device a connected Wi-Fi network with that address. */
    static void wifi(Context context, String address) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** A quick stroke of a third of the page in the given direction. */
    static void fling(View page, String direction) {
        // Unit steps per axis; an unknown direction leaves both at 0, so the stroke stays in
        // place.
        float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        float x = page.getWidth() / 2.0f;
        float y = page.getHeight() / 2.0f;
        // Two thirds of the smaller half-size, a third of the smaller side: on a 480 by 800 page,
        // 240 * 2 / 3 = 160, so a left fling runs from x 240 to 80 in four 40-pixel moves, 10 ms
        // apart.
        float length = Math.min(x, y) * 2 / 3;
        long time = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE,
                    x + dx * length * i / 4, y + dy * length * i / 4, 0));
        }
        // The up event lands at the full length 40 ms after the down, about 4 pixels per ms in
        // that example.
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x + dx * length, y + dy * length, 0));
    }

    /** Lets the app's pending work run for a second, then prints what is new on the screen. */
    private void report() throws Exception {
        // Ten rounds of a main-looper idle and a 100 ms sleep give background threads time to post
        // their results, which the following idle runs.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = current();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog is reported once: only when it differs from the last one reported and is
        // showing.
        if (latest != dialog && latest != null && latest.isShowing()) {
            dialog = latest;
            System.out.println("[dialog] " + shadowOf(latest).getMessage());
        }
        // Page and channel are watched only while the remote is in front, since the flipper and
        // spinner belong to it.
        if (activity == remote.get()) {
            ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
            if (flipper.getDisplayedChild() != page) {
                page = flipper.getDisplayedChild();
                System.out.println("[page] " + activity.getResources().getResourceEntryName(flipper.getCurrentView().getId()));
            }
            Object item = ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem();
            // Identity comparison: a different item object counts as a change.
            if (item != channel) {
                channel = item;
                System.out.println("[channel] " + item);
            }
        }
        boolean shown = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
        if (shown != keyboard) {
            keyboard = shown;
            System.out.println("[keyboard] " + (shown ? "shown" : "hidden"));
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.isVibrating()) {
            System.out.println("[vibrate] " + vibrator.getMilliseconds() + " ms");
            // Advancing the main clock by the vibration's length ends it, so the next report does
            // not print it again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(vibrator.getMilliseconds()));
        }
        // getNextStartedActivity consumes the recorded start, so each start opens one settings
        // screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // The remote is paused and stopped, but kept, while the started screen is in front.
            remote.pause().stop();
            settings = open(started);
            System.out.println("[screen] " + started.getComponent().getShortClassName());
        } else if (settings != null && settings.get().isFinishing()) {
            settings.pause().stop().destroy();
            settings = null;
            // Once the settings screen finishes it is destroyed, and the remote goes through
            // restart, start and resume, as when a user returns to it.
            remote.restart().start().resume();
            System.out.println("[screen] " + remote.get().getComponentName().getShortClassName());
        }
    }
}
