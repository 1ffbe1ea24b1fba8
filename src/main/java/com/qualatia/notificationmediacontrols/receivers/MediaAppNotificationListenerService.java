/*
 * Receives media client callbacks from the platform's RemoteController listener and forwards them
 * to a MediaAppService held in a static field. Play-state changes set the current status and then
 * ask the service to check it. Metadata updates push artist, title, album and duration, and
 * replace the cover art when the title changes, before asking for a refresh. The client-change,
 * metadata and play-state callbacks each first call checkCurrentMediaApp, which tells the service
 * when the active media package changes. The notification and position callbacks only log.
 */
package com.qualatia.notificationmediacontrols.receivers;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.qualatia.notificationmediacontrols.mediamanager.CollectionMode;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppNotificationListenerService extends NotificationListenerService implements RemoteController.OnClientUpdateListener ,  RemoteControlClient.OnPlaybackPositionUpdateListener {
	
	 static final String TAG = "MediaAppNotificationListenerService";
	 /**
	  * This field is static, so the value stored by the one-argument constructor is also seen by
	  * instances built with the no-argument constructor, which leaves it unchanged.
	  */
	 private static MediaAppService mediaAppService = null;


	 public MediaAppNotificationListenerService() {
		 super();
	 }
	 
	public MediaAppNotificationListenerService(MediaAppService service) {
		super();
		mediaAppService = service;
	}

	/**
	 * Held per instance and compared with the current package so that the service is told about a
	 * package only when it differs from the last one reported.
	 */
	private String lastPackage = null;
	
	@Override
	public void onClientChange(boolean clearing) {
		Log.d(TAG,"onClientChange : " + clearing);

		checkCurrentMediaApp();

		// Only a clearing change forces the status to stopped before the status check. A
		// non-clearing change just rechecks the current app.
		if ((mediaAppService != null) && (clearing)) {
			mediaAppService.setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_STOPPED);
			mediaAppService.checkMediaStatus(false,false);
		}
  

	}

	private void checkCurrentMediaApp() {
		String packagename = mediaAppService.getCurrentApplication();
		
		// A package is forwarded only when it is non-null, the service reports it as both a media
		// package and a known package, its name does not contain this app's own package fragment,
		// and it differs from lastPackage. Repeated callbacks from the same player therefore
		// produce a single update.
		if ((packagename != null) && (mediaAppService.isMediaPackage(packagename)) && (mediaAppService.isKnownPackage(packagename)) && !packagename.contains("notificationmediacontrols") && ((lastPackage == null) || (!lastPackage.equals(packagename)))) {
			lastPackage = packagename;
			mediaAppService.updatePackageForNotification(packagename);
		}

		
	}

	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
		checkCurrentMediaApp();

		String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
		String title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
		String album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
		Long duration = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1);
		// getLong returns the -1 default when the metadata has no duration, and turning that into
		// null passes "unknown" to updateMetaData instead of -1.
		if (duration == -1) duration = null;
		Bitmap bitmap = metadataEditor.getBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,null);

		Log.d(TAG,"onClientMetadataUpdate artist : " + artist);
		Log.d(TAG,"onClientMetadataUpdate album : " + album);
		Log.d(TAG,"onClientMetadataUpdate title : " + title);
		Log.d(TAG,"onClientMetadataUpdate duration : " + duration);
		Log.d(TAG,"onClientMetadataUpdate : bitmap : " + (bitmap == null ? "null" : "bitmap"));
		Log.d(TAG,"onClientMetadataUpdate :class : " + metadataEditor.getClass().getName());
		// The title is read before updateMetaData so that the check below compares against the
		// value held before this update. Cover art is replaced when the old title was null or
		// differs, such as "Song A" to "Song B", but not on repeat updates for the same title.
		String oldTitle = mediaAppService.getTrackName();
		mediaAppService.updateMetaData(artist, title, album, duration,CollectionMode.ADVANCED,false);
		if ((oldTitle == null) || (!oldTitle.equals(title)))
		mediaAppService.updateCoverArt(title, bitmap);
    	mediaAppService.update();

    	metadataEditor.clear();
	}

	@Override
	public void onClientPlaybackStateUpdate(int state) {
		Log.d(TAG,"onClientPlaybackStateUpdate : " + state);

		checkCurrentMediaApp();

		mediaAppService.setCurrentMediaStatus(state);
		mediaAppService.checkMediaStatus(false,false);
	}

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
			long currentPosMs, float speed) {
		Log.d(TAG,"onClientPlaybackStateUpdate : " + state + " : " + stateChangeTimeMs + " : " + currentPosMs + " : " + speed);
		
		checkCurrentMediaApp();

		// Same handling as the one-argument overload. The change time, position and speed are only
		// logged.
		mediaAppService.setCurrentMediaStatus(state);
		mediaAppService.checkMediaStatus(false,false);
	}

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) {
		Log.d(TAG,"onClientTransportControlUpdate : " + transportControlFlags);
	}

	@Override
	public void onPlaybackPositionUpdate(long newPositionMs) {
		Log.d(TAG,"onPlaybackPositionUpdate : " + newPositionMs);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d(TAG,"onNotificationPosted : " + sbn.getPackageName());

	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d(TAG,"onNotificationRemoved : " + sbn.getPackageName());


	}

	public void onNotificationPosted3(StatusBarNotification sbn) {
		Log.d(TAG,"onNotificationPosted : " + sbn.getPackageName());
	}


}
