package com.qualatia.notificationmediacontrols.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * Stands for the device's media provider (authority "media"): answers queries on
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI and MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
 * from a few rows kept in an in-memory SQLite table per Uri, applying the caller's projection,
 * selection, arguments and sort order as SQL.
 */
public class MediaProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	/** Creates the provider and registers it for the "media" authority. */
	public static MediaProviderStandIn install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		return Robolectric.buildContentProvider(MediaProviderStandIn.class).create(info).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
				+ " mime_type TEXT, album TEXT, album_id INTEGER, artist TEXT, duration INTEGER, year TEXT, track INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
		return true;
	}

	/** Adds a track of the album with the given id (null columns stay null). */
	public MediaProviderStandIn track(long albumId, String album, String title, String artist, Long duration, String year,
			Integer track) {
		ContentValues v = new ContentValues();
		v.put("_data", "/sdcard/Music/" + title + ".mp3");
		v.put("title", title);
		v.put("_display_name", title + ".mp3");
		v.put("mime_type", "audio/mpeg");
		v.put("album", album);
		v.put("album_id", albumId);
		v.put("artist", artist);
		v.put("duration", duration);
		v.put("year", year);
		v.put("track", track);
		db.insert("media", null, v);
		return this;
	}

	/** Adds an album row whose album_art is the path of an image file (or null). */
	public MediaProviderStandIn album(long id, String album, String art) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("album", album);
		v.put("album_art", art);
		db.insert("albums", null, v);
		return this;
	}

	private static String table(Uri uri) {
		if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
			return "media";
		}
		return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.equals(uri) ? "albums" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; the media provider returns a MIME type for its Uris.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes throw here; the media provider accepts inserts, updates and deletes.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
