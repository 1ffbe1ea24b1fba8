/*
 * Exercises the media-control notification through Controls (boot, play, state, press,
 * notification) and Host. Tests check the notification's drawables and visibilities, the app
 * icon's pixel colour, the size of the posted views, the close button and the smart-notification
 * rule. One test races a boot intent against a pending service bind.
 */
package com.qualatia.notificationmediacontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationViewServiceTest {

	private static final String PLAYER = "com.google.android.music";

	@After
	public void tearDown() {
		Host.reset();
	}

	/**
	 * Gives the resource id Robolectric recorded for the ImageView's drawable, so it can be
	 * compared with R.drawable ids.
	 */
	private static int image(View notification, int id) {
		return shadowOf(((ImageView) notification.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The posted notification's views as they travel to the status bar, in bytes. */
	private static int parcelSize() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Parcel parcel = Parcel.obtain();
		// The notification is looked up by tag "NotificationViewService" and id 1. Its contentView
		// is serialised, and dataSize is the number of bytes written.
		shadowOf(manager).getNotification("NotificationViewService", 1).contentView.writeToParcel(parcel, 0);
		int size = parcel.dataSize();
		parcel.recycle();
		return size;
	}

	/**
	 * Samples the centre pixel of the app button. The cast needs the icon to be a BitmapDrawable,
	 * so it is used only once a player's icon is shown.
	 */
	private static int iconPixel(View notification) {
		Bitmap icon = ((BitmapDrawable) ((ImageView) notification.findViewById(R.id.appButton)).getDrawable()).getBitmap();
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	@Test
	public void bootPostsTheNotificationInTheChosenStyle() {
		Application app = RuntimeEnvironment.getApplication();
		// Only the style is stored. prevButton stays GONE and, with no player installed, the
		// question icon and an invisible appIsAlive are shown.
		Controls.config().edit().putString("buttonImgForNotification", "fire").commit();
		Controls.boot();
		View notification = Controls.notification();
		assertEquals(R.drawable.fire_play, image(notification, R.id.playpauseButton));
		assertEquals(R.drawable.fire_skip, image(notification, R.id.nextButton));
		assertEquals(View.GONE, notification.findViewById(R.id.prevButton).getVisibility());
		assertEquals(R.drawable.question_icon, image(notification, R.id.appButton));
		assertEquals(View.INVISIBLE, notification.findViewById(R.id.appIsAlive).getVisibility());
		Controls.press(R.id.settingsButton);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void notificationFollowsThePlayersStateAndLife() {
		Application app = RuntimeEnvironment.getApplication();
		Host.installPlayer(PLAYER, "Play Music");
		// With showPrevOnNotification on, the back image becomes visible, in contrast to the boot
		// test.
		Controls.config().edit().putBoolean("showPrevOnNotification", true).commit();
		Controls.boot();
		MediaController player = Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		View notification = Controls.notification();
		assertEquals(R.drawable.white_pause, image(notification, R.id.playpauseButton));
		assertEquals(R.drawable.white_back, image(notification, R.id.prevButton));
		assertEquals(View.VISIBLE, notification.findViewById(R.id.prevButton).getVisibility());
		assertEquals(View.INVISIBLE, notification.findViewById(R.id.appIsAlive).getVisibility());
		assertEquals(Color.GREEN, iconPixel(notification));
		Controls.press(R.id.appButton);
		assertEquals(PLAYER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		// Another package is put on top before the pause. In the paused state appIsAlive is then
		// visible and the icon is drawn in grey, with equal red, green and blue.
		Host.onTop("com.android.launcher3");
		Controls.state(player, PlaybackState.STATE_PAUSED);
		notification = Controls.notification();
		assertEquals(R.drawable.white_play, image(notification, R.id.playpauseButton));
		assertEquals(View.VISIBLE, notification.findViewById(R.id.appIsAlive).getVisibility());
		int grey = iconPixel(notification);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.blue(grey), Color.green(grey));

		// Each update posts views of the same size: nothing piles up from the earlier ones.
		int size = parcelSize();
		// A play followed by a pause returns the layout to the same paused state measured above.
		Controls.state(player, PlaybackState.STATE_PLAYING);
		Controls.state(player, PlaybackState.STATE_PAUSED);
		assertEquals(size, parcelSize());
	}

	@Test
	public void bootHandledBeforeTheBindCompletesStillStartsTheNotification() throws Exception {
		// With showNotification on, a handled boot must start NotificationViewService.
		Controls.config().edit().putBoolean("showNotification", true).commit();
		// Created as the system does, without running the main looper, so the bind is pending.
		MediaIntentService service = Robolectric.buildService(MediaIntentService.class).get();
		service.onCreate();
		// onHandleIntent is protected, so it is reached through reflection with setAccessible.
		Method handle = MediaIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// The IntentService worker gets the boot meanwhile.
		Thread worker = new Thread(() -> {
			try {
				handle.invoke(service, new Intent(Intent.ACTION_BOOT_COMPLETED));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		worker.start();
		worker.join(100);
		// Between 100 ms waits the main looper is idled. Any work the worker waits for on the main
		// thread can then run, so the loop ends once the worker returns.
		while (worker.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			worker.join(100);
		}
		// Once the worker is done, the service stops and unbinds: the boot must be handled by then.
		List<String> started = new ArrayList<>();
		// Drains the queue of started services. getNextStartedService returns null when it is
		// empty.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			started.add(intent.getComponent().getClassName());
		}
		assertTrue(started.contains(NotificationViewService.class.getName()));
	}

	@Test
	public void closePausesThePlayerThenRemovesTheNotification() {
		Host.installPlayer(PLAYER, "Play Music");
		// With pauseOnExitNotification on, pressing close first sends a play/pause key to the
		// player, then removes the notification.
		Controls.config().edit().putBoolean("pauseOnExitNotification", true).commit();
		Controls.boot();
		Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		Controls.press(R.id.settingsClose);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertNull(Controls.notification());
	}

	@Test
	public void smartNotificationShowsOnlyForPlayersWithoutTheirOwn() {
		Application app = RuntimeEnvironment.getApplication();
		Host.installPlayer(PLAYER, "Play Music");
		Host.installPlayer("com.pandora.android", "Pandora");
		Controls.config().edit().putBoolean("smartNotification", true).commit();
		Controls.boot();
		Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		// The first package's session gets no notification. Clearing the controllers leaves only
		// the second package's session, which does get one.
		assertNull(Controls.notification());
		MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
		shadowOf(sessions).clearControllers();
		Controls.play("com.pandora.android", PlaybackState.STATE_PLAYING);
		assertNotNull(Controls.notification());
	}
}
