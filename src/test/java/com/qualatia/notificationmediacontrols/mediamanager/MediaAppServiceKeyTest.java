/*
 * Robolectric tests that check notification button presses reach a playing player as media key
 * events, and how the config switches change that route. Each test writes its switch into
 * Controls.config() before playing() boots the controls. It then presses button ids and checks,
 * through Controls.assertPressed, the key codes the player received in press order. tearDown
 * resets Host after every test.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.Controls;
import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.alpha.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaAppServiceKeyTest {

	private static final String PLAYER = "com.google.android.music";

	@After
	public void tearDown() {
		// Runs after every test, so the next one starts from Host's reset state rather than from
		// players installed here.
		Host.reset();
	}

	/**
	 * Installs the player before Controls.boot() and only then reports it as playing, which is the
	 * starting state every key test here relies on.
	 */
	private static void playing(String player) {
		Host.installPlayer(player, "Player");
		Controls.boot();
		Controls.play(player, PlaybackState.STATE_PLAYING);
	}

	@Test
	public void notificationButtonsReachThePlayerAsKeyDownAndUp() {
		// Written before playing() calls Controls.boot(), so the switch is already set when the
		// controls start.
		Controls.config().edit().putBoolean("showPrevOnNotification", true).commit();
		playing(PLAYER);
		Controls.press(R.id.playpauseButton);
		Controls.press(R.id.nextButton);
		Controls.press(R.id.prevButton);
		// Lists one code per press, in the order of the three presses above.
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS);
	}

	@Test
	public void audiobookPlayerGetsFastForwardAndRewind() {
		Controls.config().edit().putBoolean("showPrevOnNotification", true).commit();
		// For this package the same next and previous buttons must produce fast forward and rewind
		// rather than the next and previous codes of the test above.
		playing("com.audible.application");
		Controls.press(R.id.nextButton);
		Controls.press(R.id.prevButton);
		Controls.assertPressed("com.audible.application", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
				KeyEvent.KEYCODE_MEDIA_REWIND);
	}

	@Test
	public void stickyModeSendsStraightToThePlayersReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		Controls.config().edit().putBoolean("useSticky", true).commit();
		playing(PLAYER);
		Controls.press(R.id.playpauseButton);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// Every media button broadcast must name the class package + ".MediaButtonReceiver", here
		// "com.google.android.music.MediaButtonReceiver"; if none was sent, the loop checks
		// nothing.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
				assertEquals(PLAYER + ".MediaButtonReceiver", sent.getComponent().getClassName());
			}
		}
	}

	@Test
	public void openIfDeadLaunchesAStoppedPlayerInsteadOfSendingTheKey() {
		Application app = RuntimeEnvironment.getApplication();
		Controls.config().edit().putBoolean("openIfDead", true).commit();
		playing(PLAYER);
		// With a launcher on top, the press must start the player's activity and send it no key at
		// all.
		Host.onTop("com.android.launcher3");
		Controls.press(R.id.playpauseButton);
		assertTrue(Controls.keysTo(PLAYER).isEmpty());
		assertEquals(PLAYER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		// Once the player is on top, the same press is delivered as a key.
		Host.onTop(PLAYER);
		Controls.press(R.id.playpauseButton);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

		// A stopped player without a launcher activity cannot be opened, so it gets the key.
		Host.dropLauncher(PLAYER);
		Host.onTop("com.android.launcher3");
		Controls.press(R.id.playpauseButton);
		// Two codes now: the one delivered before the launcher was dropped, plus this one.
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	}

	@Test
	public void withNoPlayerKnownAKeyEndsWithoutBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		Controls.boot();
		Controls.press(R.id.playpauseButton);
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			// The intent's text is the failure message, so a stray media button broadcast shows
			// what it carried.
			assertFalse(sent.toString(), Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()));
		}
	}
}
