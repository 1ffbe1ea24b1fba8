/*
 * Checks the receiver for hardware media buttons. The system's ACTION_MEDIA_BUTTON broadcast is
 * simulated, carrying a KeyEvent. When the media service runs, the key must reach the current
 * player once. When the service is not running, nothing more happens.
 */
package com.qualatia.notificationmediacontrols.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.Controls;
import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlReceiverTest {

	private static final String PLAYER = "com.google.android.music";

	@After
	public void tearDown() {
		Host.reset();
	}

	/** A hardware key as the system hands it to this app's MEDIA_BUTTON receiver. */
	private static void key(int action, int keyCode) {
		// Sent to the app's own package, as the system addresses it. `Host.settle` then lets the
		// receiver and any services it starts finish.
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		Host.settle();
	}

	@Test
	public void hardwareKeyReachesThePlayerOnceWithoutComingBack() {
		Host.installPlayer(PLAYER, "Play Music");
		Controls.boot();
		// Both the down and the up event are sent. `assertPressed` then checks the player got the
		// key once, and was not sent it back to this app in a loop.
		Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_NEXT);
	}

	@Test
	public void keysAreIgnoredWhileTheServiceIsNotRunning() {
		Host.installPlayer(PLAYER, "Play Music");
		// Only the play/pause key is sent, and the service is never booted first.
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertNull(Host.running(MediaAppService.class));
		// A count of one broadcast means the receiver sent nothing further and started no service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
