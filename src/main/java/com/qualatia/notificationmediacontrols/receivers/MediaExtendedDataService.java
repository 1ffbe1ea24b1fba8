/*
 * Looks up extra metadata for the current song, namely duration, year and track number, and pushes
 * it to the bound media service. It first queries the device MediaStore for an audio row matching
 * the album and title from the intent extras. Only when that finds nothing does it ask the Last.fm
 * web API through track.getInfo. If the artist is missing, it first searches Last.fm albums by
 * name, confirms the artist with a track search, and starts MediaIntentService with a fix-metadata
 * action. Binding follows a bind-in-onCreate and unbind-in-onDestroy pattern, and requests that
 * arrive before the binding are resubmitted with startService.
 */
package com.qualatia.notificationmediacontrols.receivers;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.qualatia.notificationmediacontrols.Utilities;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppServiceInterface;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;
import com.qualatia.notificationmediacontrols.utilities.JSONParser;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaExtendedDataService extends IntentService {

	/**
	 * Intent extra keys. Incoming requests are read with ALBUM, TITLE and ARTIST, while the
	 * outgoing fix-metadata intent uses ALBUM, TRACK and ARTIST.
	 */
	public static final String TRACK = "Track";
	public static final String ALBUM = "Album";
	public static final String ARTIST = "Artist";
	public static final String TITLE = "Title";
	public static final String TAG = "MediaExtendedDataService";
	 
		public MediaExtendedDataService(String name) {
			super(name);
		}

		public MediaExtendedDataService() {
			super("MediaExtendedDataService");
		}


		@Override
		public void onCreate() {
			super.onCreate();
			
			 Intent i = new Intent(MediaAppServiceInterface.class.getName()).setPackage(getPackageName());
		     this.getApplicationContext().bindService(i, myConnection, Context.BIND_AUTO_CREATE);

		    
		}

		
		@Override
		public void onDestroy() {
			this.getApplicationContext().unbindService(myConnection);
			super.onDestroy();
		}

 

		/**
		 * Set asynchronously by the connection callback. onHandleIntent checks it, and the Last.fm
		 * path uses it directly when sending results.
		 */
		MediaAppServiceInterface mediaAppService;
 
		private ServiceConnection myConnection = new ServiceConnection() {
 
		    @Override
		    public void onServiceConnected(ComponentName className, IBinder service) {
 
		        Log.d(TAG,"onServiceConnected!!!!! ");
		        mediaAppService = MediaAppServiceInterface.Stub.asInterface(service); 
		        Log.d(TAG,"onServiceConnected -  " + mediaAppService);
 	
		    }
 
		    @Override
		    public void onServiceDisconnected(ComponentName className) {
		        Log.d(TAG,"onServiceDisconnected!!!!! ");
		        mediaAppService = null;
		    }
		};
  
		@Override
		protected void onHandleIntent(Intent intent) {

			
			Log.d(TAG,"onHandleIntent : " + intent.getAction());
			if (mediaAppService == null) {
				// The binding is not ready yet, so the same intent is resubmitted to be handled
				// again later.
				startService(intent);
			} else {
				try {
					// found starts false, so the MediaStore lookup always runs. Last.fm is
					// consulted only when that lookup reports no match.
					boolean found = false;
					
					if (!found) found = getExtendedData(this,mediaAppService, intent.getExtras().getString(ALBUM),intent.getExtras().getString(TITLE));
					if (!found) getExtendedDataFromLastFm(intent.getExtras().getString(ALBUM),intent.getExtras().getString(ARTIST),intent.getExtras().getString(TITLE));
					
					
				} catch (Exception e) {
					Log.e(TAG,"Error processing request",e);
				}

			}
			
		}
	
		
		
		private boolean getExtendedData(Context context,MediaAppServiceInterface mediaAppService,String album,String title) throws RemoteException {
			String albumid = null;
    		final String[] projection = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.MIME_TYPE , MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK };


			boolean found = false;
			// An empty album or title returns false before any query, which sends the request on
			// to Last.fm.
			if ((album == null) || (album.length() <= 0)) return false;
			if ((title == null) || (title.length() <= 0)) return false;
			
			Cursor albumCursor = null;
    		try {
    	    		    	    			

    	    		// The selection matches album and title exactly through bound ? arguments and
    	    		// sorts by title. When several rows match, only the first row is used.
    	    		albumCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection , MediaStore.Audio.Media.ALBUM + "=? and " + MediaStore.Audio.Media.TITLE + "=?",new String[] {album,title}, MediaStore.Audio.Media.TITLE);

    	            // moveToFirst is false on an empty result, which leaves found false.
    	            if (albumCursor.moveToFirst()) {
    		           	albumid = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

    	           		Log.d(TAG,albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)) + " : " + albumid);

        	           	String duration = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
    	           		Log.d(TAG,"DURATION - " + duration + " : " + albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)) + " : " + albumid);
    	           		String year = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
    	           		Log.d(TAG,"YEAR - " + year + " : " + albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)) + " : " + albumid);
    	           		String track = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.TRACK));
    	           		Log.d(TAG,"TRACK - " + track + " : " + albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)) + " : " + albumid);
    	           		
    	     	
    	           		// Cursor values come back as strings. A null duration or track becomes -1;
    	           		// otherwise the value is parsed, so duration "215000" becomes 215000L and
    	           		// track "3" becomes 3. Year is passed as text and may be null.
    	           		mediaAppService.updateExtraMetaData(duration == null ? -1 : Long.valueOf(duration),year, track == null ? -1 : Integer.valueOf(track));
    	           		found = true;
    	            } else {
    	            	Log.d(TAG,"ALBUM_ID NOT FOUND");
    	            }

    		} finally {
    			// Closing in finally releases the cursor even when the service call throws. Errors
    			// from close are ignored.
    			if (albumCursor != null) try { albumCursor.close(); } catch (Exception e) {}
    		}
    		return found;
		}



		private  String getArtistFromLastFm(String album,String title) throws RemoteException {


			// A missing album or title returns an empty string, which getExtendedDataFromLastFm
			// treats the same as having no artist.
			if ((album == null) || (album.length() <= 0)) return "";
			if ((title == null) || (title.length() <= 0)) return "";


			// Creating JSON Parser instance
			JSONParser jParser = new JSONParser();
		    // Searches Last.fm albums by album name only. The artist is taken from the first
		    // result whose name equals the album exactly and whose artist passes
		    // checkArtistLastFm.
		    String url = "http://ws.audioscrobbler.com/2.0/?method=album.search&api_key=YOUR_LASTFM_API_KEY&album=" + URLEncoder.encode(album)+ "&format=json";
	        Log.d(TAG,"url : " + url);


		    // getting JSON string from URL
		    JSONObject json = jParser.getJSONFromUrl(url);


		    try {

		        // A response without results, albummatches or an album array throws JSONException,
		        // which is logged and ends in a null return.
		        JSONObject data = json.getJSONObject("results").getJSONObject("albummatches");

		        JSONArray array = data.getJSONArray("album");

		        // looping through all album matches
		        for(int x=0;x<array.length();x++){
		        	JSONObject object = array.getJSONObject(x);
		        	if (album.equals(object.getString("name"))) {
		        		String artist = object.getString("artist");
		        		if (checkArtistLastFm(album, artist,title)) {
		        			// Artist found, ask for the metadata to be fixed
		        			
							Intent updateIntent = new Intent(this, MediaIntentService.class);
							// Asks MediaIntentService to correct the stored metadata with the
							// confirmed artist, and the artist is then returned for the
							// track.getInfo lookup.
							updateIntent.setAction("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_FIX_METADATA");
							updateIntent.putExtra(ALBUM, album);
							updateIntent.putExtra(TRACK, title);
							updateIntent.putExtra(ARTIST, artist);


		        			startService(updateIntent);

					        return artist;
		        		}
		        	}



		        }


		    } catch (JSONException e) {
		        Log.d(TAG,"JSONException : " ,e);
		    }


			// Null when no album match yields a confirmed artist. The caller treats null and empty
			// the same way.
			return null;
			
			
		}


		private  boolean checkArtistLastFm(String album,String artist,String title) throws RemoteException {


		        // Creating JSON Parser instance
		        JSONParser jParser = new JSONParser();

		        String url = "http://ws.audioscrobbler.com/2.0/?method=track.search&" +
		                "api_key=YOUR_LASTFM_API_KEY&" +
		                "track=" + URLEncoder.encode(title)+ "&"+
		                "artist=" + URLEncoder.encode(artist)+ "&"+
		                "format=json";
		        Log.d(TAG,"url : " + url);


		        // getting JSON string from URL
		        JSONObject json = jParser.getJSONFromUrl(url);


		        try {

		            JSONObject data = json.getJSONObject("results").getJSONObject("trackmatches");

		            JSONArray array = data.getJSONArray("track");

		            // looping through all track matches
		            for(int x=0;x<array.length();x++){
		                JSONObject object = array.getJSONObject(x);
		                // A match needs the exact artist and a track name ending with the title.
		                // For example, a listing named "Live - Song" matches the title "Song".
		                if (object.getString("name").endsWith(title) && artist.equals(object.getString("artist"))) {
		                    
		                    return true;
		                }

		            }

		        } catch (JSONException e) {
		            Log.d(TAG,"JSONException : " ,e);
		        }


			// False when no listed track matches or the response cannot be parsed.
			return false;
			
			
		}

		private boolean getExtendedDataFromLastFm(String album,String artist,String track) throws RemoteException {
			if ((artist == null) || (artist.length() <= 0)) {
				// The artist search runs before the album and track checks below. It returns ""
				// itself when the album or track is missing, and in that case it makes no request.
				artist = getArtistFromLastFm(album, track);
			}
							
			if ((album == null) || (album.length() <= 0)) return false;
			if ((artist == null) || (artist.length() <= 0)) return false;
			if ((track == null) || (track.length() <= 0)) return false;


	        // Creating JSON Parser instance
	        JSONParser jParser = new JSONParser();

	        String url = "http://ws.audioscrobbler.com/2.0/?method=track.getInfo&" +
	                "api_key=YOUR_LASTFM_API_KEY&" +
	                "artist=" + URLEncoder.encode(artist)+ "&"+
	                "track=" + URLEncoder.encode(track)+ "&"+
	                "format=json";
	        Log.d(TAG,"url : " + url);


	        // getting JSON string from URL
	        JSONObject json = jParser.getJSONFromUrl(url);

	        
	        // A null response from the parser ends the lookup with no update.
	        if (json == null)  {
	            return false;
	        }
            
            Long duration = null;
			try {
				// If reading the duration fails, duration stays null, and that decides the return
				// value below. The track number is read in a separate try block, so either value
				// can be missing on its own.
				duration = json.getJSONObject("track").getLong("duration");
	    		Log.d(TAG,"Duration : " + duration + " : " + Utilities.songLengthString(duration));
			} catch (JSONException e) {
				e.printStackTrace();
			}
            

            
              String track_num = null;
      			try {
					JSONObject data = json.getJSONObject("track").getJSONObject("album");
					if (data != null) {
						JSONObject attr = data.getJSONObject("@attr");
						if (attr != null) {
							track_num = attr.getString("position");
		            		Log.d(TAG,"trackStr : " + track_num);

							
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
              

              // Only a found duration counts as success. Year is always sent as null here, and a
              // missing position becomes -1.
              if (duration != null) {
					Log.d(TAG,"mediaAppService : " +  mediaAppService);
  	           		mediaAppService.updateExtraMetaData(duration == null ? -1L : duration.longValue(), null, track_num == null ? -1 : Integer.valueOf(track_num));
  	           		return true;
             } else {
 	            	return false;
 	            }

	}

}
