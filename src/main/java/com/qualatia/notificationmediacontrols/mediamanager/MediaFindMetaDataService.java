/*
 * Fills in a single missing artist or album for the current track by matching the other two fields
 * against the device's external audio library in MediaStore. sendFindIntentIfReq is the entry
 * point: it checks how many of artist, track and album are present and, when exactly two are,
 * starts this service with them as extras. onHandleIntent then runs the matching lookup on the
 * IntentService worker thread. It always hands the result to MediaIntentService as a FIX_METADATA
 * intent, whether or not a match was found.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

public class MediaFindMetaDataService extends IntentService {

	public static final String LOOKUP_METADATA = "com.qualatia.notificationmediacontrols.MediaFindMetaDataService.LOOKUP_MISSING_METADATA";
	public static final String ALBUM = "Album";
	public static final String TRACK = "Track";
	public static final String ARTIST = "Artist";
	public static final String PACKAGE = "Package";
	public static final String TAG = "MediaFindMetaDataService";

	public MediaFindMetaDataService() {
		super("MediaFindMetaDataService");
	}

	/**
	 * Throws NullPointerException if metaData is null. When the lookup is sent, all four values go
	 * into the intent as extras, including the blank one, so the receiver can tell which field to
	 * look up.
	 */
	static public void sendFindIntentIfReq(Metadata metaData,Context context) {
		// Check we have enough metadata to carry out lookup
		int presentCount = 3;
		if(isBlank(metaData.getArtist())){
			presentCount--;
		}
		if(isBlank(metaData.getTrackTitle())){
			presentCount--;
		}
		if(isBlank(metaData.getAlbumTitle())){
			presentCount--;
		}
		// presentCount ends as the number of non-blank fields, so this holds only when it equals 2.
		// For example, with a blank artist and a present track and album, 3 - 1 = 2 and the lookup
		// is sent. With all three present (3) or two blank (1), nothing is sent.
		if(presentCount >= 2 && !(presentCount >= 3)){
			Intent lookupIntent = new Intent(context,MediaFindMetaDataService.class);
			lookupIntent.setAction(MediaFindMetaDataService.LOOKUP_METADATA);
			lookupIntent.putExtra(MediaFindMetaDataService.ALBUM, metaData.getAlbumTitle());
			lookupIntent.putExtra(MediaFindMetaDataService.TRACK, metaData.getTrackTitle());
			lookupIntent.putExtra(MediaFindMetaDataService.ARTIST, metaData.getArtist());
			lookupIntent.putExtra(MediaFindMetaDataService.PACKAGE, metaData.getPackageName());
			context.startService(lookupIntent);
		}
	}

	/**
	 * Treats null, the empty string and whitespace-only text alike. For example "  " trims to ""
	 * and counts as blank, while " a " does not.
	 */
	private static boolean isBlank(String val) {
		if (val == null || val.trim().length() <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * The two lookups can't both run, because each needs the other two fields non-blank and an
	 * intent from sendFindIntentIfReq has exactly one blank field. When the blank field is the
	 * track, neither runs and the values are forwarded unchanged. A lookup that finds nothing
	 * returns null, and that null is forwarded.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent : " + intent.getAction());

		String album = intent.getStringExtra(ALBUM);
		String track = intent.getStringExtra(TRACK);
		String artist = intent.getStringExtra(ARTIST);

		if (isBlank(artist) && !isBlank(track) && !isBlank(album)) {
			// find artist
			artist = findArtist(track,album);
		}
		if (isBlank(album) && !isBlank(track) && !isBlank(artist)) {
			// find album
			album = findAlbum(track,artist);
		}
		// The fix intent is sent on every call, so MediaIntentService.updateMetaData runs even
		// when the missing field is still blank.
		Intent fixIntent = new Intent(this, MediaIntentService.class);
		fixIntent.setAction(MediaIntentService.FIX_METADATA);
		fixIntent.putExtra(ALBUM, album);
		fixIntent.putExtra(TRACK, track);
		fixIntent.putExtra(ARTIST, artist);
		this.startService(fixIntent);

	}

	/**
	 * Matches rows whose ALBUM and TITLE equal the given values exactly, and takes ARTIST from the
	 * first row in title order. Returns null if the query returns no cursor or no rows. The
	 * selection uses ? placeholders, so the album and track text is bound as arguments.
	 */
	private String findArtist(String track, String album) {
		Log.d(TAG, "findArtist ('" + track + "','" + album	+ "')");
		Cursor cursor = null;
		String artist = null;
		try {
			String[] projection = { MediaStore.Audio.AudioColumns.DATA,
					MediaStore.Audio.AudioColumns._ID ,
					MediaStore.Audio.AudioColumns.TITLE,
					MediaStore.Audio.AudioColumns.DISPLAY_NAME,
					MediaStore.Audio.AudioColumns.MIME_TYPE,
					MediaStore.Audio.AudioColumns.ALBUM_ID,
					MediaStore.Audio.AudioColumns.ARTIST };
			String selection = MediaStore.Audio.AudioColumns.ALBUM + "=?"+" AND "+MediaStore.Audio.AudioColumns.TITLE+"=?";
			String[] selectionArgs = new String[] {album ,track };
			String sortOrder = MediaStore.Audio.AudioColumns.TITLE;
			cursor = this.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs, sortOrder);

			if (cursor != null && cursor.moveToFirst()) {
				artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
				String display = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
				Log.d(TAG, display + " : " + artist);
			} else {
				Log.d(TAG, "ALBUM_ID NOT FOUND");
			}
		} finally {
			// The cursor is closed in finally, so it is released even if reading a column throws.
			// Any exception from close itself is swallowed so that it can't replace the result or
			// the original exception.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return artist;
	}

	/**
	 * Same pattern as findArtist with ARTIST and TITLE as the keys. ALBUM has to be in the
	 * projection, because getColumnIndex looks up the album column in the returned cursor.
	 */
	private String findAlbum(String track,String artist){
		Log.d(TAG, "findAlbum ('" + track + "','" + artist	+ "')");
		Cursor cursor = null;
		String album = null;
		try {
			String[] projection = { MediaStore.Audio.AudioColumns.DATA,
					MediaStore.Audio.AudioColumns._ID ,
					MediaStore.Audio.AudioColumns.TITLE,
					MediaStore.Audio.AudioColumns.DISPLAY_NAME,
					MediaStore.Audio.AudioColumns.MIME_TYPE,
					MediaStore.Audio.AudioColumns.ALBUM_ID,
					MediaStore.Audio.AudioColumns.ALBUM,
					MediaStore.Audio.AudioColumns.ARTIST };
			String selection = MediaStore.Audio.AudioColumns.ARTIST + "=?"+" AND "+MediaStore.Audio.AudioColumns.TITLE+"=?";
			String[] selectionArgs = new String[] {artist ,track };
			String sortOrder = MediaStore.Audio.AudioColumns.TITLE;
			cursor = this.getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs, sortOrder);

			if (cursor != null && cursor.moveToFirst()) {
				album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
				String display = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
				Log.d(TAG, display + " : " + album);
			} else {
				Log.d(TAG, "ALBUM NOT FOUND");
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return album;
	}

}
