package com.qualatia.notificationmediacontrols.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadata;
import android.media.session.MediaController;

import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;
import com.qualatia.notificationmediacontrols.mediamanager.Metadata;
import com.qualatia.notificationmediacontrols.mediamanager.sqllite.MediaConfigSqlHelper;
import com.qualatia.notificationmediacontrols.stubs.LastFmStandIn;
import com.qualatia.notificationmediacontrols.stubs.MediaProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Duration, year and track number filled from MediaStore, else from Last.fm. */
@RunWith(RobolectricTestRunner.class)
public class MediaExtendedDataServiceTest {

	private static final String PLAYER = "com.andrew.apollo";
	private final Application app = RuntimeEnvironment.getApplication();
	private MediaProviderStandIn mediaStore;
	private LastFmStandIn lastFm;

	@Before
	public void setUp() throws Exception {
		mediaStore = MediaProviderStandIn.install();
		// The entries set the matching rules checked below. "Abbey Road Revisited" must not match
		// album "Abbey Road". "Yesterday (Remastered)" does not end with "Yesterday". "01 - Get
		// Back" does end with "Get Back".
		lastFm = new LastFmStandIn().track("Various Artists", "Abbey Road Revisited", "Something", 200000, 4)
				.track("The Beatles", "Abbey Road", "Something", 182000, 2)
				.track("The Beatles", "Help!", "Yesterday (Remastered)", 125000, 13)
				.track("The Beatles", "Let It Be", "01 - Get Back", 189000, 12).start();
	}

	@After
	public void tearDown() {
		lastFm.stop();
		Host.reset();
	}

	private Metadata play(String artist, Long duration) {
		MediaController controller = Host.startPlaying(PLAYER, "Apollo");
		MediaMetadata.Builder metadata = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
				.putString(MediaMetadata.METADATA_KEY_TITLE, "Something").putString(MediaMetadata.METADATA_KEY_ALBUM, "Abbey Road");
		if (duration != null) {
			metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
		}
		shadowOf(controller).executeOnMetadataChanged(metadata.build());
		Host.settle();
		return new MediaConfigSqlHelper(app).getMetadata(app, PLAYER);
	}

	@Test
	public void durationYearAndTrackComeFromMediaStore() {
		// Track 7 gives 183000 ms, "1969" and track 3, and play() reports no duration.
		mediaStore.track(7, "Abbey Road", "Something", "The Beatles", 183000L, "1969", 3);
		Metadata row = play("The Beatles", null);
		assertEquals(Long.valueOf(183000), row.getTrackDuration());
		assertEquals("1969", row.getYear());
		assertEquals(Integer.valueOf(3), row.getTrackNum());
		// The instance let its binding go when it was destroyed.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			assertNotEquals(MediaExtendedDataService.class, connection.getClass().getEnclosingClass());
		}
	}

	@Test
	public void lastFmFillsArtistDurationAndTrackWhenMediaStoreHasNoMatch() {
		// No store entry and no artist, so Last.fm's exact "Abbey Road" entry must supply the
		// artist, 182000 ms and track 2.
		Metadata row = play(null, null);
		assertEquals("The Beatles", row.getArtist());
		assertEquals(Long.valueOf(182000), row.getTrackDuration());
		assertEquals(Integer.valueOf(2), row.getTrackNum());
	}

	@Test
	public void knownDurationIsKeptAndTrackNumberMinusOneIsUnknown() {
		// The store has no track number here. The player reports 180000 ms, which must be kept
		// over the store's 183000, while the year still comes from the store.
		mediaStore.track(7, "Abbey Road", "Something", "The Beatles", 183000L, "1969", null);
		Metadata row = play("The Beatles", 180000L);
		assertEquals(Long.valueOf(180000), row.getTrackDuration());
		assertEquals("1969", row.getYear());
		assertNotEquals(Integer.valueOf(-1), row.getTrackNum());
	}

	@Test
	public void lastFmTakesTheExactAlbumAndATitleEndingInTheTrack() {
		// Created but not bound, so onHandleIntent can be called on it directly.
		MediaExtendedDataService service = Robolectric.buildService(MediaExtendedDataService.class).create().get();
		Host.settle();
		assertEquals("The Beatles", artistFound(service, "Abbey Road", "Something"));
		assertEquals("The Beatles", artistFound(service, "Let It Be", "Get Back"));
		assertNull(artistFound(service, "Help!", "Yesterday"));
	}

	private String artistFound(MediaExtendedDataService service, String album, String title) {
		// Only album and title are passed, so any artist must come from Last.fm.
		service.onHandleIntent(new Intent().putExtra(MediaExtendedDataService.ALBUM, album).putExtra(MediaExtendedDataService.TITLE, title));
		Intent fix = shadowOf(app).getNextStartedService();
		// Any service started must be a FIX_METADATA request, and null means no artist was found.
		assertTrue(fix == null || MediaIntentService.FIX_METADATA.equals(fix.getAction()));
		return fix == null ? null : fix.getStringExtra(MediaExtendedDataService.ARTIST);
	}
}
