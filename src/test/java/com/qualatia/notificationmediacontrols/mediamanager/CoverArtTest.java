/*
 * Checks cover art under NATIVE graphics. Artwork sent by a player is saved as a resized round
 * file in the public pictures folder, older numbered files are pruned, the path is broadcast, and
 * album art is looked up through MediaStore. saveCoverArt sets the preferences. play starts a
 * session through Host, pushes metadata and returns the row MediaConfigSqlHelper stores for that
 * player. FileImages replaces MediaStore.Images.Media.getBitmap so album art is really decoded.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.mediamanager.sqllite.MediaConfigSqlHelper;
import com.qualatia.notificationmediacontrols.stubs.MediaProviderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Cover art: the player's artwork saved under Pictures/mu_coverart and offered, and album art found in MediaStore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CoverArtTest.FileImages.class)
public class CoverArtTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/mu_coverart");

	/** Robolectric hands back a blank bitmap here; a device decodes the file, as this does. */
	@Implements(MediaStore.Images.Media.class)
	public static class FileImages {
		/**
		 * Decodes the stream the resolver opens for the uri, and closes it afterwards.
		 * BitmapFactory returns null when the data is not an image.
		 */
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private void saveCoverArt(boolean on) {
		// Size "100" and shape "circle" give the round 100-pixel file checked below. useGeneral is
		// on as well, since the first test reads MU_COVERART from the broadcasts sent.
		app.getSharedPreferences("mainConfig", 0).edit().putBoolean("saveCoverArt", on).putString("saveCoverArtSize", "100")
				.putString("saveCoverArtShape", "circle").putBoolean("useGeneral", true).commit();
	}

	private Metadata play(String player, Bitmap art) {
		// The package is passed as both arguments.
		MediaController controller = Host.startPlaying(player, player);
		MediaMetadata.Builder metadata = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Something")
				.putString(MediaMetadata.METADATA_KEY_ARTIST, "The Beatles").putString(MediaMetadata.METADATA_KEY_ALBUM, "Abbey Road");
		// Without art, the key stays unset, so the MediaStore test's bitmap can only come from the
		// album lookup.
		if (art != null) {
			metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
		}
		shadowOf(controller).executeOnMetadataChanged(metadata.build());
		Host.settle();
		return new MediaConfigSqlHelper(app).getMetadata(app, player);
	}

	private static Bitmap art(int color) {
		// A solid 200×200 bitmap, so any pixel, and the centre after resizing, has that colour.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static Bitmap read(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Test
	public void playerArtworkIsSavedRoundKeptAndOffered() throws IOException {
		saveCoverArt(true);
		Metadata row = play("com.andrew.apollo", art(Color.RED));
		Bitmap current = read(new File(dir, "mu_coverart_current.jpg"));
		assertEquals(100, current.getWidth());
		// (50,50) is the centre of the 100-pixel file. (2,2) lies about 67.9 pixels from the
		// centre, outside the radius-50 circle, so it is transparent.
		assertEquals(Color.RED, current.getPixel(50, 50));
		assertEquals(Color.TRANSPARENT, current.getPixel(2, 2));
		File offered = new File(Host.running(MediaAppService.class).getCoverArtUri().getPath());
		assertTrue(offered.getName().matches("mu_coverart_\\d+\\.jpg") && offered.exists());
		// Two files: mu_coverart_current.jpg and the numbered copy being offered.
		assertEquals(2, dir.list().length);
		// A later change (here the play state) resends the same path, not a file:// form of it.
		Host.running(MediaAppService.class).setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_PLAYING);
		Host.running(MediaAppService.class).checkMediaStatus(false, false);
		String sent = null;
		for (Intent general : shadowOf(app).getBroadcastIntents()) {
			// Keeps the value from the last broadcast that carries the extra.
			sent = general.hasExtra("MU_COVERART") ? general.getStringExtra("MU_COVERART") : sent;
		}
		assertEquals(offered.getPath(), sent);
		// The stored row keeps the full 200-pixel art, whose centre is (100,100).
		assertEquals(Color.RED, row.getBitmap().getPixel(100, 100));
	}

	@Test
	public void newestTwentyAreKeptAndNoneWhenSavingIsOff() throws IOException {
		saveCoverArt(true);
		dir.mkdirs();
		for (int i = 0; i < 25; i++) {
			File old = new File(dir, "mu_coverart_" + i + ".jpg");
			// Modification times rise one second per index, so file 0 is the oldest and file 24
			// the newest.
			assertTrue(old.createNewFile() && old.setLastModified(1000000000000L + i * 1000L));
		}
		MediaAppService service = Robolectric.buildService(MediaAppService.class).create().get();
		service.updateCoverArt("Abbey Road", art(Color.RED));
		// The 25 old files plus what this update writes are pruned to 20. The asserts below show
		// files 0 to 6 removed and 7 onward kept.
		assertEquals(20, dir.list().length);
		assertTrue(new File(service.getCoverArtUri().getPath()).exists());
		assertFalse(new File(dir, "mu_coverart_6.jpg").exists());
		assertTrue(new File(dir, "mu_coverart_7.jpg").exists());
		saveCoverArt(false);
		service.updateCoverArt("Help!", art(Color.BLUE));
		// With saving off, one more update leaves the folder empty, old files included.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void albumArtIsFoundInMediaStore() throws IOException {
		File blue = new File(app.getCacheDir(), "blue.png");
		File red = new File(app.getCacheDir(), "red.png");
		try (FileOutputStream b = new FileOutputStream(blue); FileOutputStream r = new FileOutputStream(red)) {
			art(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, b);
			art(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, r);
		}
		// Two albums point at the red and blue files. The played metadata's album field matches
		// album 7, so blue is expected.
		MediaProviderStandIn.install().track(8, "Help!", "Help!", "The Beatles", 139000L, "1965", 1).album(8, "Help!", red.getPath())
				.track(7, "Abbey Road", "Something", "The Beatles", 182000L, "1969", 2).album(7, "Abbey Road", blue.getPath());
		Metadata row = play("com.google.android.music", null);
		// The row's art is stored 150 pixels wide, so (75,75) is its centre.
		assertEquals(150, row.getBitmap().getWidth());
		assertEquals(Color.BLUE, row.getBitmap().getPixel(75, 75));
	}
}
