/*
 * An IntentService that turns three action intents into media key requests on the app's bound
 * media service. A raw media button request takes its key code from the host of the intent's data
 * Uri. Smart pause and smart play send play-pause only when the player is playing, or not playing.
 * onCreate binds to the service through the application context and onDestroy unbinds. The binder
 * arrives asynchronously in myConnection and is kept in mediaAppService. A request that arrives
 * before the binding exists is handed back to startService so that it is processed again later.
 */
package com.qualatia.notificationmediacontrols.receivers;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppServiceInterface;
import com.qualatia.notificationmediacontrols.utilities.Duration;

public class MediaControlReciever extends IntentService {
	 
	private static final String TAG = "MediaControlReciever";
	/**
	 * For this action the key code is the data Uri's host, parsed with Integer.parseInt. A missing
	 * or non-numeric host throws, and the catch in onHandleIntent logs it.
	 */
	public static final String BROADCAST_MEDIA_BUTTON = "com.qualatia.notificationmediacontrols.MediaControlReciever.BROADCAST_MEDIA_BUTTON";
	public static final String SMART_PAUSE = "com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PAUSE";
	public static final String SMART_PLAY = "com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PLAY";

	 
		public MediaControlReciever(String name) {
			super(name);
		}

		public MediaControlReciever() {
			super("MediaControlReciever");
		}


		@Override
		public void onCreate() {
			super.onCreate();
			
			 // The intent names the AIDL interface and is limited to this app's package.
			 // BIND_AUTO_CREATE creates the service if it is not already running.
			 Intent i = new Intent(MediaAppServiceInterface.class.getName()).setPackage(getPackageName());
		     this.getApplicationContext().bindService(i, myConnection, Context.BIND_AUTO_CREATE);

		    
		}

		
		@Override
		public void onDestroy() {
			// Unbinding must use the same application context and connection object as the bind
			// call in onCreate.
			this.getApplicationContext().unbindService(myConnection);
			super.onDestroy();
		}

 

		/**
		 * Null until onServiceConnected runs, and null again after a disconnect. onHandleIntent
		 * checks it before each request.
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
		public void onHandleIntent(Intent intent) {

			Duration duration = new Duration().start();
			
			Log.d(TAG,"onHandleIntent : " + intent.getAction());
			// The binding is not ready yet, so the same intent is resubmitted instead of being
			// dropped. The timing log is skipped on this path.
			if (mediaAppService == null) {
				startService(intent);
			} else {
				// Any failure, such as a RemoteException or an unparsable data Uri, is logged and
				// that request is dropped.
				try {
					if (intent.getAction().equals(BROADCAST_MEDIA_BUTTON)) {
						mediaButton(mediaAppService,Integer.parseInt(intent.getData().getHost()));
					} else if (intent.getAction().equals(SMART_PAUSE)) {
						smartPause(mediaAppService);
						
					} else if (intent.getAction().equals(SMART_PLAY)) {
						smartPlay(mediaAppService);
					}
					
				} catch (Exception e) {
					Log.e(TAG,"Error processing request",e);
				}

				Log.d(TAG,"Total processing time = " + duration.stop().getTotalTime());
			}
			
		}


	   	private void mediaButton(MediaAppServiceInterface mediaAppService, int keycode) throws RemoteException {

	        // Some players need rewind / fast forward instead of previous / next
	        if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
	        	// Only previous and next are remapped, and only for packages listed in
	        	// needFFandRR: previous becomes rewind and next becomes fast forward. All other
	        	// keys pass through unchanged.
	        	String currPackage = mediaAppService.getCurrentPackageName();
	        	if ((currPackage != null) && (MediaAppService.needFFandRR.contains(currPackage))) {
	        		if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) keycode = KeyEvent.KEYCODE_MEDIA_REWIND;
	        		if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) keycode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
	        	}
	        }

	    	Log.d(TAG,"Got keycode " + keycode + " : " + KeyEvent.keyCodeToString(keycode));
	    	
			mediaAppService.handleMediaKeyEvent(keycode);
		}


		/**
		 * Check to see if music is playing, if so send a pause command.
		 *
		 * @param mediaAppService
		 * @throws RemoteException 
		 */

		private  void smartPause(MediaAppServiceInterface mediaAppService) throws RemoteException {
			int keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

			// The play state is read from the service at call time. When nothing is playing, no
			// key is sent, so repeating the request cannot toggle playback back on.
			if (mediaAppService.isPlaying()) {
				Log.d(TAG,"SmartPause : PLAYING");

				mediaButton(mediaAppService,keycode);

			} else {
				Log.d(TAG,"SmartPause : NOT PLAYING");

			}

		}	

		private  void smartPlay(MediaAppServiceInterface mediaAppService) throws RemoteException {
			int keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;

			// This mirrors smartPause: the play-pause key is sent only when nothing is playing, so
			// a track that is already playing is not paused.
			if (!mediaAppService.isPlaying()) {
				mediaButton(mediaAppService, keycode);

			}

		}
}
