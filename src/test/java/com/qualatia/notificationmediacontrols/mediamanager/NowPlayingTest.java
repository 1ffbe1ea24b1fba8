/*
 * Tests the now-playing pipeline: player sessions and legacy broadcasts update MediaAppService,
 * which stores the track, answers local and remote callers and sends it on to the integrations
 * switched on in "mainConfig". The public static helpers also serve MediaControlQueryTest.
 * startPlayer() binds the service and returns the player's session. track() and state() push
 * metadata and playback state through that session's shadow and settle Host, so assertions run
 * after the service has handled them. zooper() and last() read back the broadcasts the shadow
 * application recorded.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.qualatia.notificationmediacontrols.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

	/**
	 * Shared with MediaControlQueryTest, which checks the %packagename variable against it.
	 */
	public static final String MUSIC = "com.google.android.music";

	/** A client's binding; the binder it got lands in bound[0]. */
	private static ServiceConnection connect(final IBinder[] bound) {
		// Keeps only the binder. Disconnection is ignored because each test is short-lived.
		return new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Turns the given "mainConfig" switches on and sets the "not available" text to "n/a". */
	public static void settings(String... keys) {
		// Mode 0 is Context.MODE_PRIVATE. Only the given keys are set true, so a later call must
		// repeat earlier keys to keep them, as the Pebble test does.
		android.content.SharedPreferences.Editor edit = app().getSharedPreferences("mainConfig", 0).edit();
		for (String key : keys) {
			edit.putBoolean(key, true);
		}
		// Tests expect "n/a" wherever a value is missing, e.g. MU_ARTIST when no artist was
		// reported.
		edit.putString("defaultNAString", "n/a").commit();
	}

	/** Installs Google Music on top, binds MediaAppService as the main screen does, shows the player's session. */
	public static MediaController startPlayer() {
		Host.installPlayer(MUSIC, "Play Music");
		Host.onTop(MUSIC);
		// BIND_AUTO_CREATE creates the service. The connection is discarded because the tests
		// reach the service through Host.running instead.
		app().bindService(new Intent(app(), MediaAppService.class), connect(new IBinder[1]), Context.BIND_AUTO_CREATE);
		Host.settle();
		return Host.session(MUSIC);
	}

	/** The player reports a track; a null field is left out, a duration below 0 too. */
	public static void track(MediaController player, String title, String artist, String album, long duration) {
		MediaMetadata.Builder builder = new MediaMetadata.Builder();
		if (title != null) builder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
		if (artist != null) builder.putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
		if (album != null) builder.putString(MediaMetadata.METADATA_KEY_ALBUM, album);
		// A negative duration leaves the key out, so -1 means "no duration reported".
		if (duration >= 0) builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
		shadowOf(player).executeOnMetadataChanged(builder.build());
		Host.settle();
	}

	public static void state(MediaController player, int state, long position) {
		// Playback speed is 1, i.e. normal playback from the given position.
		PlaybackState playback = new PlaybackState.Builder().setState(state, position, 1).build();
		// The state is stored so getPlaybackState returns it, and the callback is fired so
		// listeners see the change; both are done.
		shadowOf(player).setPlaybackState(playback);
		shadowOf(player).executeOnPlaybackStateChanged(playback);
		Host.settle();
	}

	/** Variables sent to Zooper since the last clearBroadcastIntents, name to last value. */
	public static Map<String, String> zooper() {
		// Keyed by variable name, so a later broadcast overwrites an earlier value and each name
		// keeps its last value.
		Map<String, String> sent = new HashMap<>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if ("org.zooper.zw.action.TASKERVAR".equals(intent.getAction())) {
				Bundle b = intent.getBundleExtra("org.zooper.zw.tasker.var.extra.BUNDLE");
				sent.put(b.getString("org.zooper.zw.tasker.var.extra.STRING_VAR"), b.getString("org.zooper.zw.tasker.var.extra.STRING_TEXT"));
			}
		}
		return sent;
	}

	/** The last broadcast sent with this action (or to this package), null if none. */
	public static Intent last(String actionOrPackage) {
		Intent found = null;
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			// Matches by action or by target package. The loop does not stop, so the latest match
			// wins.
			if (actionOrPackage.equals(intent.getAction())
					|| (intent.getComponent() != null && actionOrPackage.equals(intent.getComponent().getPackageName()))) {
				found = intent;
			}
		}
		return found;
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void clientUpdateSetsTheActivePlayerStoresItsTrackAndTellsTheApp() {
		final int[] updates = {0};
		// Counts the service's local status broadcasts, checked at least once below.
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter(MediaAppService.MSG_MEDIA_STATUS_UPDATED));
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);

		MediaAppService service = Host.running(MediaAppService.class);
		assertEquals(MUSIC, service.getCurrentPackageName());
		assertEquals("Song", service.getTrackName());
		assertEquals("Band", service.getArtistName());
		assertEquals("Disc", service.getAlbumName());
		assertTrue(service.isPlaying());
		assertTrue(updates[0] > 0);
		// The update must also ask the plugin host to re-query, naming the query plugin activity.
		assertEquals("com.qualatia.notificationmediacontrols.plugin.MediaControlQueryPlugin",
				last("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
		// the next start reads the player's track back from SQLite
		MediaAppService next = Robolectric.buildService(MediaAppService.class).create().get();
		assertEquals("Song", next.getTrackName());
		assertEquals("Disc", next.getAlbumName());
	}

	@Test
	public void partialUpdateKeepsTheStoredFieldsAndANewTitleResetsThePlayTime() {
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);
		// A null album is left out of the metadata, yet the stored "Disc" must survive.
		track(player, "Song", "Band", null, 200000);
		MediaAppService service = Host.running(MediaAppService.class);
		assertEquals("Disc", service.getAlbumName());

		// Written straight into the "CURRENT_MEDIA" preferences to stand as 50000 ms of
		// accumulated play time.
		app().getSharedPreferences("CURRENT_MEDIA", 0).edit().putLong("PLAY_TOTAL_TIME", 50000).commit();
		assertTrue(service.getTotalPlaytime() >= 50000);
		// A different title must restart the count, dropping it below 50000.
		track(player, "Other", "Band", "Disc", 100000);
		assertTrue(service.getTotalPlaytime() < 50000);
	}

	@Test
	public void legacyBroadcastsUpdateTheTrackThroughRepeaterAndResendPebble() {
		settings("usePebble");
		String amp = "com.maxmpz.audioplayer";
		Host.installPlayer(amp, "PowerAmp");
		// Makes the activity manager report a foreground PlaybackService in PowerAmp's process.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.process = amp;
		running.foreground = true;
		running.service = new ComponentName(amp, amp + ".PlaybackService");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Intent metachanged = new Intent("com.android.music.metachanged").putExtra("artist", "Band").putExtra("album", "Disc").putExtra("track", "Song");

		// With only usePebble on, the legacy broadcast must not set the track, yet Pebble is still
		// sent a now-playing broadcast.
		app().sendBroadcast(metachanged);
		Host.settle();
		MediaAppService service = Host.running(MediaAppService.class);
		assertEquals(null, service.getTrackName());
		assertNotNull(last("com.getpebble.action.NOW_PLAYING"));

		settings("usePebble", "useLegacy");
		Bundle powerAmp = new Bundle();
		powerAmp.putString("artist", "Amp artist");
		powerAmp.putString("album", "Amp album");
		powerAmp.putString("title", "Amp track");
		// With useLegacy on, PowerAmp's bundle sets the current package and track. Pebble gets
		// artist and album joined as "Amp artist - Amp album".
		app().sendBroadcast(new Intent("com.maxmpz.audioplayer.TRACK_CHANGED").putExtra("track", powerAmp));
		Host.settle();
		assertEquals(amp, service.getCurrentPackageName());
		assertEquals("Amp track", service.getTrackName());
		assertEquals("Amp artist - Amp album", last("com.getpebble.action.NOW_PLAYING").getStringExtra("artist"));

		// The same metachanged broadcast now does update the track, because useLegacy is on.
		app().sendBroadcast(metachanged);
		Host.settle();
		assertEquals("Song", service.getTrackName());
		assertEquals("Band", service.getArtistName());
		assertEquals("Song", last("com.getpebble.action.NOW_PLAYING").getStringExtra("track"));
	}

	@Test
	public void eachChangeGoesToEveryIntegrationThatIsOn() {
		// Every integration switch is on, so each broadcast below is expected after one track and
		// one state change.
		settings("useUCCW", "useZooper", "useMinText", "usePebble", "useGeneral");
		MediaController player = startPlayer();
		track(player, "Song", null, "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);

		Bundle uccw = last("in.vineetsirohi.customwidget").getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		assertEquals("MU_ISPLAYING", uccw.getString("in.vineetsirohi.customwidget.extra.VARIABLE_NAME"));
		assertEquals("1", uccw.getString("in.vineetsirohi.customwidget.extra.VARIABLE_VALUE"));
		assertEquals("1", last("de.devmil.minimaltext").getStringExtra("de.devmil.minimaltext.locale.extras.VAR_TEXT"));
		Map<String, String> zooper = zooper();
		assertEquals("Song", zooper.get("MU_TRACK"));
		assertEquals("n/a", zooper.get("MU_ARTIST"));
		assertEquals("Disc", zooper.get("MU_ALBUM"));
		// 200000 ms is 200 s, i.e. 3 minutes 20 seconds, so the length reads "3:20" and the millis
		// stay "200000".
		assertEquals("3:20", zooper.get("MU_TRACK_LENGTH"));
		assertEquals("200000", zooper.get("MU_TRACK_LENGTH_MILLIS"));
		assertEquals("Play Music", zooper.get("MU_CURR_APP"));
		assertEquals(MUSIC, zooper.get("MU_CURR_PACKAGE"));
		Intent pebble = last("com.getpebble.action.NOW_PLAYING");
		assertEquals("Song", pebble.getStringExtra("track"));
		// With no artist reported, Pebble's "artist" extra carries the album alone.
		assertEquals("Disc", pebble.getStringExtra("artist"));
		Intent phantom = last("cz.jhg.musiccontrolwidget.TRACK_INFO");
		assertEquals("Song", phantom.getStringExtra("label"));
		assertTrue(phantom.getBooleanExtra("playing", false));
		Intent general = last("com.qualatia.notificationmediacontrols.alpha.metachanged");
		assertEquals("Song", general.getStringExtra("MU_TRACK"));
		assertEquals("1", general.getStringExtra("MU_ISPLAYING"));
	}

	@Test
	public void onlyTheValuesThatChangedAreSentAgain() {
		settings("useZooper");
		MediaController player = startPlayer();
		track(player, "Song", "Band", null, -1);
		// Cleared after the track is sent, so only what the state change triggers is counted.
		shadowOf(app()).clearBroadcastIntents();

		state(player, PlaybackState.STATE_PLAYING, 0);
		// The track did not change, so MU_ISPLAYING is the only Zooper variable sent again.
		assertEquals(Collections.singletonMap("MU_ISPLAYING", "1"), zooper());
		assertEquals(null, last("in.vineetsirohi.customwidget"));
	}

	@Test
	public void blankIfPausedBlanksTheValuesWhilePaused() {
		settings("useZooper", "blankIfPaused");
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);
		assertEquals("Song", zooper().get("MU_TRACK"));

		// With blankIfPaused on, pausing replaces the values with the "n/a" text.
		state(player, PlaybackState.STATE_PAUSED, 0);
		Map<String, String> zooper = zooper();
		assertEquals("n/a", zooper.get("MU_TRACK"));
		assertEquals("n/a", zooper.get("MU_ARTIST"));
		assertEquals("n/a", zooper.get("MU_TRACK_LENGTH"));
		assertFalse(last("cz.jhg.musiccontrolwidget.TRACK_INFO").getBooleanExtra("playing", true));
	}

	@Test
	public void anAppBindingMediaAppRemoteReadsTheSameValues() throws Exception {
		MediaController player = startPlayer();
		track(player, "Song", "Band", "Disc", 200000);
		state(player, PlaybackState.STATE_PLAYING, 0);
		// Binds by an action named after the AIDL interface, limited to this app's package.
		// Stub.asInterface wraps the returned binder so the calls below go through the remote
		// interface.
		Intent remote = new Intent(MediaAppServiceInterface.class.getName()).setPackage(app().getPackageName());
		IBinder[] bound = new IBinder[1];
		app().bindService(remote, connect(bound), Context.BIND_AUTO_CREATE);
		Host.settle();

		MediaAppServiceInterface service = MediaAppServiceInterface.Stub.asInterface(bound[0]);
		assertEquals("Song", service.getTrackName());
		assertEquals("Band", service.getArtistName());
		assertEquals("Disc", service.getAlbumName());
		assertTrue(service.isPlaying());
		assertEquals("Play Music", service.getCurrentAppName());
		assertEquals(MUSIC, service.getCurrentPackageName());
	}
}
