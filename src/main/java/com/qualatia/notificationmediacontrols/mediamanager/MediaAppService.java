/*
 * Tracks which media player app is active and what it is playing, and pushes that state to
 * home-screen widgets, this app's notification and other apps through broadcasts. Player data
 * arrives mainly as messages in metaDataHandler, which a remote-control display registration
 * feeds: a RemoteController on KitKat and later, hidden AudioManager methods reached by reflection
 * before that. Player data also arrives through the public update methods. checkMediaStatus is the
 * hub: it recomputes the playing flag and the active app, then refreshes widgets, local listeners
 * and external variables. State is shared through the mMetadata record (persisted by
 * MediaConfigSqlHelper when dirty), the "CURRENT_MEDIA" and "mainConfig" preference files, and
 * static bitmap caches keyed by widget id. onCreate must run before other calls, since it creates
 * dbHelper and registers the display.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.IRemoteControlDisplay;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.qualatia.notificationmediacontrols.MyServiceComparator;
import com.qualatia.notificationmediacontrols.NotificationViewService;
import com.qualatia.notificationmediacontrols.Utilities;
import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.metadata.InstalledApp;
import com.qualatia.notificationmediacontrols.mediamanager.metadata.InstalledAppComparator;
import com.qualatia.notificationmediacontrols.mediamanager.sqllite.MediaConfigSqlHelper;
import com.qualatia.notificationmediacontrols.plugin.MediaControlQueryPlugin;
import com.qualatia.notificationmediacontrols.plugin.PluginUtil;
import com.qualatia.notificationmediacontrols.receivers.MediaAppNotificationListenerService;
import com.qualatia.notificationmediacontrols.receivers.MediaControlReciever;
import com.qualatia.notificationmediacontrols.receivers.MediaExtendedDataService;
import com.qualatia.notificationmediacontrols.receivers.PlayingProgressReceiver;
import com.qualatia.notificationmediacontrols.utilities.Duration;
import com.qualatia.notificationmediacontrols.widget.MediaAppBigWidget;
import com.qualatia.notificationmediacontrols.widget.MediaAppBigWidget2;
import com.qualatia.notificationmediacontrols.widget.MediaAppBigWidget3;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget10;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget2;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget3;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget4;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget5;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget6;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget7;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget8;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients bind and receive this very instance through MyMediaAppServiceBinder, so its public
 * methods run on the caller's thread; the only locking in the class is on MediaAppService.class
 * around the artwork statics.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MediaAppService extends Service { 

	private static final String TAG = "MediaAppService";
	/**
	 * Local broadcast sent whenever the stored list of media apps may have changed: after
	 * removeMediaApp, addMediaApp and the startup scan in calculateSupported.
	 */
	public static final String MSG_SUPPORTED_LOADED = "MediaAppService-MSG_SUPPORTED_LOADED";
	/**
	 * Local broadcast sent by checkMediaStatus when the playing flag or active app changed, or
	 * when a caller forces a refresh.
	 */
	public static final String MSG_MEDIA_STATUS_UPDATED = "MediaAppService-MSG_MEDIA_STATUS_UPDATED";
	/**
	 * Preference file that remembers the active player package across service restarts;
	 * getActiveMediaApp reads it lazily and updateActiveMediaApp writes it.
	 */
	public static final String MEDIA_SERVICE_STATE = "MediaAppServiceStateConfig";
	public static final String MEDIA_SERVICE_STATE_ACTIVE_APP = "activeMediaApp";
	/**
	 * Key in the "CURRENT_MEDIA" file holding the name of the newest saved cover-art file,
	 * relative to the mu_coverart pictures directory that getCoverArtUri rebuilds.
	 */
	public static final String CURRENT_COVERART_FILE = "currentCoverart";
	/**
	 * Name of the preference file for the live playback record returned by getConfig: play state,
	 * player package and the play/pause timestamps below.
	 */
	private final String CURRENT_MEDIA = "CURRENT_MEDIA";
	/**
	 * Holds a RemoteControlClient play state; -1 means never set, which getCurrentPlayingStatus
	 * treats as unknown and answers from AudioManager instead.
	 */
	private final String CURRENT_MEDIA_STATUS = "CURRENT_MEDIA_STATUS";
	private final String CURRENT_MEDIA_PACKAGE = "CURRENT_MEDIA_PACKAGE";
	private final String IS_PLAYING = "IS_PLAYING";
	/**
	 * Timing keys in milliseconds of wall-clock time; PLAY_TOTAL_TIME is play time accumulated
	 * before the current run, and a start time of 0 means no run or pause is in progress.
	 */
	private final String PAUSE_START_TIME = "PAUSE_START_TIME";
	private final String PLAY_TOTAL_TIME = "PLAY_TOTAL_TIME";
	private final String PLAY_START_TIME = "PLAY_START_TIME";
	/**
	 * Static caches keyed by app widget id, shared with the widget classes and outliving any one
	 * service instance; readers drop entries whose bitmap was recycled elsewhere.
	 */
	private static SparseArray<Bitmap> backgroundCache = new SparseArray<Bitmap>();
	private static SparseArray<Bitmap> borderCache = new SparseArray<Bitmap>();
	private static SparseArray<CoverArtItem> coverArtCache = new SparseArray<CoverArtItem>();
	/**
	 * Returns the cached background or null; a recycled entry is removed and reported as missing
	 * so the caller redraws instead of drawing a dead bitmap.
	 */
	public static Bitmap getBackGround(int widgetId) {
		Bitmap bitmap = backgroundCache.get(widgetId); 
		if (bitmap != null && bitmap.isRecycled()) {
			removeBackGround(widgetId);
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Recycles before removing so the pixel memory is released at once instead of waiting for
	 * collection; a second call finds nothing and does nothing.
	 */
	public static void removeBackGround(int widgetId) {
		Bitmap oldBitmap = backgroundCache.get(widgetId);
		if (oldBitmap != null && !oldBitmap.isRecycled()) {
			oldBitmap.recycle();
		}
		backgroundCache.remove(widgetId);
	}
	
	/**
	 * Replacing an entry here does not recycle the bitmap it displaces; only removeBackGround does
	 * that.
	 */
	public static void addBackGround(int widgetId, Bitmap bitmap) {
		backgroundCache.put(widgetId, bitmap); 
	}
	
	/**
	 * Same rule as getBackGround: a recycled border counts as absent and is evicted on read.
	 */
	public static Bitmap getBorder(int widgetId) {
		Bitmap bitmap = borderCache.get(widgetId); 
		if (bitmap != null && bitmap.isRecycled()) {
			removeBorder(widgetId);
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Like addBackGround, overwriting an entry leaves the old bitmap unrecycled.
	 */
	public static void addBorder(int widgetId, Bitmap bitmap) {
		borderCache.put(widgetId, bitmap); 
	}
	public static void removeBorder(int widgetId) {
		Bitmap bitmap = borderCache.get(widgetId); 
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
		borderCache.remove(widgetId);
	}
	/**
	 * Returns the cached art only if its bitmap is live and its id equals the requested id;
	 * otherwise the stale entry is recycled and evicted and null returned. Example: cached id 7,
	 * requested 8, so the entry is dropped and the caller must load art for 8.
	 */
	public static CoverArtItem getWidgetCoverArt(int widgetId, long id) {
		CoverArtItem item = coverArtCache.get(widgetId);
		if (item == null || item.bitmap == null) {
			item = null;
		} else 
			if (item.bitmap.isRecycled()) {
			removeWidgetCoverArt(widgetId);
			item = null;
		}
		if (item != null && item.id != id) {
			removeWidgetCoverArt(widgetId);
			item = null;
		}
		return item;
	}
	
	/**
	 * Recycles the bitmap unless it is null or already recycled, then removes the entry; an absent
	 * id is a no-op.
	 */
	public static void removeWidgetCoverArt(int widgetId) {
		CoverArtItem item = coverArtCache.get(widgetId);
		if (item != null && item.bitmap != null && !item.bitmap.isRecycled()) {
			item.bitmap.recycle();
		}
		
		coverArtCache.remove(widgetId);
	}
	
	/**
	 * Removing first recycles any previous bitmap for the widget, so replacing art never leaks the
	 * old image.
	 */
	public static void addWidgetCoverArt(int widgetId, CoverArtItem item) {
		removeWidgetCoverArt(widgetId);
		coverArtCache.put(widgetId, item);
	}
	
	/**
	 * Created in onCreate; almost every method reads or writes the media app list and metadata
	 * through it, and isKnownPackage guards against it still being null.
	 */
	private MediaConfigSqlHelper dbHelper;

	/**
	 * Acts only when the helper reports that the stored list changed. It then clears the active
	 * app if it was this package, announces the new list, and re-runs checkMediaStatus, forced
	 * when the active app was cleared and with now set so the metadata-based lookup is skipped.
	 */
	public void removeMediaApp(String packageName) throws PackageManager.NameNotFoundException { 
		if (dbHelper.removeMediaApp(packageName, isSupportedApp(packageName))) {
			boolean appReset = this.resetCurrentApp(packageName);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MediaAppService.MSG_SUPPORTED_LOADED));
			checkMediaStatus(appReset, true);
		}	
	}
	
	/**
	 * Returns true when in-memory state was cleared: when no app is active or the active app is
	 * this package. Setting isPlaying and isAlive to null makes the next updateIsPlaying and
	 * updateActiveMediaApp report a change, which forces a full refresh.
	 */
	private boolean resetCurrentApp(String packageName) {
		boolean result;
		if (activeMediaApp != null && !activeMediaApp.getPackageName().equals(packageName)) {
			result = false;
		} else {
			activeMediaApp = null;
			isPlaying = null;
			isAlive = null;
			result = true;
		}
		return result;
	}
	
	/**
	 * Same flow as removeMediaApp, but now is false, so the package recorded in the metadata can
	 * be chosen as active again right away.
	 */
	public void addMediaApp(String packageName) { 
		if (dbHelper.addMediaApp(packageName, isSupportedApp(packageName))) {
			boolean appReset = this.resetCurrentApp(packageName);
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MediaAppService.MSG_SUPPORTED_LOADED));
			checkMediaStatus(appReset, false);
		}
	}

	/**
	 * Falls back to the bundled question icon when no player is active; the cast requires the
	 * player's icon to be a BitmapDrawable.
	 */
	public Bitmap getActiveMediaAppIcon() {
		Bitmap icon;
		if (this.getActiveMediaApp() == null) {
			icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.question_icon);
		} else {
			Drawable drawable = this.getPackageManager().getApplicationIcon(this.getActiveMediaApp().getApplicationInfo());
			icon = ((BitmapDrawable) drawable).getBitmap();
		}
		return icon;
	}

	/**
	 * Request code 0 is shared by both variants, but the force flag lives in the action, and
	 * actions take part in PendingIntent matching, so the forced and normal refresh intents stay
	 * distinct.
	 */
	public PendingIntent getRefreshPendingIntent(boolean forceRefresh) {
		return PendingIntent.getService(this, 0, createRefreshIntent(this, forceRefresh), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Static so that widget and receiver code without a service instance can build the same
	 * refresh intent for Repeater.
	 */
	public static Intent createRefreshIntent(Context context, boolean forceRefresh) {
		Intent intent;
		if (forceRefresh) {
			intent = new Intent("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_FORCE_REFRESH_VIEW");
		} else {
			intent = new Intent("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_REFRESH_VIEW");
		}
		intent.setClass(context, Repeater.class);
		return intent;
	}

	/**
	 * Chooses the tap target for the active-app icon: this app's own launcher while no player is
	 * active, otherwise the player's launcher.
	 */
	public PendingIntent getActiveMediaAppPendingIntent() {
		Intent intent = null;
		if (this.getActiveMediaApp() == null) {
			intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		}
		if (intent == null) {
			intent = this.getPackageManager().getLaunchIntentForPackage(this.getActiveMediaApp().getPackageName());
		}
		// A player without a launcher activity gets no tap action.
		return intent == null ? null : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Always opens this app's own launch activity, whatever player is active.
	 */
	public PendingIntent getSelfPendingIntent() {
		Intent selfIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		return PendingIntent.getActivity(this, 0, selfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Generation number of the current remote-control client, taken from MSG_SET_GENERATION_ID;
	 * state and metadata messages whose arg1 differs are treated as stale.
	 */
	private int mClientGeneration;
	/**
	 * Static media-button PendingIntent of the last client that registered; processMediaKeyEvent
	 * sends keys through it in sticky mode, and updateActiveMediaApp clears it when the player
	 * changes.
	 */
	static PendingIntent lastClientIntent = null;
	
	/**
	 * Used to bind MediaAppRemote in onCreate; the callbacks do nothing, and binding with
	 * BIND_AUTO_CREATE creates that service and keeps it running until onDestroy unbinds.
	 */
	private ServiceConnection myConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
 		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
 			
		}
	};
	/**
	 * Registration handles: mIRCD for the reflection path before KitKat, mRemoteController for
	 * KitKat and later; unRegisterRemoteControlDisplay nulls whichever one is set.
	 */
	private IRemoteControlDisplayWeak mIRCD = null;
	private RemoteController mRemoteController = null;
	/**
	 * The current player's metadata record. It starts empty with a null package, which getMetadata
	 * treats as not yet loaded. It is replaced from dbHelper when the player changes, and its
	 * dirty flag decides whether update persists it.
	 */
	private Metadata mMetadata = new Metadata();
	private AudioManager audioManager = null;
	/**
	 * Players for which smart notification mode keeps this app's own notification running, as
	 * checked by doesNotsupportNotification.
	 */
	private final Set<String> defaultDumbApps = new HashSet<String>(
			Arrays.asList("com.pandora.android", "com.slacker.radio", "com.amazon.mp3", "de.stohelit.audiobookplayer"));
	/**
	 * Built-in package list consulted by isSupportedApp; calculateSupported adds the installed,
	 * launchable ones to the database at startup.
	 */
	private final Set<String> defaultSupportedApps = new HashSet<String>(
			Arrays.asList("com.spotify.mobile.android.ui",  
						  "com.stitcher.app",
						  "com.google.android.music", 
						  "com.pandora.android", 
						  "au.com.shiftyjelly.pocketcasts",
						  "com.htc.music", 
						  "fm.last.android", 
						  "com.sec.android.app.music", 
						  "com.amazon.mp3", 
						  "com.miui.player", 
						  "com.real.IMP", 
						  "com.sonyericsson.music",
						  "com.rdio.android",
						  "com.samsung.sec.android.MusicPlayer",
						  "com.andrew.apollo",
						  "com.clearchannel.iheartradio.controller", 
						  "com.ad60.songza", 
						  "com.slacker.radio", 
						  "com.tbig.playerpro",
						  "com.tbig.playerprotrial", 
						  "com.maxmpz.audioplayer",
						  "com.audible.application",
						  "de.stohelit.audiobookplayer",		
						  "de.stohelit.folderplayer",
						  "com.underwood.now_playing",
						  "com.underwood.now_playing2",
						  "another.music.player",
						  "com.simplecity.amp_pro"));

	/**
	 * Public set of players whose previous and next keys handleMediaKeyEvent turns into rewind and
	 * fast forward.
	 */
	public static final Set<String> needFFandRR = new HashSet<String>(Arrays.asList(
			"com.audible.application",
			"de.stohelit.audiobookplayer"));

	/**
	 * A null activeMediaApp means not loaded yet, and getActiveMediaApp restores it from
	 * preferences. isPlaying and isAlive are tri-state: null makes the next comparison count as a
	 * change.
	 */
	private MediaApp activeMediaApp = null;
	private Boolean isPlaying = null;
	private Boolean isAlive = null;
	/**
	 * Static copies of the last reported artist, track and album, set by MSG_SET_METADATA;
	 * getLastAlbum uses them to key artwork that arrives afterwards.
	 */
	static String lastArtist = null ;
	static String lastTrack = null;
	static String lastAlbum = null;
	/**
	 * One-shot timer that debounces artwork messages; each MSG_SET_ARTWORK cancels it and makes a
	 * new one, since a cancelled Timer cannot be scheduled again.
	 */
	static Timer coverArtTimer = null;
	/**
	 * lastBitmap is the newest artwork, guarded by the MediaAppService.class lock; lastBitmapAlbum
	 * is its album key, and savedBitmapAlbum is the key last processed, so art is processed only
	 * when the two differ.
	 */
	static Bitmap lastBitmap = null;
	static String lastBitmapAlbum = null;
	static String savedBitmapAlbum = null;
	/**
	 * At most one pending NotifyTask per widget id; all tasks share one Timer thread, which
	 * onDestroy cancels.
	 */
	private Map<Integer, NotifyTask> notifyTasks = new HashMap<Integer, NotifyTask>();
	private Timer notifyTimer = new Timer();

	/**
	 * One-shot task run on the notifyTimer thread that asks MediaIntentService to notify the given
	 * widget. It cancels itself after running, but its map entry stays until the next
	 * notifyForHidden call replaces it.
	 */
	class NotifyTask extends TimerTask {
		private int widgetId = -1; 
		public NotifyTask(int widgetId) {
			this.widgetId = widgetId;
		}
		@Override
		public void run() {
			Log.d(TAG, "NotifyTask for " + widgetId);
            Intent intent = new Intent("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_NOTIFY_WIDGET");
        	intent.putExtra("WIDGET_ID", widgetId);
        	intent.setClass(MediaAppService.this, MediaIntentService.class);
        	MediaAppService.this.startService(intent);
    		cancel();
		}
	}
	/**
	 * Returned by onBind; local clients cast the IBinder to this class and call getService to
	 * reach the service object directly.
	 */
	public class MyMediaAppServiceBinder extends Binder {

		public MediaAppService getService() {
			return MediaAppService.this;
		}
	}

	/**
	 * Order matters: dbHelper and audioManager must exist before registration, because the
	 * re-register and reflection paths use this.audioManager, and calculateSupported writes
	 * through dbHelper.
	 */
	@Override
	public void onCreate() {
		super.onCreate();  
		Log.d(TAG, "onCreate");
		dbHelper = new MediaConfigSqlHelper(this);
		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE); 
		this.enableRemoteControlDisplay(this.isRemoteControlDisplayEnabled());
		// Paired with Repeater.stop in onDestroy.
		Repeater.start(this);
		calculateSupported(); 
		Intent intent = new Intent(this, MediaAppRemote.class);
        // BIND_ABOVE_CLIENT gives MediaAppRemote a higher importance than this service for as long
        // as the binding holds.
        bindService(intent, myConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
	}

	/**
	 * Undoes onCreate. After notifyTimer.cancel any pending NotifyTask is dropped, and
	 * notifyForHidden would throw IllegalStateException, because a cancelled Timer accepts no new
	 * tasks.
	 */
	@Override
	public void onDestroy() { 
		Log.d(TAG, "onDestroy");
		Repeater.stop(this);
		notifyTimer.cancel();
		unbindService(myConnection);
		enableRemoteControlDisplay(false);
		super.onDestroy();
	}

	/**
	 * Scans installed packages and stores each one that has a launcher intent, is on the built-in
	 * list and is not flagged as removed in dbHelper. Every such addMediaApp call may broadcast
	 * and re-check status on its own, and one final broadcast follows the scan.
	 */
	private void calculateSupported() { 
		for (PackageInfo pi : this.getPackageManager().getInstalledPackages(
                PackageManager.GET_SERVICES)) { 
			if (this.getPackageManager().getLaunchIntentForPackage(pi.packageName) != null) { 
				if (isSupportedApp(pi.packageName)) {
					if (!dbHelper.supportedMediaAppRemoved(pi.packageName)) {
						addMediaApp(pi.packageName);
					}
				}
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MediaAppService.MSG_SUPPORTED_LOADED));
	}

	/**
	 * Checks only the hardcoded set, not the database, so apps the user added by hand are never
	 * "supported" here.
	 */
	private boolean isSupportedApp(String packageName) {
		return defaultSupportedApps.contains(packageName);
	}
	

	/**
	 * Linear scan over a fresh database query on each call; getInstalledApps calls it once per
	 * launchable app when skipConfig is set.
	 */
	public boolean isApplicationInfoMediaApp(ApplicationInfo ai) {
		for (MediaApp mediaApp : this.getSupportedMediaApps()) {
			if (mediaApp.getPackageName().equals(ai.packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a display entry with the icon and label for each stored app; the last argument flags
	 * whether it is on the built-in list, and the result is sorted by InstalledAppComparator.
	 */
	public Collection<InstalledApp> getKnownMediaApps() {
		List<InstalledApp> installedApps = new ArrayList<InstalledApp>();
		for (MediaApp mediaApp : this.getSupportedMediaApps()) {
			installedApps
					.add(new InstalledApp(this.getPackageManager()
							.getApplicationIcon(mediaApp.getApplicationInfo()),
							this.getPackageManager()
									.getApplicationLabel(
											mediaApp.getApplicationInfo())
									.toString(), mediaApp.getPackageName(),
							isSupportedApp(mediaApp.getPackageName())));
		}
		Collections.sort(installedApps, new InstalledAppComparator());
		return installedApps;
	}

	/**
	 * Lists launchable apps for selection. skipConfig drops those already stored as media apps,
	 * this app's own package is always left out, and the result is sorted like getKnownMediaApps.
	 */
	public Collection<InstalledApp> getInstalledApps(boolean skipConfig) {
		List<InstalledApp> installedApps = new ArrayList<InstalledApp>();
		List<ApplicationInfo> packages = this.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : packages) {
			if (this.getPackageManager().getLaunchIntentForPackage(
					appInfo.packageName) != null) {
				if (!skipConfig || !isApplicationInfoMediaApp(appInfo)) { 
					if (!getApplicationInfo().packageName.equals(appInfo.packageName)) {
						installedApps.add(new InstalledApp(this
								.getPackageManager().getApplicationIcon(appInfo), this
								.getPackageManager().getApplicationLabel(appInfo)
								.toString(), appInfo.packageName, isSupportedApp(appInfo.packageName)));	
					}
				}
			}
		}
		Collections.sort(installedApps, new InstalledAppComparator());
		return installedApps;
	}

	/**
	 * Queries the database on every call; nothing is cached here.
	 */
	public Collection<MediaApp> getSupportedMediaApps() {
		return dbHelper.getAllMediaApps(this);
	}

	/**
	 * Restores the active app lazily from preferences. "UNKNOWN" is the default for an absent key;
	 * a saved package that is no longer stored, including "NONE", leaves the field null, so the
	 * lookup repeats on later calls.
	 */
	public MediaApp getActiveMediaApp() {
		if (activeMediaApp == null) {
			SharedPreferences prefs = this.getSharedPreferences(
					MEDIA_SERVICE_STATE, Context.MODE_PRIVATE);
			String packageName = prefs.getString(
					MEDIA_SERVICE_STATE_ACTIVE_APP, "UNKNOWN");
			if (!"UNKNOWN".equals(packageName)) {
				for (MediaApp mediaApp : this.getSupportedMediaApps()) {
					if (mediaApp.getPackageName().equals(packageName)) {
						activeMediaApp = mediaApp;
						break;
					}
				}
 			}
		}
		return activeMediaApp;
	}
	
	/**
	 * Null when no player is active; otherwise the player's label as the package manager reports
	 * it.
	 */
	public String getCurrentAppName(){ 
		MediaApp mediaApp = this.getActiveMediaApp(); 
		return mediaApp == null ? null :  this.getPackageManager()
				.getApplicationLabel(mediaApp.getApplicationInfo()).toString();
	}
	
	/**
	 * Null when no player is active.
	 */
	public String getCurrentPackageName(){ 
		MediaApp mediaApp = this.getActiveMediaApp(); 
		return mediaApp == null ? null :  mediaApp.getPackageName();
	} 

	/**
	 * Example of the remapping below: KEYCODE_MEDIA_NEXT while the current media package is in
	 * needFFandRR becomes KEYCODE_MEDIA_FAST_FORWARD. With the openIfDead option, a player that is
	 * not alive is launched instead, and the key press is consumed by that launch.
	 */
	public void handleMediaKeyEvent(int keycode) {
		// these players get rewind / fast forward instead of previous / next
		if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			String currPackage = this.getCurrentMediaPackageName();
			if (currPackage != null && needFFandRR.contains(currPackage)) {
				if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
					keycode = KeyEvent.KEYCODE_MEDIA_REWIND;
				}
				if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
					keycode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
				}
			}
		}
		// The remapped keycode is what gets dispatched or dropped below; openIfDead defaults to
		// false when unset.
		SharedPreferences prefs = this.getMainConfig();
		boolean openIfDead = prefs.getBoolean("openIfDead", false);
		if (openIfDead) {
			Metadata data = this.getMetadata();
			MediaApp mediaApp = this.getActiveMediaApp();
			if (mediaApp != null && !this.isMediaAppAlive(mediaApp)) {
				Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(data.getPackageName());
				// A player without a launcher activity cannot be opened, so it gets the key.
				if (launchIntent != null) {
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(launchIntent);
					return;
				}
			}
		}
		// A press is sent as an ACTION_DOWN stamped one millisecond before the ACTION_UP, and both
		// halves go through the same dispatch route in processMediaKeyEvent.
		long eventTime = SystemClock.uptimeMillis();
		long downTime = eventTime - 1;
		processMediaKeyEvent(new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, keycode, 0));
		processMediaKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keycode, 0));
	}

	/**
	 * Tries up to four routes in order, each only if no earlier one set dispatched: the last
	 * client's PendingIntent and the stored receiver class, both in sticky mode only; then the
	 * hidden audio service by reflection; then an ordered broadcast to the metadata package. A
	 * reflection call that returns normally counts as dispatched, so the last route runs only when
	 * reflection throws.
	 */
	private void processMediaKeyEvent(KeyEvent keyEvent) {
		boolean dispatched = false;
		boolean useSticky = this.getMainConfig().getBoolean("useSticky", false);
		if (useSticky && lastClientIntent != null) {
			try {
				String packageName;
				// getCreatorPackage exists from API 17; older releases fall back to
				// getTargetPackage, and the name is only logged here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					packageName = lastClientIntent.getIntentSender().getCreatorPackage();
				} else {
					packageName = lastClientIntent.getIntentSender().getTargetPackage();
				}
				Log.d(TAG, "handleMediaKeyEvent Sticky > Start : " + packageName);
				Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
				lastClientIntent.send(this, 0, intent);
				dispatched = true;
				Log.d(TAG, "handleMediaKeyEvent > Finish");
			} catch (PendingIntent.CanceledException e) {
				Log.d(TAG, "handleMediaKeyEvent > Failed");
				Log.e(TAG, "Error sending intent for media button up: " + e);
				e.printStackTrace();
			}
		}
		if (!dispatched && useSticky) {
			Metadata data = this.getMetadata();
			// "UNKNOWN" is the placeholder meaning no broadcast receiver class is recorded for the
			// player.
			if (data != null && !"UNKNOWN".equals(data.getBroadCastClass())) {
				Log.d(TAG, "directMode > " + data.getBroadCastClass());
				Intent intent = new Intent();
				intent.setClassName(data.getPackageName(), data.getBroadCastClass());
				intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
				intent.setAction(Intent.ACTION_MEDIA_BUTTON);
				this.sendBroadcast(intent);
				dispatched = true;
			}
		}
		if (!dispatched) {
			// hand the key event to the audio service directly
			try {
				// ServiceManager and IAudioService are hidden framework classes reached by
				// reflection; any failure, such as a missing class or method or a security error,
				// lands in the catch and falls through to the broadcast route.
				IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
						.getDeclaredMethod("checkService", String.class).invoke(null, Context.AUDIO_SERVICE);
				Object audioService = Class.forName("android.media.IAudioService$Stub")
						.getDeclaredMethod("asInterface", IBinder.class).invoke(null, binder);
				Class.forName("android.media.IAudioService").getDeclaredMethod("dispatchMediaKeyEvent", KeyEvent.class)
						.invoke(audioService, keyEvent);
				dispatched = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// setPackage limits the ordered broadcast to the player's own receivers; it is skipped
		// when no metadata package is known.
		if (!dispatched && this.getMetadata().getPackageName() != null) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
			intent.setPackage(this.getMetadata().getPackageName());
			this.sendOrderedBroadcast(intent, null);
		}
	}
	

	/**
	 * Null, meaning not yet computed, counts as not playing.
	 */
	public boolean isPlaying() {
		return this.isPlaying == null ? false : this.isPlaying;
	}
	/**
	 * Returns true whenever the in-memory flag changes or was null. Timing and persistence happen
	 * only when the stored IS_PLAYING differs, so a restart in the same state keeps the timers.
	 * Example: play at time T sets PLAY_START to T; pausing 30 s later sets PAUSE_START to now,
	 * adds 30000 to PLAY_TOTAL_TIME and zeroes PLAY_START.
	 */
	private boolean updateIsPlaying(boolean isPlaying) {
		boolean result = false; 
		Boolean configIsPlaying = this.getConfig().getBoolean(IS_PLAYING, false);
		if (this.isPlaying == null || isPlaying != this.isPlaying) {
			this.isPlaying = isPlaying;
			result = true;
			if (configIsPlaying != isPlaying) {
				SharedPreferences.Editor ePrefs = this.getConfig().edit();
	            AlarmManager alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE); 
	            Intent intent = new Intent(this, PlayingProgressReceiver.class);
	            // Same component and request code as in checkPlayingTime, so this is the same
	            // PendingIntent, and the cancel below also stops the progress alarm loop it sets.
	            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (isPlaying) { 
					ePrefs.putLong(PAUSE_START_TIME, 0);
					ePrefs.putLong(PLAY_START_TIME, System.currentTimeMillis());
					// The progress alarm is started only with the sendSongProgress option;
					// checkPlayingTime then sets the same alarm one second ahead each time while
					// playing.
					if (getMainConfig().getBoolean("sendSongProgress", false)) {
						alarmMgr.set(AlarmManager.RTC_WAKEUP, 1000, alarmIntent);
					}
				} else {
					ePrefs.putLong(PAUSE_START_TIME, System.currentTimeMillis());
					// getTotalPlaytime is read before PLAY_START_TIME is zeroed in the same edit,
					// so the current run is still included in the stored total.
					ePrefs.putLong(PLAY_TOTAL_TIME, getTotalPlaytime());
					ePrefs.putLong(PLAY_START_TIME, 0);
					alarmMgr.cancel(alarmIntent);
				}
				ePrefs.putBoolean(IS_PLAYING, isPlaying); 
				ePrefs.commit();
			}
		}
		return result;
	}

	/**
	 * Stored total plus the running play time, if any. Example: PLAY_TOTAL_TIME 60000 and
	 * PLAY_START_TIME 15000 ms ago give 75000; while paused PLAY_START_TIME is 0 and only 60000 is
	 * returned.
	 */
	public long getTotalPlaytime() {
		SharedPreferences prefs = this.getConfig();
		long previousPlaytime = prefs.getLong(PLAY_TOTAL_TIME, 0);
		long playStartTime = prefs.getLong(PLAY_START_TIME, 0);
		if (playStartTime > 0) {
			long currentPlaytime = System.currentTimeMillis() - playStartTime;
			previousPlaytime += currentPlaytime;
		}
		return previousPlaytime;
	}
	
	/**
	 * The stored play state is trusted only when it belongs to the active app, is known (not
	 * negative) and the metadata is in ADVANCED mode. Otherwise AudioManager.isMusicActive
	 * answers, which reflects music from any app.
	 */
	public boolean getCurrentPlayingStatus() {
		boolean result;
		MediaApp mediaApp = this.getActiveMediaApp();
		if (mediaApp == null || !mediaApp.getPackageName().equals(getCurrentMediaPackageName()) ||  getCurrentMediaStatus() < 0 || this.isLegacyMode()) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			result = audio.isMusicActive();
			Log.d(TAG, "getCurrentPlayingStatus : " + getCurrentMediaStatus() + " : " + result);
		} else {
			Log.d(TAG, "getCurrentPlayingStatus : " + getCurrentMediaStatus() + " : " + RemoteControlClient.PLAYSTATE_PLAYING);
			switch (getCurrentMediaStatus()) {
			case RemoteControlClient.PLAYSTATE_PLAYING:
				result = true;
				break;
			default:
				result = false;
				break;
				}
		}
		return result; 
	}

	/**
	 * A null newApp never replaces the active app. A different app clears lastClientIntent and the
	 * metadata, then persists the package. Separately, a change in the app's alive status also
	 * returns true, so widgets refresh when a player starts or dies.
	 */
	private boolean updateActiveMediaApp(MediaApp newApp) {
		boolean result = false; 
		if (newApp == null) {
			result = false;
		} else if (this.activeMediaApp == null) {
			result = true;
		} else if (!newApp.equals(this.activeMediaApp)) {
			result = true;
		}
		if (result) {
			activeMediaApp = newApp; 
			lastClientIntent = null;
			mMetadata.clearAll();
			SharedPreferences prefs = this.getSharedPreferences(
					MEDIA_SERVICE_STATE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			if (activeMediaApp == null) {
				edit.putString(MEDIA_SERVICE_STATE_ACTIVE_APP, "NONE");
			} else {
				edit.putString(MEDIA_SERVICE_STATE_ACTIVE_APP,
					activeMediaApp.getPackageName());
			}
			edit.commit();
		}
		if (activeMediaApp != null) { 
			boolean mediaAppIsAlive = this.isMediaAppAlive(activeMediaApp);
			if (this.isAlive == null || this.isAlive != mediaAppIsAlive) {
				this.isAlive = mediaAppIsAlive;
				result = true;
			} 
		}
		return result;
	}

	/**
	 * Does nothing unless showNotification is on; force starts the notification service even in
	 * smart mode, otherwise smartNotification decides.
	 */
	public void startNotification(boolean force) {
		SharedPreferences prefs = this.getMainConfig();
		boolean useNotification = prefs.getBoolean("showNotification", false);
		if (useNotification) {
			boolean smartNotification = prefs.getBoolean("smartNotification", false);
			if (force || !smartNotification) {
				this.startService(new Intent(this.getApplicationContext(), NotificationViewService.class));
			} else { 
				smartNotification();
			}
		}
	}

	/**
	 * Replaces any pending task for the widget, so only the latest request fires; seconds is
	 * turned into a delay in milliseconds, for example 5 gives 5000 ms.
	 */
	public void notifyForHidden(final int appWidgetId, long seconds) {
		NotifyTask task = notifyTasks.get(appWidgetId);
		if (task != null) {
			task.cancel();
		}
		task = new NotifyTask(appWidgetId); 
		notifyTasks.put(appWidgetId, task);
		notifyTimer.schedule(task, seconds * 1000);
	}
	
	public void stopNotification() {
		this.stopService(new Intent(this.getApplicationContext(), NotificationViewService.class));
	}

	/**
	 * Without smart mode the notification is started only while playing and never stopped here. In
	 * smart mode it is stopped for players not in defaultDumbApps, and started for listed players
	 * while playing.
	 */
	private void smartNotification() {
		SharedPreferences prefs = getMainConfig();
		boolean useNotification = prefs.getBoolean("showNotification", false);
		if (useNotification) { 
			boolean smartNotification = prefs.getBoolean("smartNotification", false);
			if (!smartNotification) {
				if (this.isPlaying()) {
					this.startService(new Intent(getApplicationContext(), NotificationViewService.class));	
				}	
			} else {
				Metadata data = this.getMetadata();
				if (data != null) {
					boolean supportsNotifications = !doesNotsupportNotification(data.getPackageName());
					if (supportsNotifications) {
						Log.d(TAG, "Stop notification service");
						this.stopService(new Intent(getApplicationContext(), NotificationViewService.class));
					} else {
						Log.d(TAG, "Start notification service");
						if (this.isPlaying()) {
							this.startService(new Intent(getApplicationContext(), NotificationViewService.class));	
						}
					}	
				}
			}
		}
	}

	/**
	 * A null package is treated as supporting notifications.
	 */
	private boolean doesNotsupportNotification(String packageName) {
		return packageName == null ? false : defaultDumbApps.contains(packageName);
	} 
	
	public void updateWidget() {
		updateWidget(-1);
	}
	
	/**
	 * Refreshes every widget provider class in turn; each reads state back from this service.
	 */
	public void updateWidget(int appWidgetId) {
		MediaAppBigWidget.updateWidget(this);
		MediaAppBigWidget2.updateWidget(this);
		MediaAppBigWidget3.updateWidget(this);
		MediaAppSmallWidget.updateWidget(this);
		MediaAppSmallWidget2.updateWidget(this);
		MediaAppSmallWidget3.updateWidget(this);
		MediaAppSmallWidget4.updateWidget(this);
		MediaAppSmallWidget5.updateWidget(this);
		MediaAppSmallWidget6.updateWidget(this);
		MediaAppSmallWidget7.updateWidget(this); 
		MediaAppSmallWidget8.updateWidget(this); 
		MediaAppSmallWidget9.updateWidget(this); 
		MediaAppSmallWidget10.updateWidget(this); 
	}

	/**
	 * The order matters: the playing flag first, then the active app, which may reset the
	 * metadata. External variables and the plug-in host are notified only on a real change, while
	 * widgets and local listeners refresh on a change or when forced. Returns whether anything
	 * changed.
	 */
	public boolean checkMediaStatus(boolean force, boolean now) {
		boolean updated = false;
		if (this.updateIsPlaying(this.getCurrentPlayingStatus())) {
			updated = true;
			if (this.isPlaying()) { 
				smartNotification();
			}
		}
		if (this.updateActiveMediaApp(getCurrentMediaApp(now))) {
			updated = true; 
			smartNotification();
		} 
		if (updated) { 
			sendMetadataToExternal();
			this.notifyLocale();
		}
		if (updated || force) { 
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MSG_MEDIA_STATUS_UPDATED));
			updateWidget();
		}
		return updated;
	}

	/**
	 * Alive if any check passes: a service of the app matches a running process, a task has the
	 * app at base and top, or a service of it has bound clients. An empty process list gives false
	 * without running the other checks.
	 */
	public boolean isMediaAppAlive(MediaApp mediaApp) {
		boolean result = false;   
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE); 
		for (ActivityManager.RunningAppProcessInfo runningInfo : manager
				.getRunningAppProcesses()) { 
			if (mediaApp.hasService(runningInfo) || this.hasActiveTask(mediaApp) || this.hasActiveService(mediaApp)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Needs running activities with both the base and the top activity from the player's package,
	 * so a task the player merely started inside another app does not count.
	 */
	private boolean hasActiveTask(MediaApp mediaInfo) {
		boolean result = false;
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager
				.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (task.numRunning > 0) {
				if (mediaInfo.getPackageName().equals(
						task.baseActivity.getPackageName())) {
					if (task.topActivity != null) {
						if (task.topActivity.getPackageName().equals(
								mediaInfo.getPackageName())) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * clientCount above zero means at least one client is bound to the service.
	 */
	private boolean hasActiveService(MediaApp mediaInfo) {
		boolean result = false;
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			if (service.clientCount > 0) {
				if (mediaInfo.hasService(service)) {
					result = true;
					break;
				}	
			}
		} 
		return result;
	}

	/**
	 * Looks first at the package in the metadata unless now is set, then falls back to a search of
	 * running services when the useLegacy option is on; whatever is found becomes the stored
	 * current media package.
	 */
	private MediaApp getCurrentMediaApp(boolean now) { 
		MediaApp result =  null;
		if (!now) {
			result = getCurrentMediaAppByMediaManager();
		}
		if (result != null) { 
			Log.d(TAG, "getCurrentMediaApp > Found by getCurrentMediaAppByMediaManager : " + result.getPackageName());
		}
		if (result == null && this.getMainConfig().getBoolean("useLegacy", false)) {
			result = getCurrentMediaAppBySearching();
			if (result != null) { 
				Log.d(TAG, "getCurrentMediaApp > Found by getCurrentMediaAppBySearching : " + result.getPackageName());
			}
		} 
		if (result == null) {
			Log.d(TAG, "getCurrentMediaApp (" + now + ")> NOT FOUND!!!");
		} else {
			this.setCurrentMediaPackageName(result.getPackageName());
		}
		return result;
	}

	/**
	 * Reads mMetadata directly rather than through getMetadata, so there is no database fallback;
	 * the package is stored as a media app first, so a newly seen player can be found in the list
	 * that follows.
	 */
	private MediaApp getCurrentMediaAppByMediaManager() {
		MediaApp app = null;
		String packageName = this.mMetadata.getPackageName();
		if (packageName != null) {
			addMediaApp(packageName);
			for (MediaApp mediaApp : this.getSupportedMediaApps()) { 
				if (mediaApp.getPackageName().equals(packageName)) {
					app = mediaApp;
					break;
				}
			}
		}
		return app;
	}
	
	/**
	 * Considers only foreground services, in MyServiceComparator order. The active app wins when
	 * one of its services matches; otherwise the first stored app that owns the service is taken,
	 * and the outer loop stops at the first match.
	 */
	public MediaApp getCurrentMediaAppBySearching() {
		MediaApp mediaApp = null;
		ArrayList<ActivityManager.RunningServiceInfo> activeServices = new ArrayList<ActivityManager.RunningServiceInfo>();
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		activeServices.addAll(am.getRunningServices(Integer.MAX_VALUE)); 
		Collections.sort(activeServices, new MyServiceComparator());
		for (ActivityManager.RunningServiceInfo service : activeServices) { 
			if (service.foreground) {
				if (getActiveMediaApp() != null) {
					if (getActiveMediaApp().hasService(service) ) {
						mediaApp = getActiveMediaApp();
						break;
					}
				}
				for (MediaApp app : this.getSupportedMediaApps()) {
					if (app.hasService(service)) {
						mediaApp = app;
						break;
					}
				}
				if (mediaApp != null) {
					break;
				}
			}
		}
		if (mediaApp != null) {	
			Log.d(TAG, "Service FOUND > " + mediaApp.getPackageName());
		}
		return mediaApp;
	}
	
    /**
     * Using the widget id as request code gives each widget its own PendingIntent; with a shared
     * code, FLAG_UPDATE_CURRENT would overwrite the WIDGET_ID extra of the others.
     */
    public PendingIntent getShowHiddenPendingIntent(int appWidgetId) {
        Intent serviceIntent = new Intent("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_NOTIFY_SHOW_WIDGET");
        serviceIntent.setClass(this, MediaIntentService.class);
        serviceIntent.putExtra("WIDGET_ID", appWidgetId);
        return PendingIntent.getService(this, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    public PendingIntent getMediaButtonPendingIntent(int keycode) {
		Intent serviceIntent = new Intent(
				"com.qualatia.notificationmediacontrols.MediaControlReciever.BROADCAST_MEDIA_BUTTON");
		serviceIntent.setClass(this, MediaControlReciever.class);
		serviceIntent.setData(Uri.parse("http://" + keycode)); 
		return PendingIntent.getService(this, 0, serviceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT); 
	}
	/**
	 * Wires the left rewind button to a player-specific broadcast action.
	 */
	protected void addAdditionalPendingIntentsForValidPlayer(Context context, RemoteViews views) {
		addIntent(context, views, "com.audible.application.app.ACTION_BACK_30", R.id.rewindButtonLeft);
	}
    
    /**
     * Request code 0 is shared, but the action differs per call, so PendingIntents for different
     * actions do not replace one another.
     */
    protected void addIntent(Context context, RemoteViews parentRemoteView, String action, int resourceId) {
        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent , PendingIntent.FLAG_UPDATE_CURRENT);
        parentRemoteView.setOnClickPendingIntent(resourceId, pendingIntent);
    }
    
    public void enableRemoteControlDisplay(boolean enabled) {
    	if (enabled) {
    		registerRemoteControlDisplay();
    	} else {
    		unRegisterRemoteControlDisplay();
    	}
    }

    /**
     * Reads the useRemoteControl option, which counts as on when it was never set.
     */
    public boolean isRemoteControlDisplayEnabled() {
    	return this.getSharedPreferences("mainConfig", 
				MODE_PRIVATE).getBoolean("useRemoteControl", true);
    }
    
    /**
     * Drops any existing registration before registering again, so a stale controller or display
     * is not left behind.
     */
    public void forceRegisterRemoteControlDisplay() {
    	this.unRegisterRemoteControlDisplay();
    	this.registerRemoteControlDisplay();
    }
    
    /**
     * Does nothing while the option is off. From KitKat a RemoteController is made once and kept
     * only if AudioManager accepts it; an existing one is re-registered, and a refusal tears
     * everything down. Earlier releases register mIRCD through hidden AudioManager methods: from
     * JELLY_BEAN_MR2 the three-argument form with a 600 by 600 artwork size, before that the
     * one-argument form. Any exception unregisters.
     */
    public void registerRemoteControlDisplay() {
    	
    	Log.d(TAG, "registerRemoteControlDisplay > 001");
    	if (isRemoteControlDisplayEnabled()) {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		try {
	    			if (this.mRemoteController == null) { 
	 	    			
	 	    		   AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
	 	    		   // The listener is built with this service; setArtworkConfiguration asks for
	 	    		   // artwork of at most 600 by 600 pixels.
	 	    		   RemoteController remoteController = new RemoteController(this, new MediaAppNotificationListenerService(this));
	 	   	 	       remoteController.setArtworkConfiguration(600, 600);
	 	   	 	       if (audioManager.registerRemoteController(remoteController)) {
		 	   	 	   	   this.mRemoteController  = remoteController;
		 	   	 	   }
	    			} else {
	    				boolean success = this.audioManager.registerRemoteController(this.mRemoteController);
	    				if (!success) {
	    					this.unRegisterRemoteControlDisplay();
	    				}
	    			}
	    		} catch (Exception e) { 
	    			this.unRegisterRemoteControlDisplay();
	    		}
	    	} else {
				try { 
					if (mIRCD == null) {
						// The weak display wrapper posts its callbacks to metaDataHandler, which
						// is how the reflection path reaches the message switch below.
						mIRCD = new IRemoteControlDisplayWeak(metaDataHandler);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						Method methodRegisterRemoteControlDisplay = AudioManager.class.getDeclaredMethod("registerRemoteControlDisplay", IRemoteControlDisplay.class, int.class, int.class);
						methodRegisterRemoteControlDisplay.invoke(this.audioManager, mIRCD, 600, 600);
					} else {
						Method methodRegisterRemoteControlDisplay = AudioManager.class.getDeclaredMethod("registerRemoteControlDisplay", IRemoteControlDisplay.class);
						methodRegisterRemoteControlDisplay.invoke(this.audioManager, mIRCD);
					}
				} catch (Exception e) { 
					this.unRegisterRemoteControlDisplay(); 
				} 
	    	}
    	}
    }
    

    /**
     * Also gated by the option, so it does nothing while the option is off. Unregistering the
     * reflection display can fail silently, but the handle is nulled in every case.
     */
    public void unRegisterRemoteControlDisplay() {
    	if (isRemoteControlDisplayEnabled()) {
			if (mIRCD != null) {
				try {
					Method methodUnRegisterRemoteControlDisplay;
					methodUnRegisterRemoteControlDisplay = AudioManager.class
							.getDeclaredMethod("unregisterRemoteControlDisplay",
									IRemoteControlDisplay.class);
					methodUnRegisterRemoteControlDisplay.invoke(this.audioManager,
							mIRCD);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mIRCD = null;
			}
			if (mRemoteController != null) {
    	    	AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
    	    	audioManager.unregisterRemoteController(mRemoteController);
    	    	mRemoteController = null;
    	    } 
    	}
    } 
    

    /**
     * Created in a field initializer, so it uses the main looper. Messages carry the client
     * generation in arg1; messageCache keeps the newest message of each type per generation, so
     * that when MSG_SET_GENERATION_ID accepts a new generation its earlier messages can be
     * replayed.
     */
    private Handler metaDataHandler = new Handler() {
    	Map<Integer, Map<Integer, Message>> messageCache = new HashMap<Integer, Map<Integer, Message>>();    	
    	private static final int MSG_UPDATE_STATE = 100;
		private static final int MSG_SET_METADATA = 101;
		private static final int MSG_SET_TRANSPORT_CONTROLS = 102;  
		private static final int MSG_SET_ARTWORK =103;
		private static final int MSG_SET_GENERATION_ID =104;
		private static final int MSG_SET_TRANSPORT_ID = 105;
		private String intentPackage; 
		private String intentClass; 

    	// Metadata bundles here are keyed by the decimal string of the MediaMetadataRetriever key
    	// constant.
    	private String getMdString(Bundle metadata, int key) {
    		return metadata.getString(Integer.toString(key));
    	}
    	
		// Bundle.getLong returns 0 for a missing key, so a duration of 0 means the player sent
		// none.
		private Long getMdLong(Bundle metadata, int key) {
			return metadata.getLong(Integer.toString(key));
		}
		// Generation messages are never cached, so replaying a cache cannot re-enter the
		// generation branch; a later message of the same type replaces the earlier one.
		private void addMessage(Message msg) { 
			if( msg.what != MSG_SET_GENERATION_ID) {
				Integer id = msg.arg1;
				Map<Integer, Message> messages = this.messageCache.get(id);
				if (messages == null) {
					messages = new HashMap<Integer, Message>();
					this.messageCache.put(id, messages);
				}
				// A copy is kept, because the looper recycles the dispatched message.
				messages.put(msg.what, Message.obtain(msg));
			}
		} 
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "IRemoteControlDisplay what = " + msg.what);
			this.addMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_STATE: { 
				// change of play status
				Log.d(TAG, "IRemoteControlDisplay MSG_UPDATE_STATE "
						+ " mClientGeneration = " + msg.arg1 + " , playPauseState = " + msg.arg2);
				// State changes from an older or not yet accepted generation are cached but
				// otherwise ignored.
				if (MediaAppService.this.mClientGeneration == msg.arg1) {
					switch (msg.arg2) {
						case RemoteControlClient.PLAYSTATE_PLAYING: {
							Log.d(TAG, "IRemoteControlDisplay MSG_UPDATE_STATE : PLAYSTATE_PLAYING");
							setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_PLAYING);
							break;
						}
						case RemoteControlClient.PLAYSTATE_PAUSED: {
							setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_PAUSED);
							Log.d(TAG, "IRemoteControlDisplay MSG_UPDATE_STATE : PLAYSTATE_PAUSED");
							break;
						}
						case RemoteControlClient.PLAYSTATE_STOPPED: { 
							setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_STOPPED);
							Log.d(TAG, "IRemoteControlDisplay MSG_UPDATE_STATE : PLAYSTATE_STOPPED");
							break;
						}
						default: {
							Log.d(TAG, "IRemoteControlDisplay MSG_UPDATE_STATE : UNKNOWN (" + msg.arg1 + ")");
							break;
						}
						}
						// Runs for every state from the current generation, including unknown
						// ones, so widgets and notifications follow the stored status.
						checkMediaStatus(false, false); 
				}
				break;
			}
			case MSG_SET_METADATA: {
				Bundle metadata = (Bundle)msg.obj;
				if (MediaAppService.this.mClientGeneration == msg.arg1) {
					String artist;
					String trackTitle;
					String albumTitle;
					if ("com.ad60.songza".equals(intentPackage) || 
							"mobi.beyondpod".equals(intentPackage) ||
							"com.underwood.now_playing2".equals(intentPackage) ||
							"com.underwood.now_playing".equals(intentPackage)) { 
						// these apps report artist and album the other way round
						artist = this.getMdString(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUM);
						trackTitle = this.getMdString(metadata, MediaMetadataRetriever.METADATA_KEY_TITLE); 
						albumTitle = this.getMdString(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
					} else {
						artist = this.getMdString(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
						trackTitle = this.getMdString(metadata, MediaMetadataRetriever.METADATA_KEY_TITLE); 
						albumTitle = this.getMdString(metadata, MediaMetadataRetriever.METADATA_KEY_ALBUM);
					} 
					Log.d(TAG, "IRemoteControlDisplay MSG_SET_METADATA "
							+ " mClientGeneration = " + msg.arg1
				 		    + " , artist = " + artist
							+ " , trackTitle = " + trackTitle
							+ " , albumTitle = " + albumTitle
							+ " , intentPackage = " + intentPackage 
							+ " , duration = " + getMdLong(metadata,MediaMetadataRetriever.METADATA_KEY_DURATION));
	 					// Remembered statically so that artwork arriving after this message can be
	 					// keyed by getLastAlbum. updateMetaData is told the data came in ADVANCED
	 					// mode, and update then persists any dirty fields.
	 					lastArtist = artist; 
	 					lastTrack = trackTitle;
	 					lastAlbum = albumTitle;
	 					MediaAppService.this.updateMetaData(artist, trackTitle, albumTitle, this.getMdLong(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION), CollectionMode.ADVANCED, false);
						MediaAppService.this.update();
				}
				break;
			}
			case MSG_SET_TRANSPORT_CONTROLS: {
				Log.d(TAG, "IRemoteControlDisplay MSG_SET_TRANSPORT_CONTROLS "
						+ " mClientGeneration = " + msg.arg1
			 		    + " , flags = " + msg.arg2);
				break;
			}
			case MSG_SET_ARTWORK: {
				// Artwork is not checked against the client generation; every bitmap restarts the
				// one-second debounce, so of several arriving within a second only the last is
				// processed.
				Bitmap bitmap = (Bitmap)msg.obj;
				Log.d(TAG, "IRemoteControlDisplay MSG_SET_ARTWORK "
						+ " mClientGeneration = " + msg.arg1  + " : " + MediaAppService.lastBitmap + " : " + bitmap);
				if (coverArtTimer != null) {
					coverArtTimer.cancel();
				}
				coverArtTimer = new Timer("CoverArtTimerTask");
				// The previous artwork bitmap is recycled before it is replaced, so lastBitmap is
				// the only live reference kept here. The lock waits for a timer task that is still
				// processing it.
				synchronized (MediaAppService.class) {
				if (MediaAppService.lastBitmap != null) {
					if (!MediaAppService.lastBitmap.isRecycled()) {
						MediaAppService.lastBitmap.recycle();
					}
				}
				MediaAppService.lastBitmap = bitmap;
				MediaAppService.lastBitmapAlbum = this.getLastAlbum();
				}
				coverArtTimer.schedule(new CoverArtTimerTask(), 1000);
				break;
			}
			// On a new generation: unregister the previous player's media button receiver, then
			// either adopt the new client or clear state when the client is gone. The generation
			// is stored at the end even when it did not change.
			case MSG_SET_GENERATION_ID: {
				PendingIntent clientIntent = (PendingIntent)msg.obj;
				Log.d(TAG, "IRemoteControlDisplay MSG_SET_GENERATION_ID "
							+ " mClientGeneration = [" + msg.arg1  
							+ "] , Reg = " + (msg.arg2)
							+ " , mClientIntent = " + clientIntent
							+ " : msg.arg1.class = "
							+ msg.arg2);
				if (MediaAppService.this.mClientGeneration != msg.arg1) { 
					mClientGeneration = msg.arg1; 

					MediaApp currentApp = MediaAppService.this.getActiveMediaApp();
					if (currentApp != null && intentPackage != null) {
						ComponentName remoteComponent = new ComponentName(intentPackage, intentClass);
						audioManager.unregisterMediaButtonEventReceiver(remoteComponent);
					}
					if (clientIntent != null) {
						lastClientIntent = clientIntent;
						String packageName; 
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							packageName = clientIntent.getIntentSender().getCreatorPackage();
						} else {
							packageName = clientIntent.getIntentSender().getTargetPackage();
						}
						Log.d(TAG, "IRemoteControlDisplay class " + packageName);
						// Only a different package resets things: status goes to STOPPED until the
						// client reports, the player's stored metadata is loaded and switched to
						// ADVANCED mode, and cached messages of this generation are replayed.
						if (packageName == null || !packageName.equals(intentPackage)) {
							MediaAppService.this.setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_STOPPED);
							MediaAppService.this.setCurrentMediaPackageName(packageName);
							intentPackage = packageName; 
							intentClass = clientIntent.getIntentSender().getClass().getName();
							mMetadata = dbHelper.getMetadata(MediaAppService.this, packageName);
							if (mMetadata.updateCollectionMode(CollectionMode.ADVANCED)) {
								dbHelper.updateMetaData(MediaAppService.this, mMetadata);
							}
							
							MediaAppService.this.checkMediaStatus(false, false);
							// Replaying calls handleMessage, which caches each message again under
							// the same key; a put on an existing key is not a structural change,
							// so iterating values() here does not throw.
							if (messageCache.containsKey(MediaAppService.this.mClientGeneration)) {
								for (Message currMsg : messageCache.get(MediaAppService.this.mClientGeneration).values()) {
									this.handleMessage(currMsg);
								}
							}
						}
					} else { 
						// When a player was known, status is first re-checked with now set, so the
						// metadata package is not picked again, and then once more after the
						// status is set to STOPPED.
						if (mMetadata.getPackageName() != null) {
							checkMediaStatus(false, true); 
						}
						intentPackage = null; 
						MediaAppService.this.setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_STOPPED);
						checkMediaStatus(false, false); 
						Log.d(TAG, "IRemoteControlDisplay Clear "); 
					}
					// The cache is cleared only when the generation changed; messages of an
					// unchanged generation keep accumulating.
					messageCache.clear();
					MediaAppService.this.update();
				}
				MediaAppService.this.mClientGeneration = msg.arg1;
				break;
			}
			case MSG_SET_TRANSPORT_ID: {
				Log.d(TAG, "IRemoteControlDisplay MSG_SET_TRANSPORT_ID "
						+ " mClientGeneration = " + msg.arg1  + " , arg1 = " + msg.arg2);
				break;
			}
			default: {
				break;
			}
			}
		}

		// Album key for artwork: the album title, or "artist - track" when there is none; for
		// example, a null album with artist "A" and track "B" gives "A - B".
		protected String getLastAlbum() {
			return lastAlbum != null ? lastAlbum : lastArtist + " - " + lastTrack;
		}

		// Bitmaps more than 10 pixels tall are used as cover art; smaller ones count as no art,
		// and MediaCoverArtService is asked to look the album up, but only when a non-empty album
		// title is known.
		private void processCoverart(Bitmap bitmap)  {
			if (bitmap != null && !bitmap.isRecycled()) {
				if (bitmap.getHeight() > 10) {
					Log.d(TAG, "IRemoteControlDisplay MSG_SET_ARTWORK "
							+ " 003 album ");
					MediaAppService.this.updateCoverArt(mMetadata.getAlbumTitle(), bitmap); 
				} else { 
					Log.d("MediaCoverArtService","Send Broadcast"); 
					Metadata mdata = MediaAppService.this.getMetadata();
					if (mdata != null && mdata.getAlbumTitle() != null && mdata.getAlbumTitle().length() > 0) {
						Log.d(TAG, "IRemoteControlDisplay MSG_SET_ARTWORK "
								+ " 004 album " + mdata.getAlbumTitle());
						Intent i = new Intent(MediaAppService.this, MediaCoverArtService.class);  
						i.putExtra("Album", mdata.getAlbumTitle());  
						MediaAppService.this.startService(i);
					}
				}	
			}
		}
		
		// Runs on the timer thread under the class lock, so MSG_SET_ARTWORK cannot recycle
		// lastBitmap mid-use; art for an album key already processed is skipped.
		class CoverArtTimerTask extends TimerTask{

			@Override
			public void run() {
				synchronized (MediaAppService.class) {
				if (!Utilities.compare(MediaAppService.lastBitmapAlbum , MediaAppService.savedBitmapAlbum)) {
					processCoverart(MediaAppService.lastBitmap);
					MediaAppService.savedBitmapAlbum = MediaAppService.lastBitmapAlbum;
				}
				}
			}
			
		} 
	};
	/**
	 * Reloads from the database only while no package is set, using the active app; otherwise it
	 * returns the field as it is.
	 */
	private Metadata getMetadata() {
		if (this.mMetadata.getPackageName() == null) {
			MediaApp app = this.getActiveMediaApp();
			if (app != null) {
				this.mMetadata = this.dbHelper.getMetadata(this, app.getPackageName());
			}
		}
		return mMetadata;
	}

	/**
	 * Returns the empty string rather than null only when the record itself is null.
	 */
	public String getTrackName() { 
		Log.d("MediaControlPluginQueryReceiver", "Getting track name");
		Metadata mdata = getMetadata();
		return mdata == null ? "" : mdata.getTrackTitle();
	}

	public String getAlbumName() {
		return getMetadata().getAlbumTitle();
	}

	public String getArtistName() {
		return getMetadata().getArtist();
	}
	 
	/**
	 * Builds a file URI from the saved name without checking that the file still exists; null when
	 * no name is saved.
	 */
	public Uri getCoverArtUri() {
		Uri uri = null;
		String location = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES + "/" + "mu_coverart").toString();
		String coverArtFile = this.getConfig().getString(CURRENT_COVERART_FILE, null);
		Log.d(TAG, "getCoverArtUri > " + coverArtFile);
		if (coverArtFile != null) { 
			File image = new File(location, coverArtFile);
			uri = Uri.fromFile(image);
		}
		return uri;
	}
	
	/**
	 * Option off: all saved art is deleted. Null bitmap: the saved name is forgotten but files
	 * stay. Otherwise the art is written twice, to a timestamp-named file and to
	 * mu_coverart_current.jpg, the name is recorded, and only the 20 newest files are kept. A
	 * non-numeric saveCoverArtSize throws NumberFormatException out of this method.
	 */
	private void saveCoverArt(Bitmap bitmap) {
		SharedPreferences prefs = this.getMainConfig();
		boolean shouldSaveCoverArt = prefs.getBoolean("saveCoverArt", false);
		int maxCoverArtSize = Integer.valueOf(prefs.getString("saveCoverArtSize", "400"));
		String coverArtShape = prefs.getString("saveCoverArtShape", "square");
		if (!shouldSaveCoverArt) {
			this.cleanupCoverart(0);
		} else {
			if (bitmap == null) {
				SharedPreferences.Editor edit = this.getConfig().edit();
				edit.remove(CURRENT_COVERART_FILE);
				edit.commit();
			} else {
				try {
					String location = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES + "/" + "mu_coverart").toString();
					File file = new File(location);
					file.mkdirs();
					String fileName = "mu_coverart_" + System.currentTimeMillis() + ".jpg";
					File image = new File(location, fileName);
					Duration dur = new Duration().start();
					saveBitmap(image, bitmap, maxCoverArtSize, coverArtShape);
					saveBitmap(new File(location, "mu_coverart_current.jpg"), bitmap, maxCoverArtSize, coverArtShape);
					Log.d(TAG, "updateCoverArt > " + dur.getCurrentTime() + " : " + image.getAbsolutePath());
					SharedPreferences.Editor edit = this.getConfig().edit();
					edit.putString(CURRENT_COVERART_FILE, fileName);
					edit.commit();
					
				} catch (IOException e) {
					Log.d(TAG, "updateCoverArt", e);
				}
				// Runs even after a write failed, so a failed save still trims the directory to 20
				// files.
				this.cleanupCoverart(20);
			}
		}
	}
	
	/**
	 * Scales to a square of maxCoverArtSize whatever the source aspect ratio. The circle shape
	 * uses a corner radius of half the side, for example 200 for 400, which turns the square into
	 * a circle; square uses radius 0. The stream is closed in finally, and flush or close can
	 * throw IOException as well.
	 */
	private void saveBitmap(File image, Bitmap bitmap, int maxCoverArtSize, String coverArtShape) throws IOException {
		OutputStream fOut = null;
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 
					maxCoverArtSize, maxCoverArtSize, true);
			scaled = getRoundedCornerBitmap(scaled, "circle".equals(coverArtShape) ? maxCoverArtSize / 2 : 0);
			fOut = new FileOutputStream(image);
			scaled.compress(Bitmap.CompressFormat.PNG, 85, fOut);
		} finally {
			if (fOut != null) {
				fOut.flush();
				fOut.close();
			}
		}
	}
	
	/**
	 * Draws a rounded rectangle as a mask on a transparent canvas, then draws the image with
	 * SRC_IN so that only pixels under the mask survive; corners outside it stay transparent, and
	 * the mask colour itself does not show.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap originalBitmap, int round) {
		Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(),
				originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(croppedBitmap);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = round;
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(originalBitmap, rect, rect, paint);
		return croppedBitmap;
	}

	
	/**
	 * Sorts files newest first by modification time, keeps the first numToSave and deletes the
	 * rest. Example: 25 files with numToSave 20 deletes the 5 oldest. With 0 everything goes, and
	 * the current file is deleted by name as well.
	 */
	private void cleanupCoverart(int numToSave) {
		String location = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES + "/" + "mu_coverart").toString();
		File dir = new File(location);
		if (dir.exists()) {
			File[] files = new File(location).listFiles();
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					return object1.lastModified() > object2.lastModified() ? -1 
							: (object1.lastModified() < object2.lastModified() ? 1 : 0);
				}
			});
			int count = 0; 
			for (File file : files) {
				if (count++ < numToSave) {
					continue;
				}
				file.delete();
			}
			if (numToSave == 0) {
				(new File(location, "mu_coverart_current.jpg")).delete();
			}
		}
	}

	/**
	 * The blank placeholder gets id -1, so it never matches a real track's id in
	 * getWidgetCoverArt.
	 */
	public CoverArtItem getCoverArt() {
		CoverArtItem coverArtItem =  getMetadata().getCoverArt();
		if (coverArtItem == null) {
			coverArtItem = new CoverArtItem(BitmapFactory.decodeResource(this.getResources(),
					R.drawable.blank), -1L);
		}
		return coverArtItem;
	}

	public String getTrackTitle() {
		return getMetadata().getTrackTitle();
	}

	/**
	 * Joins the non-empty track, artist and album in that order with " - "; for example track "T",
	 * no artist and album "A" give "T - A", and all empty gives "".
	 */
	public String getLongTitle() {
		Metadata meta = getMetadata();
		StringBuffer buffer = new StringBuffer();
		if (meta.getTrackTitle() != null && meta.getTrackTitle().length() > 0) {
			if (buffer.length() > 0) {
				buffer.append(" - ");
			}
			buffer.append(meta.getTrackTitle());
		}
		if (meta.getArtist() != null && meta.getArtist().length() > 0) {
			if (buffer.length() > 0) {
				buffer.append(" - ");
			}
			buffer.append(meta.getArtist());
		}
		if (meta.getAlbumTitle() != null && meta.getAlbumTitle().length() > 0) {
			if (buffer.length() > 0) {
				buffer.append(" - ");
			}
			buffer.append(meta.getAlbumTitle());
		}
		return buffer.toString();
	}
	
	/**
	 * With formatted false only the album is returned; with true it is "artist - album", skipping
	 * empty parts.
	 */
	public String getArtistAlbum(boolean formatted) {
		Metadata meta = getMetadata();
		StringBuffer buffer = new StringBuffer();
		if (formatted && meta.getArtist() != null && meta.getArtist().length() > 0) {
			if (buffer.length() > 0) {
				buffer.append(" - ");
			}
			buffer.append(meta.getArtist());
		}
		if (meta.getAlbumTitle() != null && meta.getAlbumTitle().length() > 0) {
			if (buffer.length() > 0) {
				buffer.append(" - ");
			}
			buffer.append(meta.getAlbumTitle());
		}
		return buffer.toString();
	}

	/**
	 * Last value pushed for each external variable, so only variables that changed are sent again;
	 * it belongs to this service instance and starts empty, so the first call sends everything.
	 */
	private Map<String, String> metadataToExternalMap = new HashMap<String, String>();
	/**
	 * Sends each changed variable to the three per-variable senders, each of which checks its own
	 * option. It also flags the aggregate broadcasts: the now-playing one for artist, album,
	 * track, app or package changes, sendPhantom for track or play-state changes, and sendGeneral
	 * for any change.
	 */
	private void sendMetadataToExternal() {
		Metadata meta = getMetadata();
		boolean useGeneral = false;
		boolean usePebble = false;
		boolean usePhantom = false;

		String defaultString = this.getMainConfig().getString(
				"defaultNAString",
				"---");
		boolean blankIfPaused = this.getMainConfig().getBoolean(
				"blankIfPaused",
				false);
		// An empty or missing placeholder becomes a single space, so receivers never get an empty
		// variable from here.
		if (defaultString == null || defaultString.length() <= 0) {
			defaultString = " ";
		}
		boolean isPlay = isPlaying();
		String isPlayingString = isPlay ? "1" : "0";

		String currMUAlbum; 
		String currMUArtist; 
		String currMUTrack; 
		String currMUYear; 
		String currMUTrackNum; 
		String currMUTrackDur; 
		String currMUTrackDurPretty; 
		
		// With blankIfPaused, every variable shows the placeholder while paused, which also makes
		// a resume count as a change.
		if (blankIfPaused && !isPlay) { 
			currMUAlbum = defaultString;
			currMUArtist = defaultString;
			currMUTrack = defaultString;
			currMUYear = defaultString;
			currMUTrackNum = defaultString;
			currMUTrackDurPretty = currMUTrackDur = defaultString;
		} else { 
			currMUAlbum = PluginUtil.safeString(meta.getAlbumTitle(), defaultString);
			currMUArtist = PluginUtil.safeString(meta.getArtist(), defaultString);
			currMUTrack = PluginUtil.safeString(meta.getTrackTitle(), defaultString);
			currMUYear = PluginUtil.safeString(meta.getYear(), defaultString);
			Long duration = meta.getTrackDuration();
			if (meta.getTrackDuration() == null) {
				currMUTrackDur = currMUTrackDurPretty = defaultString;
			} else {
				currMUTrackDur = PluginUtil.safeString(duration, defaultString);
				currMUTrackDurPretty = Utilities.songLengthString(duration);
			}
			currMUTrackNum = PluginUtil.safeString(meta.getTrackNum(), defaultString);
		}
		
		if (!Utilities.compare(metadataToExternalMap.get("MU_YEAR"), currMUYear)) {
			sendUccw("MU_YEAR", currMUYear);
			sendZooper("MU_YEAR", currMUYear);
			sendMinText("MU_YEAR", currMUYear);
			metadataToExternalMap.put("MU_YEAR", currMUYear);
			useGeneral = true;
		}
		
		if (!Utilities.compare(metadataToExternalMap.get("MU_TRACK_NUM"), currMUTrackNum)) {
			sendUccw("MU_TRACK_NUM", currMUTrackNum);
			sendZooper("MU_TRACK_NUM", currMUTrackNum);
			sendMinText("MU_TRACK_NUM", currMUTrackNum); 
			metadataToExternalMap.put("MU_TRACK_NUM", currMUTrackNum);
			useGeneral = true;
		} 
		
		if (!Utilities.compare(metadataToExternalMap.get("MU_TRACK_LENGTH"), currMUTrackDur)) {
			sendUccw("MU_TRACK_LENGTH_MILLIS", currMUTrackDur);
			sendZooper("MU_TRACK_LENGTH_MILLIS", currMUTrackDur);
			sendMinText("MU_TRACK_LENGTH_MILLIS", currMUTrackDur);
			sendUccw("MU_TRACK_LENGTH", currMUTrackDurPretty);
			sendZooper("MU_TRACK_LENGTH", currMUTrackDurPretty);
			sendMinText("MU_TRACK_LENGTH", currMUTrackDurPretty);
			// Change detection for track length uses the raw milliseconds, although both the raw
			// and the formatted values are sent.
			metadataToExternalMap.put("MU_TRACK_LENGTH", currMUTrackDur);
			useGeneral = true;
		} 
		
		if (!Utilities.compare(metadataToExternalMap.get("MU_ALBUM"), currMUAlbum)) {
			sendUccw("MU_ALBUM", currMUAlbum);
			sendZooper("MU_ALBUM", currMUAlbum);
			sendMinText("MU_ALBUM", currMUAlbum);
			metadataToExternalMap.put("MU_ALBUM", currMUAlbum);
			usePebble = true;
			useGeneral = true;
		}

		if (!Utilities.compare(metadataToExternalMap.get("MU_ARTIST"), currMUArtist)) {
			sendUccw("MU_ARTIST", currMUArtist);
			sendZooper("MU_ARTIST", currMUArtist);
			sendMinText("MU_ARTIST", currMUArtist);
			metadataToExternalMap.put("MU_ARTIST", currMUArtist);
			usePebble = true;
			useGeneral = true;
		}

		if (!Utilities.compare(metadataToExternalMap.get("MU_TRACK"), currMUTrack)) {
			sendUccw("MU_TRACK", currMUTrack);
			sendZooper("MU_TRACK", currMUTrack);
			sendMinText("MU_TRACK", currMUTrack);
			metadataToExternalMap.put("MU_TRACK", currMUTrack);
			usePebble = true;
			usePhantom = true;
			useGeneral = true;
		}

		String coverart = getCoverArtUri() == null ? "" : getCoverArtUri().toString().replace("file://", "");

		if (!Utilities.compare(metadataToExternalMap.get("MU_COVERART"), coverart)) {
			metadataToExternalMap.put("MU_COVERART", coverart);
			Log.d(TAG, "MU_COVERART - " + coverart);
			sendUccw("MU_COVERART", coverart);
			sendZooper("MU_COVERART", coverart);
			sendMinText("MU_COVERART", coverart);
			useGeneral = true;
		}

		String currMUApp = PluginUtil.safeString(getCurrentAppName(), " ");
		if (!Utilities.compare(metadataToExternalMap.get("MU_CURR_APP"), currMUApp)) {
			sendUccw("MU_CURR_APP", currMUApp);
			sendZooper("MU_CURR_APP", currMUApp);
			sendMinText("MU_CURR_APP", currMUApp);
			metadataToExternalMap.put("MU_CURR_APP", currMUApp);
			useGeneral = true;
			usePebble = true;
		}

		String packageName = PluginUtil.safeString(getCurrentPackageName(), " ");
		if (!Utilities.compare(metadataToExternalMap.get("MU_CURR_PACKAGE"), packageName)) {
			sendUccw("MU_CURR_PACKAGE", packageName);
			sendZooper("MU_CURR_PACKAGE", packageName);
			sendMinText("MU_CURR_PACKAGE", PluginUtil.safeString(getCurrentPackageName(), " "));
			metadataToExternalMap.put("MU_CURR_PACKAGE", packageName);
			useGeneral = true;
			usePebble = true;
		}

		if (!Utilities.compare(metadataToExternalMap.get("MU_ISPLAYING"), isPlayingString)) {
			sendUccw("MU_ISPLAYING", isPlayingString);
			sendZooper("MU_ISPLAYING", isPlayingString);
			sendMinText("MU_ISPLAYING", isPlayingString);
			metadataToExternalMap.put("MU_ISPLAYING", isPlayingString);
			usePhantom = true;
			useGeneral = true;
		}

		if (usePebble ) {
			this.sendPebble(currMUArtist, currMUAlbum, currMUTrack);
		}
		if (usePhantom ) {
			this.sendPhantom(currMUTrack, isPlay);
		}		
		if (useGeneral) {
			this.sendGeneral(currMUArtist, currMUAlbum, currMUTrack, coverart, currMUApp, packageName, isPlayingString);
		}
	}
	/**
	 * Rebuilds artist, album and track the same way as sendMetadataToExternal, but sends them
	 * unconditionally, with no change detection.
	 */
	public void resendPebble() { 
		if (this.getMainConfig().getBoolean("usePebble", false)) {
			Metadata meta = getMetadata();
			String defaultString = this.getMainConfig().getString("defaultNAString", "---");
			boolean blankIfPaused = this.getMainConfig().getBoolean("blankIfPaused", false);
			if (defaultString == null || defaultString.length() <= 0) {
				defaultString = " ";
			}
			String currMUAlbum; 
			String currMUArtist; 
			String currMUTrack; 
			boolean isPlay = isPlaying();
			if (blankIfPaused && !isPlay) { 
				currMUAlbum = defaultString;
				currMUArtist = defaultString;
				currMUTrack = defaultString;
			} else { 
				currMUAlbum = PluginUtil.safeString(meta.getAlbumTitle(), defaultString);
				currMUArtist = PluginUtil.safeString(meta.getArtist(), defaultString);
				currMUTrack = PluginUtil.safeString(meta.getTrackTitle(), defaultString); 
			}
			this.sendPebble(currMUArtist, currMUAlbum, currMUTrack);
		}
	}

	/**
	 * Broadcasts MU_ARTIST, MU_ALBUM, MU_TRACK, MU_COVERART, MU_CURR_APP,
	 * MU_CURR_PACKAGE and MU_ISPLAYING with the action
	 * com.qualatia.notificationmediacontrols.alpha.metachanged
	 */
	public void sendGeneral(String artist, String album, String track, String coverart, String appName, String appPackage, String isPlaying) {
		if (this.getMainConfig().getBoolean("useGeneral", false)) { 
			Intent i = new Intent("com.qualatia.notificationmediacontrols.alpha.metachanged");
			i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

			i.putExtra("MU_ARTIST", artist);
			i.putExtra("MU_ALBUM", album);
			i.putExtra("MU_TRACK", track);
			i.putExtra("MU_COVERART", coverart);
			i.putExtra("MU_CURR_APP", appName);
			i.putExtra("MU_CURR_PACKAGE", appPackage);
			i.putExtra("MU_ISPLAYING", isPlaying);
			this.sendBroadcast(i);
		}
	}
	
	/**
	 * Unlike the other senders, this one checks no option: it broadcasts whenever
	 * sendMetadataToExternal flags a change.
	 */
	public void sendPhantom(String track, boolean isPlaying) {
		Intent intent = new Intent("cz.jhg.musiccontrolwidget.TRACK_INFO");
		intent.putExtra("label", track);
		intent.putExtra("playing", isPlaying); 
		Log.d(TAG, "sendPhantom : " + track + " : " + isPlaying);
		this.sendBroadcast(intent);
	}

	/**
	 * Artist and album are merged into one artist field, skipping placeholder values, and the
	 * player's label goes in the album field; labels starting with "google" in any case are
	 * shortened. Example: artist "A" with album "---" as the placeholder gives "A".
	 */
	public void sendPebble(String artist, String album, String track) {
		String defaultString = this.getMainConfig().getString("defaultNAString", "---");
		if (defaultString == null || defaultString.length() <= 0) {
			defaultString = " ";
		}
		if (this.getMainConfig().getBoolean("usePebble", false)) {

			String pebbleArtist = "";
			if (artist != null && artist.length() > 0
					&& !defaultString.equals(artist)) {
				pebbleArtist = artist;
			}
			if (album != null && album.length() > 0
					&& !defaultString.equals(album)) {
				if (pebbleArtist.length() > 0) {
					pebbleArtist += " - ";
				}
				pebbleArtist += album;
			}
			String pebbleApp = this.getCurrentAppName();
			if (pebbleApp == null) {
				pebbleApp = defaultString;
			} else if (pebbleApp.toLowerCase().startsWith("google")) {
				pebbleApp = "Google Music";
			}
			Intent i = new Intent("com.getpebble.action.NOW_PLAYING");
			i.putExtra("artist", pebbleArtist);
			i.putExtra("album", pebbleApp);
			i.putExtra("track", track);
			this.sendBroadcast(i);
		}
	}

	/**
	 * Sends one variable as a plug-in setting bundle to a fixed receiver class;
	 * VARIABLE_REPLACE_KEYS names the value key as the one whose contents are the variable value.
	 */
	public void sendUccw(String name, String value) {
		if (this.getMainConfig().getBoolean("useUCCW", false)) {
			Bundle configData = new Bundle();
			configData.putInt("com.yourcompany.yourcondition.extra.INT_VERSION_CODE", 1);
			configData.putString("in.vineetsirohi.customwidget.extra.VARIABLE_NAME", name);// Variable name
			configData.putString("in.vineetsirohi.customwidget.extra.VARIABLE_VALUE", value);// Variable value
			configData.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", "in.vineetsirohi.customwidget.extra.VARIABLE_VALUE");

			Intent intent = new Intent(); 
			intent.setClassName("in.vineetsirohi.customwidget",	"in.vineetsirohi.customwidget.TaskerQueryReceiver");
			intent.setAction("com.twofortyfouram.locale.intent.action.FIRE_SETTING");

			intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", configData);
			this.sendBroadcast(intent); // Sending setting to UCCW
		}
	}
	
	/**
	 * Explicit broadcast to a fixed receiver class, carrying the variable name and text as extras.
	 */
	public void sendMinText(String name, String value) {
		if (this.getMainConfig().getBoolean("useMinText", false)) {
			Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
			intent.setClassName("de.devmil.minimaltext","de.devmil.minimaltext.locale.LocaleFireReceiver");
			intent.putExtra("de.devmil.minimaltext.locale.extras.VAR_TEXT", value);
			intent.putExtra("de.devmil.minimaltext.locale.extras.VAR_NAME", name);
			this.sendBroadcast(intent);
			
		}
	}

	/**
	 * Implicit broadcast carrying the variable in a bundle; VARIABLE_REPLACE_KEYS again names the
	 * value key.
	 */
	public void sendZooper(String name, String value) {
		if (this.getMainConfig().getBoolean("useZooper", false)) {
			Bundle configData = new Bundle();
			configData.putInt("org.zooper.zw.tasker.var.extra.INT_VERSION_CODE", 1);
			configData.putString("org.zooper.zw.tasker.var.extra.STRING_TEXT", value);
			configData.putString("org.zooper.zw.tasker.var.extra.STRING_VAR", name);
			configData.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", "org.zooper.zw.tasker.var.extra.STRING_TEXT");

			Intent intent = new Intent();
			intent.setAction("org.zooper.zw.action.TASKERVAR");

			intent.putExtra("org.zooper.zw.tasker.var.extra.BUNDLE", configData);
			this.sendBroadcast(intent);
		}
	}

	/**
	 * Anything but ADVANCED counts as legacy, including a null mode.
	 */
	public boolean isLegacyMode() {
		return !CollectionMode.ADVANCED.equals(mMetadata.getCollectionMode());
	}

	/**
	 * A track number of -1 is turned into null. Duration is filled only while unknown (null or not
	 * positive), so a value the player already sent wins. External variables are pushed only on a
	 * change, but update always runs.
	 */
	public void updateExtraMetaData(Long duration, String year, Integer trackNum) {
		boolean updated = false;
		if (trackNum != null && trackNum == -1) {
			trackNum = null;
		}

		Log.d(TAG, "updateExtraMetaData : " + duration + " : " + mMetadata.getTrackDuration());

		if (mMetadata.getTrackDuration() == null  ||
				mMetadata.getTrackDuration() <= 0) {
			updated |= mMetadata.updateTrackDuration(duration);
		}

		updated |= mMetadata.updateYear(year);

		updated |= mMetadata.updateTrackNum(trackNum);
		
		if (updated) {
			this.sendMetadataToExternal();
		}
		
		this.update();
	}
	

	
	/**
	 * Needs a current media package; the record is reloaded from the database, dropping unsaved
	 * in-memory changes. Data from a collection mode other than the stored one is ignored.
	 */
	public void updateMetaData(String artist, String trackTitle,
			String albumTitle, Long duration, CollectionMode collectionMode, boolean ignoreTitleOverwrite) {
		if (this.getCurrentMediaPackageName() != null) {
			mMetadata = dbHelper.getMetadata(this, this.getCurrentMediaPackageName());
			Log.d("MediaCoverArtService", "updateMetaData : " + mMetadata.getCollectionMode().name() + " : " + collectionMode.name() + " : " + trackTitle);
			if (collectionMode.equals(mMetadata.getCollectionMode())) {
				Log.d("MediaCoverArtService", "updateMetaData 002 : ");
				boolean change = false;
				int equalCount = 0;
				int blankCount = 0;
				boolean isTheSame = false;
				if (Utilities.compare(artist , mMetadata.getArtist())) {
					equalCount += 1;
				}
				if (Utilities.compare(albumTitle , mMetadata.getAlbumTitle())) {
					equalCount += 1;
				}
				// A new track title counts as a change: play timing restarts, running from now if
				// playing, and duration, track number and year are cleared for the new track.
				if (Utilities.compare(trackTitle , mMetadata.getTrackTitle())) {
					equalCount += 1;
				} else {
					change = true;
					Log.d("MediaCoverArtService", "updateMetaData : data reset : " + trackTitle);
					SharedPreferences.Editor ePrefs = this.getConfig().edit();
					ePrefs.putLong(PLAY_TOTAL_TIME, 0);
					ePrefs.putLong(PAUSE_START_TIME, 0);
					ePrefs.putLong(PLAY_TOTAL_TIME, 0); 

					ePrefs.putLong(PLAY_START_TIME, this.isPlaying() ? System.currentTimeMillis() : 0);
					mMetadata.updateTrackDuration(duration);
					mMetadata.updateTrackNum(null);
					mMetadata.updateYear(null);
					ePrefs.commit();
				}
				if (artist == null || artist.length() <= 0) {
					blankCount += 1;
				}
				if (albumTitle == null || albumTitle.length() <= 0) {
					blankCount += 1;
				}
				if (trackTitle == null || trackTitle.length() <= 0) {
					blankCount += 1;
				}
				// Exactly two equal fields plus one blank keep the stored fields. Example: stored
				// (A, B, T) and new (A, B, "") give two equal fields and one blank, so no field is
				// overwritten, but the title differs, so the reset above has already run.
				if (equalCount == 2 && blankCount == 1) {
					isTheSame = true;
				}
				Log.d("MediaCoverArtService", "updateMetaData : " + isTheSame + " : " + trackTitle);
				if (!isTheSame) {
					change |= mMetadata.updateArtist(artist == null ? "" : artist);
					change |= mMetadata.updateTrackTitle(trackTitle == null ? "" : trackTitle);
					change |= mMetadata.updateAlbumTitle(albumTitle == null ? "" : albumTitle);
				}

				// On a change: a metadata lookup unless ignoreTitleOverwrite, a cover-art lookup
				// by album for two listed players or for legacy data, an external push, and a
				// request to MediaExtendedDataService for more details.
				if (change) {
					if (!ignoreTitleOverwrite) {
						MediaFindMetaDataService.sendFindIntentIfReq(mMetadata,
								this);
					}
					if ("com.google.android.music"
							.equals(mMetadata.getPackageName())
							|| "com.htc.music"
									.equals(mMetadata.getPackageName())
							|| CollectionMode.LEGACY.equals(collectionMode)) {
						Log.d("MediaCoverArtService", "Send Broadcast");
						Intent i = new Intent(MediaAppService.this,
								MediaCoverArtService.class);
						i.putExtra("Album", albumTitle);
						this.startService(i);
					}
					this.sendMetadataToExternal();
					
					Intent i = new Intent(MediaAppService.this,
							MediaExtendedDataService.class);
					i.putExtra("Album", albumTitle);
					i.putExtra("Title", trackTitle);
					i.putExtra("Artist", artist);
					this.startService(i);
				}
				Log.d(TAG, "metadata updated : " + mMetadata.isDirty());
				this.update();
			}
		}
	}

	/**
	 * Works on a private copy, because the caller's bitmap may be recycled by the next
	 * MSG_SET_ARTWORK. The copy is recycled when done, so anything kept from it has to be copied.
	 * A null or already recycled bitmap is ignored.
	 */
	public void updateCoverArt(String albumName, Bitmap bitmap) {
		Log.d(TAG, "updateCoverArt : " + albumName);
		// Make a copy for saving
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			saveCoverArt(bitmap);
			if (mMetadata.updateBitmap(this, albumName, bitmap)) {
				this.sendMetadataToExternal();
				this.update();
			}
			bitmap.recycle();
		}
	}

	/**
	 * Uses the controller's estimated position when it is positive, otherwise the stored play
	 * time. A negative remaining time leaves the formatted value empty while the raw value is
	 * still sent; for example, 200000 played of 180000 gives "" and "-20000". While playing it
	 * re-arms the progress alarm one second ahead.
	 */
	public void checkPlayingTime() {
		Metadata metadata = getMetadata(); 
		Long totalPlayTime = null;
		if (mRemoteController != null) {
			 totalPlayTime = mRemoteController.getEstimatedMediaPosition();
		} 
		if (totalPlayTime == null ||totalPlayTime <= 0) {
			 totalPlayTime = getTotalPlaytime();
		}
		String totalPlayTimeRawStr = totalPlayTime.toString();
		String totalPlayTimeStr =  Utilities.songLengthString(totalPlayTime); 
		sendUccw("MU_PLAYTIME", totalPlayTimeStr);
		sendZooper("MU_PLAYTIME", totalPlayTimeStr);
		sendMinText("MU_PLAYTIME", totalPlayTimeStr);
		sendUccw("MU_PLAYTIME_MILLIS", totalPlayTimeRawStr);
		sendZooper("MU_PLAYTIME_MILLIS", totalPlayTimeRawStr);
		sendMinText("MU_PLAYTIME_MILLIS", totalPlayTimeRawStr);

		Long duration = metadata.getTrackDuration();
		String totalRemainTimeStr = "";
		Long totalRemain = 0L;
		if (duration == null || duration <= 0) {
			sendUccw("MU_TRACK_PERC", "0");
			sendZooper("MU_TRACK_PERC", "0");
			sendMinText("MU_TRACK_PERC", "0");
		} else {
			// Example: 90000 ms played of 180000 ms gives 50.0.
			String percentageStr = ((Double)(((double)totalPlayTime / duration) * 100)).toString();
			totalRemain = duration - totalPlayTime;
			if (totalRemain >= 0)  {
				totalRemainTimeStr = Utilities.songLengthString(totalRemain);
			}
			sendUccw("MU_TRACK_PERC", percentageStr);
			sendZooper("MU_TRACK_PERC", percentageStr);
			sendMinText("MU_TRACK_PERC", percentageStr);
		} 
		String totalRemainRawStr = totalRemain.toString();
		sendUccw("MU_REMAINING_TIME", totalRemainTimeStr);
		sendZooper("MU_REMAINING_TIME", totalRemainTimeStr);
		sendMinText("MU_REMAINING_TIME", totalRemainTimeStr);

		sendUccw("MU_REMAINING_MILLIS", totalRemainRawStr);
		sendZooper("MU_REMAINING_MILLIS", totalRemainRawStr);
		sendMinText("MU_REMAINING_MILLIS", totalRemainRawStr);

        AlarmManager alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE); 
        Intent intent = new Intent(this, PlayingProgressReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if (isPlaying()) { 
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, alarmIntent);
		} else {
			alarmMgr.cancel(alarmIntent);
		}
	}

	/**
	 * Persists only a dirty record; when the database reports a change, a forced checkMediaStatus
	 * refreshes widgets and listeners. The dirty flag is reset in every case.
	 */
	public void update() {
		if (mMetadata.isDirty()) {
			if (this.dbHelper.updateMetaData(this, mMetadata)) {
				this.checkMediaStatus(true, false);
			} 
			notifyLocale();
		}
		mMetadata.resetDirtyFlag();
	}

	/**
	 * Takes the package of the top activity in the first running task and confirms it is
	 * installed; null when the package manager does not know it.
	 */
	public String getCurrentApplication() {
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
		String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
		PackageManager pm = this.getPackageManager();
		String result = null;
		try {
			PackageInfo foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
			result = foregroundAppPackageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Same switch as a new client in metaDataHandler: store the package, load its record, switch
	 * it to ADVANCED mode, saving if that changed anything, then re-check status.
	 */
	public void updatePackageForNotification(String packageName) {
		this.setCurrentMediaPackageName(packageName);
		mMetadata = dbHelper.getMetadata(this, packageName);
		if (mMetadata.updateCollectionMode(CollectionMode.ADVANCED)) {
			dbHelper.updateMetaData(this, mMetadata);
		}
		this.checkMediaStatus(false, false);
	}

	/**
	 * True if any of the package's broadcast receivers handles ACTION_MEDIA_BUTTON.
	 */
	public boolean isMediaPackage(String packageName) {
		boolean result = false;
		for (ResolveInfo info : this.getPackageManager()
				.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0)) {
			if (packageName.equals(info.activityInfo.packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns false before onCreate has created dbHelper, so it is safe to call early.
	 */
	public boolean isKnownPackage(String packageName) {
		boolean result;
		if (dbHelper == null) {
			result = false;
		} else {
			result = dbHelper.mediaAppExists(packageName);
			Log.d(TAG, "isKnownPackage" + packageName + " : " + result);
		}
		return result;
	}
	
	


	/**
	 * Playback record file, holding status, package and timing.
	 */
	private SharedPreferences getConfig() {
		return MediaAppService.this.getSharedPreferences(
				CURRENT_MEDIA, MODE_PRIVATE);
	}
	
	/**
	 * User options file, read for every toggle in this class.
	 */
	private SharedPreferences getMainConfig() {
		return MediaAppService.this.getSharedPreferences(
				"mainConfig", MODE_PRIVATE);
	}
	

	/**
	 * Zero while playing; when the pause start is missing, it defaults to now and also gives 0.
	 */
	public long getHowLongPaused() {
		long result = 0;
		if (this.isPlaying()) {
			result = 0;
		} else {
			SharedPreferences prefs = this.getConfig();
			long startTime = prefs.getLong(PAUSE_START_TIME,
					System.currentTimeMillis());
			result = System.currentTimeMillis() - startTime;
		}
		return result;
	}
	
	private int getCurrentMediaStatus() { 
			SharedPreferences prefs = this.getConfig();
			return prefs.getInt(CURRENT_MEDIA_STATUS, -1);
	}
	
	/**
	 * Writes only when the value changes, which saves a disk commit for repeated identical states.
	 */
	public void setCurrentMediaStatus(int status) { 
			SharedPreferences prefs = this.getConfig();
			int currentStatus = prefs.getInt(CURRENT_MEDIA_STATUS, -1);
			if (currentStatus != status) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(CURRENT_MEDIA_STATUS, status);
				edit.commit();	
			}
	}
	
	public String getCurrentMediaPackageName() {  
			SharedPreferences prefs = this.getConfig();
			return prefs.getString(CURRENT_MEDIA_PACKAGE, null);
	}
	
	/**
	 * The null-aware comparison writes only real changes; storing null through putString removes
	 * the key, so getCurrentMediaPackageName returns null again.
	 */
	public void setCurrentMediaPackageName(String packageName) {
			SharedPreferences prefs = this.getConfig();
			String currentPackage = prefs.getString(CURRENT_MEDIA_PACKAGE, null);
			if ((currentPackage == null && packageName != null) || (currentPackage != null && !currentPackage.equals(packageName))) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(CURRENT_MEDIA_PACKAGE, packageName);
				edit.commit();
			}
	} 
	
    /** causes the Locale host to update this plug-in's state in its UI */
    public void notifyLocale()
    {
       	// The extra names the plug-in's query class, so the host knows which plug-in to query
       	// again.
       	Intent i = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
    	i.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", MediaControlQueryPlugin.class.getName());
    	sendBroadcast(i);
    }    
	
	private final IBinder myBinder = new MyMediaAppServiceBinder();

	/**
	 * Every client gets the same binder, and through it this same service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) { 
		return myBinder;
	}

}
