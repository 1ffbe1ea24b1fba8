/*
 * Dispatches intent actions for media buttons, screen and boot events, player broadcasts, widget
 * requests and metadata fixes to a bound MediaAppService. onCreate binds to MediaAppService and
 * onDestroy unbinds. Intents that arrive before the binding is up are held in the shared static
 * skippedIntent queue, and onServiceConnected replays them. In legacy mode, many actions also
 * start an UpdaterRunnable on the Handler, which polls MediaAppService.checkMediaStatus once a
 * second for a set number of times. Settings are read from the "mainConfig" preferences, and
 * useLegacy selects between that polling path and the direct one.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.NotificationViewService;
import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidget;
import com.qualatia.notificationmediacontrols.widget.config.WidgetConfigActivityBase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Vector;

public class MediaIntentService extends IntentService {
    public static final String BROADCAST_NOTIFY_WIDGET = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_NOTIFY_WIDGET";
    public static final String BROADCAST_NOTIFY_WIDGET_ID = "WIDGET_ID";
    public static final String BROADCAST_NOTIFY_SHOW_WIDGET = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_NOTIFY_SHOW_WIDGET";
    public static final String FIX_METADATA = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_FIX_METADATA";
    public static final String BROADCAST_EXIT_NOTIFICATION = "com.qualatia.notificationmediacontrols.MediaIntentService.EXIT_NOTIFICATION";
    public static final String BROADCAST_REFRESH_VIEW = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_REFRESH_VIEW";
    public static final String BROADCAST_FORCE_REFRESH_VIEW = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_FORCE_REFRESH_VIEW";
    public static final String UPDATE_COVERART = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_UPDATE_COVERART";
    public static final String BROADCAST_LAUNCH_CURRENT_APP = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_CURRENT_APP";
    public static final String BROADCAST_LAUNCH_UMU = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_UMU";
    public static final String BROADCAST_LAUNCH_APP = "com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_APP";
    public static final String INTENT_EXTRA_APP_NAME = "com.qualatia.notificationmediacontrols.MediaIntentService.appname";
    private static final String TAG = "MediaIntentService";
    /**
     * This queue is static and is used as the lock and monitor for the bind handshake. A worker
     * thread waits on it, and onServiceConnected adds to it, replays it and calls notifyAll on it.
     */
    private static Collection<Intent> skippedIntent = new Vector<Intent>();
    static int counter = 0;
    MediaAppService mediaAppService;
    /**
     * The Handler is created together with the service, so it is bound to the thread that
     * constructs the service. Every UpdaterRunnable posted through it runs there, not on the
     * IntentService worker.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the updater that is currently pending, so that startUpdater can cancel it before
     * posting a new one.
     */
    private Runnable mUpdateButton = null;
    /**
     * Written by the connection callbacks and read by the worker thread and the updater.
     * onHandleIntent's wait loop depends on this flag becoming true.
     */
    boolean mediaAppServiceIsBound = false;

    /**
     * onServiceConnected runs the queued intents through onHandleIntent on the callback's own
     * thread, because the flag is already true by then. It clears the queue after replaying and
     * then wakes the waiting worker.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d(TAG, "onServiceConnected!!!!! ");
            MediaAppService.MyMediaAppServiceBinder binder = (MediaAppService.MyMediaAppServiceBinder) service;
            mediaAppService = binder.getService();
            mediaAppServiceIsBound = true;
            synchronized (skippedIntent) {
                if (skippedIntent.size() > 0) {
                    for (Intent i : skippedIntent) {
                        Log.d(TAG,
                                TAG+" " + i.getAction() + " : " + mediaAppServiceIsBound);
                        onHandleIntent(i);// reprocess skipped intent
                    }
                    skippedIntent.clear();
                }
                skippedIntent.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After a disconnect, later intents go back to the queue-and-wait path until the
            // service binds again.
            mediaAppServiceIsBound = false;
        }
    };

    public MediaIntentService() {
        super("MediaIntentService");
    }

    /**
     * BIND_AUTO_CREATE creates MediaAppService if it is not running, and the binding is held until
     * onDestroy.
     */
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        Intent startBindIntent = new Intent(this, MediaAppService.class);
        bindService(startBindIntent, myConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    public void onDestroy() {
        unbindService(myConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, TAG+" " + intent.getAction() + " : " + mediaAppServiceIsBound);
        String action = intent.getAction();
        // Intents that arrive before the bind completes are queued, and the worker waits until
        // onServiceConnected has replayed them, so the service does not stop and unbind first.
        // Starting MediaAppService keeps it running independently of this bind.
        if (!mediaAppServiceIsBound){// queue the intent until the service is bound
            synchronized(skippedIntent){
                skippedIntent.add(intent);
                startService(new Intent(this, MediaAppService.class));
                while (!mediaAppServiceIsBound) {
                    try {
                        skippedIntent.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            return;
        }
        // useLegacy defaults to false, so without the setting only the direct MediaAppService
        // calls run and no polling is started.
        SharedPreferences pp = getConfig();
        boolean useLegacy = pp.getBoolean("useLegacy", false);
        if (action
                .equals("com.qualatia.notificationmediacontrols.MediaControlReciever.BROADCAST_MEDIA_BUTTON")) {
            // The key code comes from the host part of the intent's data URI and must be a decimal
            // integer. Otherwise Integer.parseInt throws NumberFormatException.
            mediaButton(Integer.parseInt(intent.getData().getHost()), useLegacy);
        } else if (action.equals("com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PAUSE")) {
            smartPause(useLegacy);
        } else if (action.equals("com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PLAY")) {
            smartPlay(useLegacy);
        } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            if (useLegacy) {
                startUpdater(5);
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            if (useLegacy) {
                startUpdater(1);
            }
            if (isMediaAppServiceIsBound()) {
                mediaAppService.registerRemoteControlDisplay();
            }
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            if (useLegacy) {
                startUpdater(5);
            }
            if (isMediaAppServiceIsBound()) {
                mediaAppService.registerRemoteControlDisplay();
            }
        } else if (action.equals(Intent.CATEGORY_HOME)) {
            if (useLegacy) {
                startUpdater(10);
            }
        } else if (action
                .equals(MediaIntentService.BROADCAST_REFRESH_VIEW)) {// refresh
            // the
            // media
            // view
            if (useLegacy) {
                startUpdater(1);
            }
        } else if (action
                .equals(MediaIntentService.BROADCAST_FORCE_REFRESH_VIEW)) {// force
            // refresh
            // the
            // media
            // view
            startUpdater(1, true, true);

        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // Reads the same "mainConfig" file as getConfig. The notification service is restarted
            // after boot only if "showNotification" was saved as true.
            SharedPreferences prefs = getSharedPreferences("mainConfig", Context.MODE_PRIVATE);
            if (prefs.getBoolean("showNotification", false)) {// restart service if notification was enabled
                startService(new Intent(getApplicationContext(), NotificationViewService.class));
            }
        } else if (action.equals(BROADCAST_LAUNCH_APP)) {
            Log.d(TAG,"BROADCAST_LAUNCH_APP = " + intent.getStringExtra(INTENT_EXTRA_APP_NAME));
            PackageManager manager = getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launchable activity,
            // so nothing is started in that case. The status bar is collapsed either way.
            Intent i = manager.getLaunchIntentForPackage(intent.getStringExtra(INTENT_EXTRA_APP_NAME));
            if (i != null) {
                startActivity(i);
            }
            closeStatusBar();
        } else if (action.equals(BROADCAST_LAUNCH_UMU)) {
            Log.d(TAG,"BROADCAST_LAUNCH_UMU");
            PackageManager manager = getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(getPackageName());
            if (i != null) {
                startActivity(i);
            }
            closeStatusBar();
        } else if (action.equals(BROADCAST_LAUNCH_CURRENT_APP)) {
            PackageManager manager = getPackageManager();
            // app can be null when MediaAppService has no active media app, and then nothing is
            // launched.
            MediaApp app = mediaAppService.getActiveMediaApp();
            if (app != null) {
                Intent i = manager.getLaunchIntentForPackage(app.getPackageName());
                if (i != null) {
                    startActivity(i);
                }
            }
        } else if (action
                .equals("com.android.music.playstatechanged")
                || action
                .equals("com.htc.music.playstatechanged")) {
            if (useLegacy) {
                startUpdater(10);
            }
        } else if (action
                .equals("com.android.music.metachanged")
                || action
                .equals("com.htc.music.metachanged")
                || action
                .equals("com.tbig.playerpro.metachanged")
                || action
                .equals("com.tbig.playerprotrial.metachanged")) {
            // The extras are read only in legacy mode. In both modes the current state is sent
            // again through resendPebble.
            if (useLegacy) {
                mediaAppService.checkMediaStatus(false, true);
                String artist = intent.getStringExtra("artist");
                String album = intent.getStringExtra("album");
                String track = intent.getStringExtra("track");

                Log.d(TAG,"metadata " + artist
                        + ":" + album + ":" + track + " : ");
                mediaAppService.updateMetaData(artist, track, album, null, CollectionMode.LEGACY, false);
            }
            mediaAppService.resendPebble();
        } else if (action
                .equals("com.maxmpz.audioplayer.TRACK_CHANGED")) {
            useLegacy = pp.getBoolean("useLegacy", false);
            if (useLegacy) {// only update if legacy used
                mediaAppService.checkMediaStatus(false, true);
                // This player's broadcast puts the metadata in a "track" Bundle, and the title is
                // under "title" rather than "track". If that Bundle is missing, bundle.getString
                // throws NullPointerException.
                Bundle bundle = intent.getBundleExtra("track");
                String artist = bundle.getString("artist");
                String album = bundle.getString("album");
                String track = bundle.getString("title");
                Log.d(TAG,"metadata " + artist
                        + ":" + album + ":" + track + " : ");
                mediaAppService.updateMetaData(artist, track, album, null, CollectionMode.LEGACY, false);
            }
            mediaAppService.resendPebble();
        } else if (action.equals(UPDATE_COVERART)) {
            try {
                // Loads the image at the intent's data URI and passes it through the widget's
                // rounding helper. Then it is stored against the album named in the "Album" extra.
                // If the image can't be read, the stack trace is printed and no cover is updated.
                Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), intent.getData());
                bmp = MediaAppBaseWidget.getRoundedCornerBitmap2(this, bmp, 0, 0, 0, 0, 150, 150);
                mediaAppService.updateCoverArt(intent.getStringExtra("Album"), bmp);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (intent.getAction()
                .equals(BROADCAST_EXIT_NOTIFICATION)) {
            // The pause happens before the notification is stopped, and only when
            // "pauseOnExitNotification" is set.
            if (pp.getBoolean("pauseOnExitNotification", false)) {
                smartPause(useLegacy);
            }
            mediaAppService.stopNotification();
        } else if (intent.getAction()
                .equals(BROADCAST_NOTIFY_WIDGET)) {
            // If the extra is missing, the widget ID is -1, and that value is passed on to
            // updateWidget.
            int widgetID = intent.getIntExtra(
                    BROADCAST_NOTIFY_WIDGET_ID, -1);
            mediaAppService.updateWidget(widgetID);
        } else if (intent.getAction().equals(
                BROADCAST_NOTIFY_SHOW_WIDGET)) {
            int widgetID = intent.getIntExtra(
                    BROADCAST_NOTIFY_WIDGET_ID, -1);
            final int showWindow = 10;

            SharedPreferences.Editor ePrefs = mediaAppService
                    .getSharedPreferences(
                            WidgetConfigActivityBase.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit();
            // Stores the time until which the widget stays visible, now plus showWindow seconds in
            // milliseconds. For example, widget 7 shown at time T gets T + 10 000 under the prefix
            // followed by "7". commit writes the value before updateWidget reads it.
            ePrefs.putLong(
                    WidgetConfigActivityBase.WIDGET_SHOW_TIME_PREFIX
                            + widgetID, System.currentTimeMillis()
                            + ((showWindow) * 1000));// 10sec
            ePrefs.commit();
            mediaAppService.updateWidget(widgetID);
            mediaAppService.notifyForHidden(widgetID, showWindow);
        } else if (intent.getAction().equals(
                FIX_METADATA)) {
            String artist = intent.getStringExtra(MediaFindMetaDataService.ARTIST);
            String album = intent.getStringExtra(MediaFindMetaDataService.ALBUM);
            String track = intent.getStringExtra(MediaFindMetaDataService.TRACK);

            Log.d(TAG,"metadata " + artist + ":" + album
                    + ":" + track + " : ");
            // ADVANCED mode with the final flag set to true, unlike the LEGACY calls that pass
            // false. These values come from MediaFindMetaDataService and may still contain null
            // for a field that was not found.
            mediaAppService.updateMetaData(artist, track, album, null, CollectionMode.ADVANCED, true);
        }

    }

    /**
     * Sends play/pause only while something is playing, so a paused player is never started by
     * mistake. checkMediaStatus(true, true) is called first so that MediaAppService refreshes its
     * state before the key is handled.
     */
    private void smartPause(boolean useLegacy) {
        if (mediaAppService.getCurrentPlayingStatus()) {
            Log.d(TAG, "SmartPause : PLAYING");
            mediaAppService.checkMediaStatus(true, true);
            mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, useLegacy);
        } else {
            Log.d(TAG, "SmartPause : NOT PLAYING");
        }
    }

    /**
     * The reverse of smartPause: it sends the play/pause toggle only when nothing is reported as
     * playing.
     */
    private void smartPlay(boolean useLegacy) {
        if (!mediaAppService.getCurrentPlayingStatus()) {
            mediaAppService.checkMediaStatus(true, true);
            mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, useLegacy);

        }
    }

    /**
     * The key goes to MediaAppService only if it is bound. The legacy updater still starts for
     * play/pause either way, so the state is polled five times after the toggle.
     */
    private void mediaButton(int keycode, boolean useLegacy) {
        Log.d(TAG, "Got keycode "
                + keycode + " : "
                + KeyEvent.keyCodeToString(keycode) + " : "
                + mediaAppServiceIsBound);
        if (isMediaAppServiceIsBound()){
            mediaAppService.handleMediaKeyEvent(keycode);
        }

        if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            Log.d(TAG, "Play/Pause Received");
            if (useLegacy) {
                startUpdater(5);
            }
        }
    }

    private SharedPreferences getConfig() {
        return getSharedPreferences(
                "mainConfig", Context.MODE_PRIVATE);
    }

    /**
     * The status bar is collapsed by reflection on android.app.StatusBarManager. The method name
     * depends on the platform level: collapsePanels from API 17 (JELLY_BEAN_MR1) on, and collapse
     * before that. Any failure, such as a missing method or a denied permission, is only logged.
     */
    private void closeStatusBar() {
        try {
            Class<?> statusbarManager = Class
                    .forName("android.app.StatusBarManager");
            Method collapse = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusbarManager.getMethod("collapsePanels");
            } else {
                collapse = statusbarManager.getMethod("collapse");
            }
            collapse.setAccessible(true);
            collapse.invoke(getSystemService("statusbar"));
        } catch (Exception e) {
            Log.d(TAG, "Close status bar failed", e);
        }
    }

    /**
     * Same value as the flag, but a false result is also logged, so skipped calls show up in the
     * log.
     */
    private boolean isMediaAppServiceIsBound() {
        if (!mediaAppServiceIsBound) {
            Log.d(TAG, "mediaAppServiceIsBound = false");
        }
        return mediaAppServiceIsBound;
    }

    private void startUpdater(int repeat) {
        startUpdater(repeat, false, false);
    }

    /**
     * Only one updater is pending at a time, because a new call cancels the previous one and
     * replaces it. For example, SCREEN_ON (repeat 1) followed by USER_PRESENT (repeat 5) leaves
     * only the 5-run updater. Its first run is 300 ms later.
     */
    private void startUpdater(int repeat, boolean forceUpdate, boolean forceAppCheck) {
        UpdaterRunnable updaterR = new UpdaterRunnable(this, repeat, forceUpdate, forceAppCheck);
        if (mUpdateButton != null) {
            mHandler.removeCallbacks(mUpdateButton);
        }
        mUpdateButton = updaterR;
        mHandler.postDelayed(mUpdateButton, 300);
    }

    /**
     * A runnable to use with Handler.postDelayed.
     */
    private class UpdaterRunnable implements Runnable {
        /**
         * Counts the runs that found the service unbound. Once the count passes 60 (about a minute
         * at one run per second), the updater stops reposting itself.
         */
        private int mNotBoundFailCount = 0;
        private boolean mforceUpdate = false;
        private boolean mforceAppCheck = false;
        private Context mContext;
        private int mUpdateRepeat;

        UpdaterRunnable(Context context, int repeat, boolean forceUpdate, boolean forceAppCheck) {
            mforceUpdate = forceUpdate;
            mforceAppCheck = forceAppCheck;
            mContext = context;
            mUpdateRepeat = repeat;
            context.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Each bound run calls checkMediaStatus and uses up one repeat. mforceUpdate is cleared
         * afterwards, so only the first bound run forces an update, while mforceAppCheck stays the
         * same on every run. An unbound run uses up no repeat, so it keeps being retried.
         */
        public void run() {
            if (mediaAppServiceIsBound) {
                mediaAppService.checkMediaStatus(mforceUpdate, mforceAppCheck);
                mforceUpdate = false;
                mUpdateRepeat--;

            } else {
                mNotBoundFailCount++;
            }
            if (mNotBoundFailCount > 60) {
                Log.d(TAG, "UpdaterRunnable Failed to bind for 60 seconds giving up");
            } else {
                // The next run is posted 1000 ms later until the repeats reach zero. For example,
                // repeat 5 gives bound checks at about 0.3 s, 1.3 s, 2.3 s, 3.3 s and 4.3 s after
                // the call.
                if (mUpdateRepeat > 0) {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    }
}
