/*
 * Service that gives clients a MediaAppServiceInterface binder and forwards each call to
 * MediaAppService, which it binds on creation. Until that binding connects, and after it drops,
 * isReady() is false and each call returns null or false or does nothing, so clients must check
 * isReady or handle empty results. The binding is released in onDestroy.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

public class MediaAppRemote extends Service {

	private static final String TAG = "MediaControlPluginQueryReceiver";

	/**
	 * Set by myConnection; null before the connection and after a disconnect, which is exactly
	 * what isReady tests.
	 */
	private MediaAppService mediaAppService;



	@Override
	public void onCreate() {
		super.onCreate();
		Intent serviceIntent = new Intent(this, MediaAppService.class);
		this.bindService(serviceIntent, myConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unbindService(myConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the same binder to every client, even before MediaAppService has connected.
		return mBinder;
	}

	private ServiceConnection myConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// Bound to MediaAppService, cast the IBinder and get the service instance
			MediaAppService.MyMediaAppServiceBinder binder = (MediaAppService.MyMediaAppServiceBinder) service;
			mediaAppService = binder.getService();

		}

		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the reference makes every binder method fall back to its empty result until
			// a reconnect sets it again.
			mediaAppService = null;
		}
	};
	
	
	/**
	 * Each method checks isReady first and returns null or false, or skips the call, instead of
	 * throwing back to the client.
	 */
	private final MediaAppServiceInterface.Stub mBinder = new MediaAppServiceInterface.Stub() {
		@Override
		public String getArtistName()throws RemoteException{
			return isReady() ? mediaAppService.getArtistName(): null;
		}
		

		@Override
		public String getAlbumName()throws RemoteException{
			return isReady() ? mediaAppService.getAlbumName(): null;
		}
		

		@Override
		public String getTrackName()throws RemoteException{
			return isReady() ? mediaAppService.getTrackName(): null;
		}
		

		@Override
		public boolean isPlaying()throws RemoteException{
			return isReady() ? mediaAppService.isPlaying(): false;
		}

	  @Override
	  public String getCurrentAppName(){
	    return isReady() ? mediaAppService.getCurrentAppName(): null;
	  }

    @Override
	  public String getCurrentPackageName(){
	    return isReady() ? mediaAppService.getCurrentPackageName(): null;
	  }

		@Override
		public boolean isReady(){
			// Calls the outer service's isReady explicitly, because an unqualified isReady() here
			// would call this method itself.
			return MediaAppRemote.this.isReady();
		}

		@Override
		public void notifyLocale(){
			if(isReady())mediaAppService.notifyLocale();
		}

	  @Override
	  public Uri getCoverArtUri(){
	    return isReady() ? mediaAppService.getCoverArtUri(): null;
	  }

		@Override
		public void handleMediaKeyEvent(final int key){
			if(isReady())mediaAppService.handleMediaKeyEvent(key);
		}

		@Override
		public void checkPlayingTime(){
			if(isReady())mediaAppService.checkPlayingTime();
		}

		@Override
		public void updateExtraMetaData(final long trackDuration, final String year, final int trackNum){
			if(isReady())mediaAppService.updateExtraMetaData(trackDuration, year, trackNum);
		}
	};


	protected boolean isReady(){
		return mediaAppService != null;
	}
	
}
