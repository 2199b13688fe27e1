/*
 * Turns button taps, hardware or soft-keyboard keys and fling gestures into text commands such as
 * "IRCODE ..." or "KEYBOARD ...", and sends them over a ReaderThread connection to a host stored
 * in shared preferences. onCreate routes the touches of every button and panel through onTouch
 * into one GestureDetector. onFling then either rotates the ViewFlipper between panels or sends
 * swipe commands. sendToTivo reconnects on demand through connect, which starts a fresh
 * ReaderThread, waits 500 ms and drops it if it has not connected. onResume holds a screen-dim
 * wake lock and onPause releases it and disconnects, so the connection lives only while the
 * activity is in the foreground.
 */
package com.lorvilia.android.tivo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class TivoRemote extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {
	private static final String TAG = "TivoRemote";
	private ViewFlipper viewFlipper;
	private ReaderThread readerThread;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set in onCreate and used by vibrate() for haptic feedback on every command that has a live
	 * reader thread.
	 */
	private static Vibrator vibrator;
	/**
	 * Channel names from resources, handed to each new ReaderThread together with the spinner
	 * handler.
	 */
	private CharSequence[] channels;
	AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	private int swipeMinDistance;
	private int swipeThresholdVelocity;
	private int swipeMaxFlingVelocity;
	private GestureDetector gestureDetector;
	/**
	 * Listens to the spinner and is shared with every ReaderThread that connect creates.
	 */
	private SpinnerHandler spinnerHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//Set up the spinner
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		spinnerHandler = new SpinnerHandler(this, spinner);
		spinner.setOnItemSelectedListener(spinnerHandler);
		
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		channels = getResources().getTextArray(R.array.channels);
		
		final ViewConfiguration vc = ViewConfiguration.get(this);
		// A swipe must travel at least twice the system touch slop; the two velocity limits below
		// also come from the device's scaled ViewConfiguration.
		swipeMinDistance = vc.getScaledTouchSlop() * 2;
		swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity();
		swipeMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		
		// This activity is its own gesture listener; onTouch feeds it every touch from the views
		// registered below.
		gestureDetector = new GestureDetector(this, this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewflipper);

		// Each button forwards its touches to onTouch, so a fling that starts on a button can
		// still flip panels or send a swipe command.
		findViewById(R.id.action_a).setOnTouchListener(this);
		findViewById(R.id.action_b).setOnTouchListener(this);
		findViewById(R.id.action_c).setOnTouchListener(this);
		findViewById(R.id.action_d).setOnTouchListener(this);
		findViewById(R.id.advance).setOnTouchListener(this);
		findViewById(R.id.cc).setOnTouchListener(this);
		findViewById(R.id.channeldown).setOnTouchListener(this);
		findViewById(R.id.channelup).setOnTouchListener(this);
		findViewById(R.id.clear).setOnTouchListener(this);
		findViewById(R.id.down).setOnTouchListener(this);
		findViewById(R.id.enter).setOnTouchListener(this);
		findViewById(R.id.forward).setOnTouchListener(this);
		findViewById(R.id.guide).setOnTouchListener(this);
		findViewById(R.id.info).setOnTouchListener(this);
		findViewById(R.id.left).setOnTouchListener(this);
		findViewById(R.id.livetv).setOnTouchListener(this);
		findViewById(R.id.nowshowing).setOnTouchListener(this);
		findViewById(R.id.num0).setOnTouchListener(this);
		findViewById(R.id.num1).setOnTouchListener(this);
		findViewById(R.id.num2).setOnTouchListener(this);
		findViewById(R.id.num3).setOnTouchListener(this);
		findViewById(R.id.num4).setOnTouchListener(this);
		findViewById(R.id.num5).setOnTouchListener(this);
		findViewById(R.id.num6).setOnTouchListener(this);
		findViewById(R.id.num7).setOnTouchListener(this);
		findViewById(R.id.num8).setOnTouchListener(this);
		findViewById(R.id.num9).setOnTouchListener(this);
		findViewById(R.id.pause).setOnTouchListener(this);
		findViewById(R.id.play).setOnTouchListener(this);
		findViewById(R.id.record).setOnTouchListener(this);
		findViewById(R.id.replay).setOnTouchListener(this);
		findViewById(R.id.reverse).setOnTouchListener(this);
		findViewById(R.id.right).setOnTouchListener(this);
		findViewById(R.id.select).setOnTouchListener(this);
		findViewById(R.id.slow).setOnTouchListener(this);
		findViewById(R.id.standby).setOnTouchListener(this);
		findViewById(R.id.stop).setOnTouchListener(this);
		findViewById(R.id.thumbsdown).setOnTouchListener(this);
		findViewById(R.id.thumbsup).setOnTouchListener(this);
		findViewById(R.id.tivo).setOnTouchListener(this);
		findViewById(R.id.up).setOnTouchListener(this);
		findViewById(R.id.window).setOnTouchListener(this);
	
		// The spinner, the three panels and the swipe buttons are registered too, so gestures are
		// seen anywhere on the screen.
		findViewById(R.id.spinner).setOnTouchListener(this);
		findViewById(R.id.leftview).setOnTouchListener(this);
		findViewById(R.id.middleview).setOnTouchListener(this);
		findViewById(R.id.rightview).setOnTouchListener(this);
		findViewById(R.id.swipeleft).setOnTouchListener(this);
		findViewById(R.id.swiperight).setOnTouchListener(this);
		
		// If the host is not set, open the config screen
		if (getHostName().length() == 0) {
			Intent intent = new Intent(this, Preferences.class);
			startActivity(intent);
		}

		connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keep the screen on
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TivoRemote");
		}

		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		// The connection is dropped while paused; the next sendToTivo call reconnects.
		disconnect();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String msg = null;
		// Handle "special" keys
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// Digit keycodes are contiguous, so the offset from KEYCODE_0 gives the digit.
			char n = (char) (keyCode - KeyEvent.KEYCODE_0 + '0');
			// For example, KEYCODE_7 minus KEYCODE_0 plus '0' gives '7', so the command becomes
			// "IRCODE NUM7".
			msg = "IRCODE NUM" + n;
			break;

		case KeyEvent.KEYCODE_ENTER:
			msg = "IRCODE SELECT";
			break;
		case KeyEvent.KEYCODE_A:
		case KeyEvent.KEYCODE_B:
		case KeyEvent.KEYCODE_C:
		case KeyEvent.KEYCODE_D:
		case KeyEvent.KEYCODE_E:
		case KeyEvent.KEYCODE_F:
		case KeyEvent.KEYCODE_G:
		case KeyEvent.KEYCODE_H:
		case KeyEvent.KEYCODE_I:
		case KeyEvent.KEYCODE_J:
		case KeyEvent.KEYCODE_K:
		case KeyEvent.KEYCODE_L:
		case KeyEvent.KEYCODE_M:
		case KeyEvent.KEYCODE_N:
		case KeyEvent.KEYCODE_O:
		case KeyEvent.KEYCODE_P:
		case KeyEvent.KEYCODE_Q:
		case KeyEvent.KEYCODE_R:
		case KeyEvent.KEYCODE_S:
		case KeyEvent.KEYCODE_T:
		case KeyEvent.KEYCODE_U:
		case KeyEvent.KEYCODE_V:
		case KeyEvent.KEYCODE_W:
		case KeyEvent.KEYCODE_X:
		case KeyEvent.KEYCODE_Y:
		case KeyEvent.KEYCODE_Z:
			// Letter keycodes are contiguous too: KEYCODE_C gives 'C' and the command "KEYBOARD
			// C".
			char c = (char) (keyCode - KeyEvent.KEYCODE_A + 'A');
			msg = "KEYBOARD " + c;
			break;
		case KeyEvent.KEYCODE_SPACE:
			msg = "KEYBOARD SPACE";
			break;
		case KeyEvent.KEYCODE_DEL:
			msg = "KEYBOARD BACKSPACE";
			break;
		case KeyEvent.KEYCODE_MINUS:
			msg = "KEYBOARD MINUS";
			break;
		case KeyEvent.KEYCODE_EQUALS:	
			msg = "KEYBOARD EQUALS";
			break;
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			msg = "KEYBOARD LBRACKET";
			break;
		case KeyEvent.KEYCODE_RIGHT_BRACKET:
			msg = "KEYBOARD RBRACKET";
			break;
		case KeyEvent.KEYCODE_BACKSLASH:
			msg = "KEYBOARD BACKSLASH";
			break;
		case KeyEvent.KEYCODE_SEMICOLON:
			msg = "KEYBOARD SEMICOLON";
			break;
		case KeyEvent.KEYCODE_APOSTROPHE:
			msg = "KEYBOARD QUOTE";
			break;
		case KeyEvent.KEYCODE_SLASH:
			msg = "KEYBOARD SLASH";
			break;
		case KeyEvent.KEYCODE_PERIOD:
			msg = "KEYBOARD PERIOD";
			break;
		case KeyEvent.KEYCODE_COMMA:
			msg = "KEYBOARD COMMA";
			break;
		}

		boolean handled;
		if (msg != null) {
			sendToTivo(msg);
			handled = true;
		} else {
			// Keys without a mapping, such as back, keep their default behaviour.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Returns false when no reader thread exists after the reconnect attempt, either because no
	 * host is set or because connect gave up. Otherwise it vibrates, then returns the result of
	 * the thread's own send.
	 */
	public boolean sendToTivo(CharSequence command) {
		boolean success = false;
		// Reconnect if needed
		if ((readerThread == null) || !readerThread.isConnected()) {
			connect();
		}

		if (readerThread != null) {
			vibrate();
			success = readerThread.sendToTivo(command);
		}

		return success;
	}

	public void connect() {
		Log.d(TAG, "Connect called");
		if (readerThread != null) {
			// Any existing thread is dropped first, so at most one reader thread is held at a
			// time.
			disconnect();
		}
		if (getHostName().length() == 0) {
			Toast.makeText(this, "Please set Tivo host address", Toast.LENGTH_LONG).show();
		} else {
			// A new thread is built on each connect, because a Java Thread cannot be started
			// twice.
			readerThread = new ReaderThread(this, getHostName().toString(), spinnerHandler, channels);
			readerThread.start();
			try {
				// Gives the thread 500 ms to connect; this blocks the caller, which is the UI
				// thread when called from onCreate or a button.
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				// Ignore
			}
			if (readerThread.isConnected()) {
				Toast.makeText(this, "Connected.", Toast.LENGTH_SHORT).show();
			} else {
				// A thread still unconnected after the wait is discarded, leaving readerThread
				// null for sendToTivo's check.
				disconnect();
			}
		}
	}

	public void disconnect() {
		if (readerThread != null) {
			readerThread.interrupt();
			// Clearing the field makes the next sendToTivo call reconnect.
			readerThread = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// set up preferences intent
		Intent prefsIntent = new Intent(this, Preferences.class);
		MenuItem prefs = menu.findItem(R.id.menuConfig);
		// The attached intent is what onOptionsItemSelected launches for the settings item.
		prefs.setIntent(prefsIntent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuConfig:
			startActivity(item.getIntent());
			break;
		case R.id.menuKeyboard:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Shows or hides the soft keyboard; its key presses arrive in onKeyDown and become
			// KEYBOARD commands.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			break;
		}

		// Returns true for every item, including unknown ones.
		return true;
	}

	public void vibrate() {
		// Vibration is on unless the "vibrate" preference is turned off; each buzz lasts 50 ms.
		boolean vibrate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("vibrate", true);
		if (vibrate) {
			vibrator.vibrate(50);
		}
	}

	@Override
	public void onClick(View view) {
		// Each button's content description holds the code name it sends, e.g. "CC_OFF" becomes
		// "IRCODE CC_OFF".
		CharSequence msg = view.getContentDescription();
		int id = view.getId();
		
		switch (id) {
		case R.id.cc:
			// The caption toggle changes state only when the send succeeds. Its description and
			// image flip between CC_ON and CC_OFF, so the next press sends the opposite code.
			if (sendToTivo("IRCODE " + msg)) {
				ImageButton iv = (ImageButton) view;
				if (msg.equals("CC_OFF")) {
					iv.setContentDescription("CC_ON");
					iv.setImageResource(R.drawable.cc_on);
				} else {
					iv.setContentDescription("CC_OFF");
					iv.setImageResource(R.drawable.cc_off);			
				}
			}
			break;
		case R.id.swiperight:
			// The swipe buttons only flip panels and send nothing.
			swipeRight();
			break;
		case R.id.swipeleft:
			swipeLeft();
			break;
		default:
			sendToTivo("IRCODE " + msg);
		}

	}

	public CharSequence getHostName() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Reads the host under the key named by a string resource; the default is empty, which
		// onCreate and connect treat as unset.
		String hostname = prefs.getString(getText(R.string.hostKey).toString(), "");
		return hostname;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Only onFling acts; the other gesture callbacks ignore the event.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Do nothing
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		final float x1 = e1.getX();
		final float x2 = e2.getX();
		final float y1 = e1.getY();
		final float y2 = e2.getY();

		//Ignore biggest flings
		int xDist = (int) Math.abs(x1 - x2);
		// The distances are truncated to whole pixels. The fling counts as horizontal when twice
		// xDist exceeds yDist: dx=60, dy=100 gives 120 > 100, so it is horizontal.
		int yDist = (int) Math.abs(y1 - y2);
		if ((xDist > swipeMaxFlingVelocity) || (yDist > swipeMaxFlingVelocity)) {
			return false;
		}

		// Mostly horizontal
		if (xDist * 2 > yDist) {
			//Swipe left
			if (x1 - x2 > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
				// A leftward finger (x1 > x2) shows the previous panel and a rightward one the
				// next. Each direction needs both the minimum distance and the threshold speed,
				// otherwise nothing happens.
				swipeLeft();
			//Swipe right	
			} else if (x2 - x1 > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
				swipeRight();
			}
		} else {
			//Swipe up	
			if (y1 - y2 > swipeMinDistance && Math.abs(velocityY) > swipeThresholdVelocity) {
				// Vertical flings send the command text held in the swipeUp and swipeDown string
				// resources instead of flipping panels.
				sendToTivo(getText(R.string.swipeUp));
			//Swipe down
			} else if (y2 - y1 > swipeMinDistance && Math.abs(velocityY) > swipeThresholdVelocity) {
				sendToTivo(getText(R.string.swipeDown));
			}
		}
		
		// Returns true even when no direction qualified and nothing was done.
		return true;
	}
	
	private void swipeRight() {
		//Set up animation	
		float cX = viewFlipper.getWidth() / 2.0f;
		float cY = viewFlipper.getHeight() / 2.0f;
		
		// The incoming panel animates from 240 to 360 and the outgoing one from 0 to 120, each
		// over 400 ms with accelerating timing. ZORDER_BOTTOM draws the outgoing panel beneath the
		// incoming one.
		AnimIn rotate3dAnimationLeftIn = new AnimIn(240, 360, cX, cY, 1.0f);
		rotate3dAnimationLeftIn.setDuration(400L);
		rotate3dAnimationLeftIn.setInterpolator(accelerateInterpolator);
		AnimOut rotate3dAnimationRightOut = new AnimOut(0, 120, cX, cY, 1.0f);
		rotate3dAnimationRightOut.setDuration(400L);
		rotate3dAnimationRightOut.setInterpolator(accelerateInterpolator);
		rotate3dAnimationRightOut.setZAdjustment(Animation.ZORDER_BOTTOM);
		
		viewFlipper.setInAnimation(rotate3dAnimationLeftIn);
		viewFlipper.setOutAnimation(rotate3dAnimationRightOut);
		// showNext wraps from the last panel back to the first.
		viewFlipper.showNext();
	}
	
	private void swipeLeft() {
		//Set up animation	
		float cX = viewFlipper.getWidth() / 2.0f;
		float cY = viewFlipper.getHeight() / 2.0f;
		
		// Mirrors swipeRight with reversed ranges, a -1 last argument and showPrevious, which
		// wraps from the first panel to the last.
		AnimIn rotate3dAnimationRightIn = new AnimIn(120, 0, cX, cY, -1.0f);
		rotate3dAnimationRightIn.setDuration(400L);
		rotate3dAnimationRightIn.setInterpolator(accelerateInterpolator);
		AnimOut rotate3dAnimationLeftOut = new AnimOut(360, 240, cX, cY, -1.0f);
		rotate3dAnimationLeftOut.setDuration(400L);
		rotate3dAnimationLeftOut.setInterpolator(accelerateInterpolator);
		rotate3dAnimationLeftOut.setZAdjustment(Animation.ZORDER_BOTTOM);
		
		viewFlipper.setInAnimation(rotate3dAnimationRightIn);
		viewFlipper.setOutAnimation(rotate3dAnimationLeftOut);
		viewFlipper.showPrevious();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning false for buttons lets their own press and click handling continue. Returning
		// true for a TableLayout claims the touch, so the layout keeps receiving the later move
		// and up events the detector needs to recognise a fling.
		return v instanceof TableLayout;
	}
}
