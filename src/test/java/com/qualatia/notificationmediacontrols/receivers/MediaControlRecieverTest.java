/*
 * Tests the smart play and smart pause actions of MediaControlReciever. start() starts the service
 * with an action and settles Host. A play/pause key must reach the player only when it would
 * change the state: pause while playing, play while paused. The last loop checks that no binding
 * made by a MediaControlReciever instance is still held.
 */
package com.qualatia.notificationmediacontrols.receivers;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.Controls;
import com.qualatia.notificationmediacontrols.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaControlRecieverTest {

	private static final String PLAYER = "com.google.android.music";

	@After
	public void tearDown() {
		Host.reset();
	}

	private static void start(String action) {
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(action).setClass(app, MediaControlReciever.class));
		Host.settle();
	}

	@Test
	public void smartPauseAndSmartPlaySendPlayPauseOnlyInTheirState() {
		Host.installPlayer(PLAYER, "Play Music");
		Controls.boot();
		MediaController player = Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		// Already playing, so smart play sends no key.
		start(MediaControlReciever.SMART_PLAY);
		Controls.assertPressed(PLAYER);
		start(MediaControlReciever.SMART_PAUSE);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

		// Broadcasts are cleared after pausing, and the next assertion expects no key, so the
		// earlier play/pause no longer counts.
		Controls.state(player, PlaybackState.STATE_PAUSED);
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		start(MediaControlReciever.SMART_PAUSE);
		Controls.assertPressed(PLAYER);
		start(MediaControlReciever.SMART_PLAY);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// Each instance let its binding go when it was destroyed.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			assertNotEquals(MediaControlReciever.class, connection.getClass().getEnclosingClass());
		}
	}
}
