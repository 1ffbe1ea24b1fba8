package com.qualatia.notificationmediacontrols;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps the playback-control tests share: the app started as after boot with the notification on,
 * a player's session in a play state, the notification's buttons pressed, the keys a player got.
 */
public final class Controls {

	private Controls() {
	}

	public static SharedPreferences config() {
		// Tests write settings here before boot so the app reads them as it starts.
		return RuntimeEnvironment.getApplication().getSharedPreferences("mainConfig", Context.MODE_PRIVATE);
	}

	/** showNotification on, then BOOT_COMPLETED: the notification service binds MediaAppService. */
	public static void boot() {
		// commit writes at once, so the setting is stored before the boot broadcast is handled.
		config().edit().putBoolean("showNotification", true).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle();
	}

	/** The player, on top of the tasks, shows its session to the app and reports the state. */
	public static MediaController play(String packageName, int state) {
		Host.onTop(packageName);
		MediaController controller = Host.session(packageName);
		state(controller, state);
		return controller;
	}

	public static void state(MediaController controller, int state) {
		// Only the state matters; position 0 and speed 1 are fixed.
		shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(state, 0, 1f).build());
		Host.settle();
	}

	/** The posted ongoing notification, drawn as the status bar draws it; null when none. */
	public static View notification() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by the tag and id the app posts its ongoing notification under.
		Notification notification = shadowOf(manager).getNotification("NotificationViewService", 1);
		// Inflating the RemoteViews gives real views whose buttons can be clicked.
		return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
	}

	/** Taps a button of the notification and lets the app handle it. */
	public static void press(int viewId) {
		// Needs a posted notification; with none, notification() is null and this throws.
		notification().findViewById(viewId).performClick();
		Host.settle();
	}

	/** The key events sent so far to the player's package or one of its components. */
	public static List<KeyEvent> keysTo(String packageName) {
		List<KeyEvent> keys = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// A component's package wins over the intent's package; an intent with neither never
			// matches.
			String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && packageName.equals(target)) {
				keys.add((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			}
		}
		return keys;
	}

	/** Asserts the player got exactly one press of each key: down then up, in this order. */
	public static void assertPressed(String packageName, int... keyCodes) {
		List<KeyEvent> keys = keysTo(packageName);
		StringBuilder expected = new StringBuilder();
		StringBuilder actual = new StringBuilder();
		for (int keyCode : keyCodes) {
			// For KEYCODE_MEDIA_NEXT (87) each press adds "0:87 1:87 ". Comparing strings shows a
			// missing, extra or reordered event in the failure message.
			expected.append(KeyEvent.ACTION_DOWN).append(':').append(keyCode).append(' ');
			expected.append(KeyEvent.ACTION_UP).append(':').append(keyCode).append(' ');
		}
		for (KeyEvent key : keys) {
			actual.append(key.getAction()).append(':').append(key.getKeyCode()).append(' ');
		}
		org.junit.Assert.assertEquals(expected.toString(), actual.toString());
	}
}
