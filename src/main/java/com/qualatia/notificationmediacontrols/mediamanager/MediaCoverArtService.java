/*
 * IntentService that finds album art for the album name in the intent's Album extra, using two
 * MediaStore queries. The first track of that album, ordered by title, gives an album id, and that
 * id gives the album's art path. When a path exists it starts MediaIntentService with an
 * update-coverart action, the album name and a file Uri of the art; otherwise it only logs.
 * Intents are handled on the IntentService worker thread.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MediaCoverArtService extends IntentService
{
	public final static String TAG = "MediaCoverArtService";

	public final static String LOOKUP_COVERART = "com.qualatia.notificationmediacontrols.MediaCoverArtService.LOOKUP_COVERART";
	public final static String ALBUM = "Album";
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d(TAG,"onHandleIntent : "+intent.getAction());
		// getExtras() must not be null here; a missing Album value passes null, which getCoverArt
		// skips.
		getCoverArt(intent.getExtras().getString(ALBUM));
	}


	public MediaCoverArtService()
	{
		super("MediaCoverArtService");
	}
	

	private void getCoverArt(final String albumName)
	{
		Cursor mCursor = null;
		Cursor albumCursor = null;
		String albumid = null;
		
		// Indexes 2, 3, 5 and 6 (title, display name, album id, duration) are read below, so
		// reordering this array changes those lookups.
		final String[] PROJECTION = new String[] { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DURATION };

		try
		{
			// Null or empty names skip both queries, so no art intent is sent.
			if (albumName != null && albumName.length() > 0)
			{
				String where = MediaStore.Audio.Media.ALBUM + "=?";
				String whereVal[] = { albumName };
				String orderBy = MediaStore.Audio.Media.TITLE;

				mCursor = getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						PROJECTION, where, whereVal, orderBy);

				// Only the first row by title supplies the album id.
				if (mCursor.moveToFirst())
				{
					
					
					String albId = mCursor.getString(mCursor.getColumnIndex(PROJECTION[5]));
					
					
					Log.d(TAG,mCursor.getString(mCursor.getColumnIndex(PROJECTION[3]))+" : "+albId);
					Log.d(TAG,"DURATION - "+mCursor.getString(mCursor.getColumnIndex(PROJECTION[6]))+" : "+mCursor.getString(mCursor.getColumnIndex(PROJECTION[2]))+" : "+albId);

					albumid = albId;
				}else Log.d(TAG,"ALBUM_ID NOT FOUND");
				
				if(albumid!=null){
					albumCursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							new String[]{ MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID+ "=?",
							new String[]{albumid},
							null);
					
					if (albumCursor.moveToFirst())
					{
						String art = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));

						Log.d(TAG, "ART = "+art);
						
						if(art!=null){
					          Intent allArt = new Intent(this, MediaIntentService.class);
					          allArt.setAction("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_UPDATE_COVERART");
					          allArt.putExtra("Album", albumName);
					          // The art column holds a file path, so it is wrapped as a file Uri
					          // for the receiving service.
					          allArt.setData(Uri.fromFile(new File(art)));
						        startService(allArt);
						}

					}else Log.d(TAG,"ALBUM_ART NOT FOUND");
				}
			}

		}
		finally
		{
			
			// Close failures are swallowed so that closing one cursor cannot prevent the other
			// from closing or hide an earlier exception.
			if (albumCursor != null)
			{
				try
				{
					albumCursor.close();
				}
				catch (Exception e)
				{
				}
			}
			
			if (mCursor != null)
			{
				try
				{
					mCursor.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
