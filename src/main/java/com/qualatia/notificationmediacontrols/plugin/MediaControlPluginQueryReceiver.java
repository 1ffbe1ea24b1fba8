/*
 * Answers the plugin host's condition queries about the current media state. It asks the media
 * service for its data only if that service is already running, builds a variable bundle, and
 * evaluates the query type stored in the condition's bundle. The "updated" queries compare the
 * current values with a snapshot kept in shared preferences under the query type. They report a
 * change in two steps: the query that detects the change saves the snapshot, sets a static resend
 * flag and calls notifyLocale. The next query of that type returns satisfied and clears the flag.
 */
package com.qualatia.notificationmediacontrols.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualatia.notificationmediacontrols.mediamanager.MediaAppRemote;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppServiceInterface;

import java.util.Locale;

public class MediaControlPluginQueryReceiver extends BroadcastReceiver {
    
	private static final String TAG = "MediaControlPluginQueryReceiver";
	
    
    /**
     * Constant for {@link #onReceive(Context, Intent)}'s result code
     * indicating the condition is satisfied.
     * <p>
     * The numeric value of this constant is {@value} .
     */
    public static final int RESULT_CONDITION_SATISFIED = 16;
    
    /**
     * Constant for {@link #onReceive(Context, Intent)}'s result code
     * indicating the condition is not satisfied.
     * <p>
     * The numeric value of this constant is {@value} .
     */
    public static final int RESULT_CONDITION_UNSATISFIED = 17;
	
	/**
	 * One flag per query type. These are static, so they live only as long as the process, and
	 * they are shared by every configured condition of the same type.
	 */
	static boolean resendCoverArtUpdated = false;
	static boolean resendTrackUpdated = false;
	static boolean resendAppUpdated = false;
	static boolean resendPlayUpdated = false;
	static boolean resendMetaData = false;
    
	/**
	 * Preference keys are a prefix plus the query type, for example "track" + "TRACK_UPDATED"
	 * gives "trackTRACK_UPDATED". Each query type therefore keeps its own snapshot.
	 */
	private static final String CONFIG_PREFIX_TRACK = "track";
	private static final String CONFIG_PREFIX_ALBUM = "album";
	private static final String CONFIG_PREFIX_ARTIST = "artist";
	private static final String CONFIG_PREFIX_APP = "app";
	private static final String CONFIG_PREFIX_PLAYING = "playing";
	private static final String CONFIG_PREFIX_COVERART = "coverart";
	
	public static String PREFS_NAME = "com.qualatia.notificationmediacontrols.plugin.prefs";

	@Override
	public void onReceive(Context context, Intent onReceiveIntent) {
		if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(onReceiveIntent.getAction())) {
			Log.e(TAG,
					String.format(Locale.US, "Received unexpected Intent action %s", onReceiveIntent.getAction())); //$NON-NLS-1$
			return;
		}
		
		Log.d(TAG, "Before peek");


		final Intent mediaServiceIntent = new Intent(context, MediaAppRemote.class);
		// peekService only returns a binder for a service that is already bound. It never starts
		// one, so when the media service is not running no result code or extras are set here.
		final IBinder service = peekService(context, mediaServiceIntent);
		if (service == null) {
			Log.i(TAG, "MediaAppService not active, don't handling media keys.");
		} else {
			MediaAppServiceInterface mediaService = MediaAppServiceInterface.Stub.asInterface(service);
			if (mediaService != null) {
		
				// satisfySuccess selects the result code. internalSuccess records that a change
				// was either detected or consumed, which decides whether notifyLocale is called.
				boolean satisfySuccess = false;
				boolean internalSuccess = false;
				String internalAction = "UNKNOWN";
								
				try {
					
					Bundle bundle = onReceiveIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

					SharedPreferences settings = getMainConfig(context);
					// The stored placeholder, or "---" when none is saved, is passed on to build
					// the variable bundle.
					String defaultNA = settings.getString("defaultNAString", "---");
									
					Bundle mediaBundle = PluginUtil.getAllDataBundle(mediaService, defaultNA);
					
					// The query type is used both for the log line and as the suffix of the
					// snapshot preference keys.
					internalAction = bundle.getString(PluginConstants.QUERY_ACTION_TAG);
					if (PluginConstants.QUERY_ACTION_IS_PLAYING.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						String isPlaying = mediaBundle.getString("%isplaying");
						// Only the exact string "true" counts as playing.
						if (isPlaying.equals("true")) {
							satisfySuccess = true;
						}
						
					} else if (PluginConstants.QUERY_ACTION_IS_NOT_PLAYING.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						String isPlaying = mediaBundle.getString("%isplaying");
						// Any value other than "true" counts as not playing.
						if (!isPlaying.equals("true")) {
							satisfySuccess = true;
						}
					} else if (PluginConstants.QUERY_ACTION_METADATA_UPDATED.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						OldData oldData = getOldData(context, internalAction);
						
						// A change was found on the previous query, so this query reports
						// satisfied and clears the flag. The snapshot was already saved then.
						if (resendMetaData) {
							satisfySuccess = true;
							resendMetaData = false;
							internalSuccess = true;
						} else if (testApp(oldData, mediaBundle) || testPlaying(oldData, mediaBundle)
								|| testTrack(oldData, mediaBundle) || testCoverart(oldData, mediaBundle)) {
							// The query that detects a change leaves satisfySuccess false. The
							// satisfied result comes on the following query, once the flag is set.
							resendMetaData = true;
							internalSuccess = true;
							
							// Saving the new values means the same change is not detected again on
							// the next comparison.
							updateOldData(context, internalAction, mediaBundle);
						}	
						
					// check if album, track, or artist has been updated	
					} else if (PluginConstants.QUERY_ACTION_TRACK_UPDATED.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						OldData oldData = getOldData(context, internalAction);
						
						if (resendTrackUpdated) {
							satisfySuccess = true;
							resendTrackUpdated = false;
							internalSuccess = true;
						} else if (testTrack(oldData, mediaBundle)) {
							Log.d(TAG, "Track : DIFF");

							resendTrackUpdated = true;
							internalSuccess = true;

							updateOldData(context, internalAction, mediaBundle);
						}
						
					// check if active app has been updated
					} else if (PluginConstants.QUERY_ACTION_APP_UPDATED.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						OldData oldData = getOldData(context, internalAction);
						
						if (resendAppUpdated) {
							satisfySuccess = true;
							resendAppUpdated = false;
							internalSuccess = true;
						} else if (testApp(oldData, mediaBundle)) {
							resendAppUpdated = true;
							internalSuccess = true;
							updateOldData(context, internalAction, mediaBundle);
						}
						
					// check if play state has been updated
					} else if (PluginConstants.QUERY_ACTION_PLAY_STATE_UPDATED.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						OldData oldData = getOldData(context, internalAction);
						
						if (resendPlayUpdated) {
							satisfySuccess = true;
							resendPlayUpdated = false;
							internalSuccess = true;
						} else if (testPlaying(oldData, mediaBundle)) {
							internalSuccess = true;
							resendPlayUpdated = true;
							
							updateOldData(context, internalAction, mediaBundle);
						}
						
					// check if cover art has been updated
					} else if (PluginConstants.QUERY_ACTION_COVERART_UPDATED.equals(bundle.getString(PluginConstants.QUERY_ACTION_TAG))) {
						OldData oldData = getOldData(context, internalAction);
						
						if (resendCoverArtUpdated) {
							satisfySuccess = true;
							resendCoverArtUpdated = false;
							internalSuccess = true;
						} else if (testCoverart(oldData, mediaBundle)) {
							internalSuccess = true;
							resendCoverArtUpdated = true;
							
							updateOldData(context, internalAction, mediaBundle);
						}
					} 
					
					// The media variables are attached whatever the outcome, including for the
					// play-state queries. Passing true creates the extras bundle if it is missing.
					getResultExtras(true).putBundle("net.dinglisch.android.tasker.extras.VARIABLES", mediaBundle);

				} catch (RemoteException e) {
					e.printStackTrace();
				}

                Log.d(TAG, "Query : " + internalAction + " : " + satisfySuccess + " : " + internalSuccess);                
				if (satisfySuccess) {
					setResultCode(RESULT_CONDITION_SATISFIED);
				} else {
					setResultCode(RESULT_CONDITION_UNSATISFIED);
				}
				
				// Called only when a change was detected or a pending flag was consumed. It is not
				// called for the plain playing and not-playing checks.
				if (internalSuccess) {
					try {
						mediaService.notifyLocale();
					} catch (RemoteException e) {
						// service went away; nothing to notify
					}
				}
				
			}
		}
	
	}

	/**
	 * This preference file is separate from PREFS_NAME, which holds the snapshots.
	 */
	private SharedPreferences getMainConfig(Context mContext) {
		return mContext.getSharedPreferences("mainConfig", Context.MODE_PRIVATE);
	}
	
	/**
	 * Snapshot of the values last seen for one query type. A missing entry reads as null, or ""
	 * for the play state, and compareString treats null and "" as equal.
	 */
	class OldData {
		String oldTrack = null;
		String oldAlbum = null;
		String oldArtist = null;
		String oldApp = null;
		String oldCoverart = null;
		String oldPlaying = "";
	}
	
	/**
	 * Never returns null. On a fresh install every field is empty, so the first query with a
	 * non-empty current value counts as a change. For example, the track "Song" compared with a
	 * missing entry gives "" against "Song".
	 */
	private OldData getOldData(Context context, String internalAction) {
		OldData oldData = new OldData();
		
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
	    oldData.oldTrack = settings.getString(CONFIG_PREFIX_TRACK + internalAction, null);
	    oldData.oldAlbum = settings.getString(CONFIG_PREFIX_ALBUM + internalAction, null);
	    oldData.oldArtist = settings.getString(CONFIG_PREFIX_ARTIST + internalAction, null);
	    oldData.oldApp = settings.getString(CONFIG_PREFIX_APP + internalAction, null);
	    oldData.oldPlaying = settings.getString(CONFIG_PREFIX_PLAYING + internalAction, "");
	    oldData.oldCoverart = settings.getString(CONFIG_PREFIX_COVERART + internalAction, null);		

	    return oldData;
	}
	
	private String safeString(String s) {
	   return s == null ? "" : s;
	}
	
	/**
	 * Null-tolerant equality: null and "" are equal, while "a" and "b" are not.
	 */
	private boolean compareString(String s1, String s2) {
		return safeString(s1).equals(safeString(s2));
	}
	
	/**
	 * Stores all six current values under the given query type. commit writes synchronously, so
	 * the next query reads the new snapshot.
	 */
	public void updateOldData(Context context, String internalAction, Bundle mediaBundle) {
		final SharedPreferences.Editor settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

		settings.putString(CONFIG_PREFIX_TRACK + internalAction, mediaBundle.getString("%track"));
		settings.putString(CONFIG_PREFIX_ALBUM + internalAction, mediaBundle.getString("%album"));
		settings.putString(CONFIG_PREFIX_ARTIST + internalAction, mediaBundle.getString("%artist"));
		settings.putString(CONFIG_PREFIX_APP + internalAction, mediaBundle.getString("%packagename"));
		settings.putString(CONFIG_PREFIX_PLAYING + internalAction, mediaBundle.getString("%isplaying"));
		settings.putString(CONFIG_PREFIX_COVERART + internalAction, mediaBundle.getString("%coverart_uri"));
		
		settings.commit();		
	}
	
	/**
	 * True when the track, album or artist differs from the snapshot.
	 */
	public boolean testTrack(OldData oldData, Bundle mediaBundle) {
		return oldData == null || (
				!compareString(mediaBundle.getString("%track"), oldData.oldTrack) ||
				!compareString(mediaBundle.getString("%album"), oldData.oldAlbum) ||
				!compareString(mediaBundle.getString("%artist"), oldData.oldArtist));
	}
	
	public boolean testApp(OldData oldData, Bundle mediaBundle) {
		// Compares package names, so a switch to another player app counts as a change.
		return oldData == null || !compareString(oldData.oldApp, mediaBundle.getString("%packagename"));
	}
	
	public boolean testPlaying(OldData oldData, Bundle mediaBundle) {
		// Compares the play-state string, so a change from "true" to "false" in either direction
		// counts.
		return oldData == null || !compareString(oldData.oldPlaying, mediaBundle.getString("%isplaying"));
	}
	
	public boolean testCoverart(OldData oldData, Bundle mediaBundle) {
		// Compares the cover art URI string rather than the image itself.
		return oldData == null || !compareString(oldData.oldCoverart, mediaBundle.getString("%coverart_uri"));
	}
	
}
