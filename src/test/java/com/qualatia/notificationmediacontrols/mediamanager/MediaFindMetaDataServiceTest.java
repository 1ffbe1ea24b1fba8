package com.qualatia.notificationmediacontrols.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadata;
import android.media.session.MediaController;

import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.mediamanager.sqllite.MediaConfigSqlHelper;
import com.qualatia.notificationmediacontrols.stubs.MediaProviderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Missing artist or album filled from MediaStore (MediaFindMetaDataService, FIX_METADATA). */
@RunWith(RobolectricTestRunner.class)
public class MediaFindMetaDataServiceTest {

	private static final String PLAYER = "com.andrew.apollo";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Host.reset();
	}

	private static void show(MediaController controller, String artist, String title, String album) {
		shadowOf(controller).executeOnMetadataChanged(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
				.putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ALBUM, album).build());
		Host.settle();
	}

	@Test
	public void blankArtistOrAlbumIsFilledFromMediaStore() {
		// Two tracks: the first supplies a missing artist by title and album, the second a missing
		// album by title and artist.
		MediaProviderStandIn.install().track(7, "Abbey Road", "Something", "The Beatles", 182000L, "1969", 2)
				.track(8, "Help!", "Yesterday", "The Beatles", 125000L, "1965", 13);
		MediaController controller = Host.startPlaying(PLAYER, "Apollo");
		// The artist is null, so it is expected from track 7 as "The Beatles".
		show(controller, null, "Something", "Abbey Road");
		Metadata row = new MediaConfigSqlHelper(app).getMetadata(app, PLAYER);
		assertEquals("The Beatles", row.getArtist());
		// An empty album counts as missing, so "Help!" must come from track 8, the entry whose
		// title is "Yesterday".
		show(controller, "The Beatles", "Yesterday", "");
		row = new MediaConfigSqlHelper(app).getMetadata(app, PLAYER);
		assertEquals("Help!", row.getAlbumTitle());
	}

	@Test
	public void lookupStartsOnlyWhenExactlyOneFieldIsBlank() {
		assertFalse(lookup("The Beatles", "Something", "Abbey Road"));
		// A lone space counts as blank, and with only the artist blank the lookup starts.
		assertTrue(lookup(" ", "Something", "Abbey Road"));
		// Two blank fields, a null artist and an empty album, start no lookup. Neither do three.
		assertFalse(lookup(null, "Something", ""));
		assertFalse(lookup(null, null, null));
	}

	private boolean lookup(String artist, String title, String album) {
		Metadata metadata = new Metadata();
		metadata.updateArtist(artist);
		metadata.updateTrackTitle(title);
		metadata.updateAlbumTitle(album);
		MediaFindMetaDataService.sendFindIntentIfReq(metadata, app);
		// getNextStartedService removes the intent it returns, so each call sees only the start
		// made by its own sendFindIntentIfReq.
		return shadowOf(app).getNextStartedService() != null;
	}
}
