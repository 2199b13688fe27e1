package com.lorvilia.android.tivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The remote as Robolectric builds it from the packaged resources, against a box played by the
 * test's own ServerSocket on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TivoRemoteTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The box's listening socket, opened before each test and closed after it.
     */
    private ServerSocket box;
    /**
     * The remote's connection as the box accepted it; null until accept, and set back to null by a
     * test that drops it so the next accept takes a new connection.
     */
    private Socket client;
    private ActivityController<TivoRemote> controller;
    private TivoRemote remote;

    @Before
    public void boxListens() throws IOException {
        box = listen("127.0.0.1");
    }

    @After
    public void closeAll() throws IOException {
        // A remote that is already finishing, as after Back, is skipped.
        if (remote != null && !remote.isFinishing()) {
            remote.disconnect();
        }
        box.close();
        if (client != null) {
            client.close();
        }
    }

    private static ServerSocket listen(String address) throws IOException {
        ServerSocket server = new ServerSocket();
        // Reuse is set before binding so port 31339 can be bound again right after the previous
        // test closed it, while old connections linger.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, 31339));
        return server;
    }

    private static Preferences settings() {
        // Builds the settings screen fully, so its preferences are loaded and setHostName can
        // store the host in the default shared preferences.
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** Stores the host as the settings screen does, then starts the remote. */
    private void start(String host) {
        // A null host stores nothing, leaving the remote without one.
        if (host != null) {
            settings().setHostName(host);
        }
        controller = Robolectric.buildActivity(TivoRemote.class).setup();
        remote = controller.get();
    }

    /** The next line the box receives. */
    private String receive() throws IOException {
        accept();
        StringBuilder line = new StringBuilder();
        InputStream in = client.getInputStream();
        // Bytes are read one at a time up to the carriage return, which is dropped; end of stream
        // fails the test, and a line not ended within 2 s throws SocketTimeoutException.
        for (int c; (c = in.read()) != '\r'; ) {
            assertNotEquals("connection closed", -1, c);
            line.append((char) c);
        }
        return line.toString();
    }

    private void assertNothingSent() throws IOException {
        // Idling first lets queued work run, so anything the last action would send is already on
        // its way.
        idle();
        try {
            // With no connection yet, any connection reaches the box; otherwise any byte, or end
            // of stream, does. Only the 300 ms timeout passes.
            if (client == null) {
                box.setSoTimeout(300);
                box.accept();
            } else {
                client.setSoTimeout(300);
                client.getInputStream().read();
            }
            fail("the box was reached");
        } catch (SocketTimeoutException expected) {
        }
    }

    private void tell(String line) throws IOException {
        accept();
        // Ended by a carriage return, the terminator receive reads to.
        client.getOutputStream().write((line + "\r").getBytes("US-ASCII"));
    }

    /** The remote's connection, as the box sees it. */
    private void accept() throws IOException {
        if (client == null) {
            // Both waits are capped at 2 s so a silent remote fails the test instead of hanging
            // it.
            box.setSoTimeout(2000);
            client = box.accept();
            client.setSoTimeout(2000);
        }
    }

    private static void idle() {
        try {
            // The sleep gives the remote's other threads time to post; the idle then runs what
            // they posted on the main looper.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of about 200 ms, some 20 s; the final assertion reports the failure
        // if the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle();
        }
        assertTrue(condition.call());
    }

    private static void assertToast(String text) throws Exception {
        // A prefix match, so a message followed by more text still passes.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text));
    }

    private boolean vibrated() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    // Every button of the three pages sends IRCODE and its name in capitals
    @Test
    public void buttonsOfTheThreePagesSendTheirNames() throws IOException {
        start("127.0.0.1");
        List<View> buttons = new ArrayList<View>();
        for (int page : new int[] { R.id.leftview, R.id.middleview, R.id.rightview }) {
            ViewGroup table = (ViewGroup) remote.findViewById(page);
            for (int row = 0; row < table.getChildCount(); row++) {
                ViewGroup tableRow = (ViewGroup) table.getChildAt(row);
                for (int i = 0; i < tableRow.getChildCount(); i++) {
                    buttons.add(tableRow.getChildAt(i));
                }
            }
        }
        // The three pages hold 42 buttons in all, counted over each row of each page's table.
        assertEquals(42, buttons.size());
        for (View button : buttons) {
            // CC is skipped since its command alternates; every other button sends its capitalised
            // id name, e.g. play sends IRCODE PLAY, one line per click in order.
            if (button.getId() != R.id.cc) {
                button.performClick();
                String name = context.getResources().getResourceEntryName(button.getId());
                assertEquals("IRCODE " + name.toUpperCase(), receive());
            }
        }
    }

    @Test
    public void ccAlternatesOnAndOff() throws IOException {
        start("127.0.0.1");
        ImageButton cc = (ImageButton) remote.findViewById(R.id.cc);
        cc.performClick();
        assertEquals("IRCODE CC_ON", receive());
        // After sending CC_ON the button shows the command it will send next: CC_OFF, with the
        // cc_off drawable, and the reverse after the second click.
        assertEquals("CC_OFF", cc.getContentDescription());
        assertEquals(R.drawable.cc_off, shadowOf(cc.getDrawable()).getCreatedFromResId());
        cc.performClick();
        assertEquals("IRCODE CC_OFF", receive());
        assertEquals("CC_ON", cc.getContentDescription());
        assertEquals(R.drawable.cc_on, shadowOf(cc.getDrawable()).getCreatedFromResId());
    }

    // Back keeps its default
    @Test
    public void keysSendNumbersSelectAndKeyboard() throws IOException {
        start("127.0.0.1");
        // A touch screen: no view holds the focus, so Enter reaches the activity
        remote.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        idle();
        int[] keys = { KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_COMMA };
        // All keys go down before any line is read, so the box must receive them in the same
        // order; only down events are sent here.
        for (int key : keys) {
            remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // Digits go out as IRCODE NUM keys and Enter as SELECT, while letters, Delete and the
        // comma go out as KEYBOARD lines, with Delete named BACKSPACE.
        assertEquals("IRCODE NUM7", receive());
        assertEquals("IRCODE SELECT", receive());
        assertEquals("KEYBOARD Q", receive());
        assertEquals("KEYBOARD BACKSPACE", receive());
        assertEquals("KEYBOARD COMMA", receive());

        // Back is sent down and up; it finishes the activity and sends nothing to the box.
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(remote.isFinishing());
        assertNothingSent();
    }

    // Item 0 and a position set by the box are not sent
    @Test
    public void channelChoiceSendsSetchAndTheBoxMovesTheSpinner() throws Exception {
        start("127.0.0.1");
        Spinner spinner = (Spinner) remote.findViewById(R.id.spinner);
        // Position 2 sends SETCH 004 once the selection's callback runs on idle.
        spinner.setSelection(2);
        idle();
        assertEquals("SETCH 004", receive());

        // The box reports channel 0007, which moves the spinner to position 4; choosing item 0
        // afterwards must send nothing.
        tell("CH_STATUS 0007 LOCAL");
        waitFor(() -> spinner.getSelectedItemPosition() == 4);
        spinner.setSelection(0);
        assertNothingSent();
    }

    // Lines from the box: a channel not in the list, and anything else shown as a toast
    @Test
    public void linesFromTheBox() throws Exception {
        start("127.0.0.1");
        Spinner spinner = (Spinner) remote.findViewById(R.id.spinner);
        // Channel 0999 is not in the list: the spinner stays at item 0 and nothing goes back.
        tell("CH_STATUS 0999 LOCAL");
        assertNothingSent();
        assertEquals(0, spinner.getSelectedItemPosition());

        // Any other line from the box is shown as a toast with its text.
        tell("CH_FAILED INVALID_CHANNEL");
        assertToast("CH_FAILED INVALID_CHANNEL");
    }

    @Test
    public void flingsAndSwipeButtonsTurnPagesOrChangeChannel() throws IOException {
        start("127.0.0.1");
        ViewFlipper flipper = (ViewFlipper) remote.findViewById(R.id.viewflipper);
        // From the starting page a right fling shows middleview and a left one leftview; from
        // leftview the swipeleft button shows rightview, so the pages wrap around.
        String[] turns = { "right", "left", "swipeleft", "swiperight" };
        int[] pages = { R.id.middleview, R.id.leftview, R.id.rightview, R.id.leftview };
        for (int i = 0; i < turns.length; i++) {
            if (turns[i].startsWith("swipe")) {
                // The swipe buttons are found by id name, as Launcher's taps are.
                remote.findViewById(context.getResources().getIdentifier(turns[i], "id", context.getPackageName())).performClick();
            } else {
                Launcher.fling(flipper.getCurrentView(), turns[i]);
            }
            idle();
            assertEquals(pages[i], flipper.getCurrentView().getId());
        }

        // The next page comes in turned away, hidden, and shows as it turns to the front
        Animation in = flipper.getInAnimation();
        assertTrue(in instanceof AnimIn);
        assertTrue(flipper.getOutAnimation() instanceof AnimOut);
        float[] alpha = new float[2];
        for (int i = 0; i < 2; i++) {
            Transformation t = new Transformation();
            // Restarting at 0 each time samples the animation at its start and at 300 ms.
            in.setStartTime(0);
            in.getTransformation(300 * i, t);
            alpha[i] = t.getAlpha();
        }
        assertEquals(0.0f, alpha[0], 0.0f);
        assertEquals(1.0f, alpha[1], 0.0f);

        // Vertical flings change the channel instead of the page: up sends CHANNELUP and down
        // CHANNELDOWN.
        Launcher.fling(flipper.getCurrentView(), "up");
        assertEquals("IRCODE CHANNELUP", receive());
        Launcher.fling(flipper.getCurrentView(), "down");
        assertEquals("IRCODE CHANNELDOWN", receive());
    }

    @Test
    public void connectsOnStartReconnectsAndDisconnectsOnPause() throws Exception {
        start("127.0.0.1");
        assertToast("Connected.");
        // Closing the box's end of the connection makes the remote report the loss; client is
        // cleared so the next receive accepts a new connection.
        accept();
        client.close();
        client = null;
        assertToast("Connection to Tivo lost.");

        // A click after the loss reconnects and then sends PLAY.
        remote.findViewById(R.id.play).performClick();
        assertEquals("IRCODE PLAY", receive());
        // Pausing the remote closes its connection, so the box reads end of stream.
        controller.pause();
        assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void withoutHostTheSettingsOpenAndNothingIsSent() throws Exception {
        // With no host stored, the remote opens the settings screen and prompts, and a click
        // reaches no box.
        start(null);
        assertEquals(Preferences.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        assertToast("Please set Tivo host address");
        remote.findViewById(R.id.play).performClick();
        assertNothingSent();
    }

    @Test
    public void refusedConnectionShowsAnErrorAndChangesNothing() throws Exception {
        // Closing the box first makes the connection refused; the message names the host and goes
        // on past the newline.
        box.close();
        start("127.0.0.1");
        assertToast("Can't connect to Tivo on 127.0.0.1\n");
        ImageButton cc = (ImageButton) remote.findViewById(R.id.cc);
        // Without a connection the CC click leaves the button unchanged and does not vibrate.
        cc.performClick();
        assertEquals("CC_ON", cc.getContentDescription());
        assertFalse(vibrated());
    }

    @Test
    public void networkErrorsShowAsToasts() throws Exception {
        // The .invalid top-level name is reserved and never resolves, so the lookup error is
        // shown.
        start("tivo.invalid");
        assertToast("Can't resolve Tivo address 'tivo.invalid'");

        // With no active network, a fresh connect reports that none is found.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        remote.connect();
        assertToast("Can't find network");
    }

    @Test
    public void sentCommandsVibrateUnlessSwitchedOff() throws IOException {
        start("127.0.0.1");
        remote.findViewById(R.id.play).performClick();
        // A sent command vibrates for 50 ms.
        assertTrue(vibrated());
        assertEquals(50, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("IRCODE PLAY", receive());

        // Advancing the clock 100 ms ends the vibration, so the next check tells whether the
        // second click vibrated.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertFalse(vibrated());
        // Switching the preference off takes effect for the next command without restarting the
        // remote.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("vibrate", false).commit();
        remote.findViewById(R.id.pause).performClick();
        assertEquals("IRCODE PAUSE", receive());
        assertFalse(vibrated());
    }

    @Test
    public void menuOpensSettingsAndTogglesTheKeyboard() {
        start("127.0.0.1");
        Window window = remote.getWindow();
        // Menu items are chosen by id through the window: menuConfig starts the settings screen
        // and menuKeyboard toggles the soft keyboard, shown then hidden.
        assertTrue(window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuConfig, 0));
        assertEquals(Preferences.class.getName(), shadowOf(remote).getNextStartedActivity().getComponent().getClassName());
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuKeyboard, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menuKeyboard, 0);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void settingsHoldHostAndVibrateAndDoneCloses() {
        Preferences preferences = settings();
        preferences.setHostName("10.0.0.9");
        // The host lands in the default shared preferences under host, where a started remote
        // reads it.
        assertEquals("10.0.0.9", PreferenceManager.getDefaultSharedPreferences(context).getString("host", ""));
        CheckBoxPreference vibrate = (CheckBoxPreference) preferences.findPreference("vibrate");
        // Vibration starts switched on, and a click on the preference stores false.
        assertTrue(vibrate.isChecked());
        vibrate.performClick(preferences.getPreferenceScreen());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrate", true));
        preferences.findViewById(R.id.done).performClick();
        assertTrue(preferences.isFinishing());
    }

    /** Clicks the scan preference and returns the message of the dialog it shows. */
    @SuppressWarnings("deprecation")
    private static CharSequence scan() throws Exception {
        Preferences preferences = settings();
        Preference scan = preferences.findPreference(preferences.getText(R.string.scanKey));
        // The dialog shown before the click is kept so that only a new one counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        scan.performClick(preferences.getPreferenceScreen());
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so the scan's progress dialog is excluded
            // and the wait ends at the result dialog.
            return dialog != before && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    // The ten addresses probed first never answer, so the box's probe ends last, 4 s on
    @Test
    public void scanFindsTheBoxOnTheWifiSubnetAndStoresIt() throws Exception {
        List<Closeable> sockets = new ArrayList<Closeable>();
        sockets.add(listen("127.0.0.150"));
        for (int i = 100; i < 110; i++) {
            InetAddress address = InetAddress.getByName("127.0.0." + i);
            sockets.add(new ServerSocket(31339, 1, address));
            // Connections beyond its full queue go unanswered
            for (int queued = 0; queued < 2; queued++) {
                sockets.add(new Socket(address, 31339));
            }
        }
        try {
            Launcher.wifi(context, "127.0.0.1");
            assertEquals("Tivo Found at 127.0.0.150", scan().toString());
            // start(null) stores no host, so the host the remote reports must be the one the scan
            // stored.
            start(null);
            assertEquals("127.0.0.150", remote.getHostName());
        } finally {
            // Closing every socket frees the ten listeners and their queued connections for later
            // tests.
            for (Closeable socket : sockets) {
                socket.close();
            }
        }
    }

    @Test
    public void scanWithoutWifiOrBox() throws Exception {
        // Without a Wi-Fi connection the scan ends with this message.
        assertEquals("Wifi Not Connected!", scan().toString());
        Launcher.wifi(context, "127.0.0.1");
        assertEquals("Tivo Not Found!", scan().toString());
    }

    @Test
    public void screenStaysOnWhileInFront() {
        start("127.0.0.1");
        // The remote holds a wake lock while resumed, releases it on pause and takes it again on
        // resume.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        controller.pause();
        assertFalse(wakeLock.isHeld());
        controller.resume();
        assertTrue(wakeLock.isHeld());
    }
}
