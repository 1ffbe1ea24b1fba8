/*
 * Checks the song-progress alarm, which reports the playing position to Zooper and schedules
 * itself again while a player plays. Each test turns on the Zooper and progress settings, starts a
 * session, and sets its track length and state. It then fires the pending alarm through `tick` and
 * reads the variables that were sent. The cases cover half-way progress with the alarm stopping on
 * pause, a position past the track's end, and a track with no known length.
 */
package com.qualatia.notificationmediacontrols.receivers;

import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.app;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.settings;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.startPlayer;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.state;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.track;
import static com.qualatia.notificationmediacontrols.mediamanager.NowPlayingTest.zooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

import com.qualatia.notificationmediacontrols.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayingProgressReceiverTest {

	/**
	 * Robolectric's alarm manager for the test application; `tick` reads and fires the alarms it
	 * holds.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

	/** Fires the pending progress alarm (PlayingProgressReceiver) and returns what went to Zooper. */
	private Map<String, String> tick() {
		// Takes the earliest alarm, so the state change before `tick` must already have scheduled
		// one.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Confirms the alarm is the progress alarm by the receiver class its PendingIntent
		// targets.
		assertEquals(PlayingProgressReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Clears earlier broadcasts so `zooper()` can return only what this firing produced.
		shadowOf(app()).clearBroadcastIntents();
		alarms.fireAlarm(alarm);
		// Runs the work the receiver started before the variables are read.
		Host.settle();
		return zooper();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void whilePlayingTheAlarmSendsTheProgressAndComesBackUntilPaused() {
		settings("useZooper", "sendSongProgress");
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 180000);
		state(player, PlaybackState.STATE_PLAYING, 90000);

		// 90000 ms into a 180000 ms track is 50.0 percent, with 1:30 played and 1:30 (90000 ms)
		// left.
		Map<String, String> sent = tick();
		assertEquals("1:30", sent.get("MU_PLAYTIME"));
		assertEquals("90000", sent.get("MU_PLAYTIME_MILLIS"));
		assertEquals("50.0", sent.get("MU_TRACK_PERC"));
		assertEquals("1:30", sent.get("MU_REMAINING_TIME"));
		assertEquals("90000", sent.get("MU_REMAINING_MILLIS"));
		// A later alarm must be scheduled, which shows the receiver keeps ticking while playing.
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());

		// Pausing must cancel the alarm, which leaves none scheduled.
		state(player, PlaybackState.STATE_PAUSED, 90000);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void pastTheEndTheRemainingTimeIsBlankAndTheMillisNegative() {
		settings("useZooper", "sendSongProgress");
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		// The position is 250000 ms on a 200000 ms track, so 250000 / 200000 is 125.0 percent and
		// 200000 - 250000 leaves -50000 ms; the remaining time text is then empty.
		state(player, PlaybackState.STATE_PLAYING, 250000);

		Map<String, String> sent = tick();
		assertEquals("125.0", sent.get("MU_TRACK_PERC"));
		assertEquals("", sent.get("MU_REMAINING_TIME"));
		assertEquals("-50000", sent.get("MU_REMAINING_MILLIS"));
	}

	@Test
	public void withoutAKnownLengthThePercentageIsZero() {
		settings("useZooper", "sendSongProgress");
		MediaController player = startPlayer();
		// A length of -1 stands for an unknown duration.
		track(player, "Song", "Band", "Disc", -1);
		state(player, PlaybackState.STATE_PLAYING, 30000);
		track(player, "Song", "Band", "Disc", -1); // sent again: the service reloads the track from SQLite

		Map<String, String> sent = tick();
		assertEquals("0:30", sent.get("MU_PLAYTIME"));
		// With no length the percentage is "0" and not a decimal, while the played time is still
		// 30000 ms shown as 0:30.
		assertEquals("0", sent.get("MU_TRACK_PERC"));
		assertEquals("", sent.get("MU_REMAINING_TIME"));
	}
}
