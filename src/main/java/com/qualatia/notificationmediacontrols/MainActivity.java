/*
 * Main screen that lists the supported media apps in a grid and applies the saved notification and
 * remote-control settings once it is bound to MediaAppService. onCreate registers a local
 * broadcast receiver, starts an asynchronous bind and sets the layout. When the binding completes,
 * the connection callback stores the service and fills the grid, then loadConfig acts on the
 * stored preferences. Later "supported loaded" broadcasts rebuild the grid, but only while the
 * bound flag is set. On API 19 and up, a one-time dialog sends the user to the notification
 * listener settings. onDestroy undoes the receiver and the binding.
 */
package com.qualatia.notificationmediacontrols;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.applists.AddAppListActivity;
import com.qualatia.notificationmediacontrols.applists.RemoveAppListActivity;
import com.qualatia.notificationmediacontrols.mediamanager.MediaApp;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
    /**
     * Keys in the private preference file named by MAIN_CONFIG; MainSettingsActivity reads and
     * writes the same keys, so changing a string value here orphans settings already stored under
     * the old key.
     */
    public static final String MAIN_CONFIG = "mainConfig";
    public static final String MAIN_CONFIG_USE_REMOTE_CONTROL = "useRemoteControl";
    public static final String MAIN_CONFIG_OPEN_APP_IF_DEAD = "openIfDead";
    /**
     * Set to true as soon as the user taps Ok on the access prompt, whether or not access is
     * actually granted, so the prompt appears at most once per install.
     */
    public static final String MAIN_CONFIG_NOTIFICATION_ENABLED = "notificationChecked";
    public static final String MAIN_CONFIG_SHOW_NOTIFICATION = "showNotification";
    public static final String MAIN_CONFIG_BTN_NOTIFICATION = "buttonImgForNotification";
    public static final String MAIN_CONFIG_BLANK_IF_PAUSED = "blankIfPaused";
    public static final String MAIN_CONFIG_DEFAULT_NA_STRING = "defaultNAString";
    public static final String MAIN_CONFIG_PAUSE_ON_EXIT_NOTIFICATION = "pauseOnExitNotification";
    public static final String MAIN_CONFIG_SAVE_COVERART = "saveCoverArt";
    public static final String MAIN_CONFIG_SAVE_COVERART_SHAPE = "saveCoverArtShape";
    public static final String MAIN_CONFIG_SAVE_COVERART_SIZE = "saveCoverArtSize";
    public static final String MAIN_CONFIG_SEND_SONG_PROGRESS = "sendSongProgress";
    public static final String MAIN_CONFIG_SHOW_MU_ON_NOTIFICATION = "showMUOnNotification";
    public static final String MAIN_CONFIG_SHOW_PREV_ON_NOTIFICATION = "showPrevOnNotification";
    public static final String MAIN_CONFIG_SMART_NOTIFICATION = "smartNotification";
    public static final String MAIN_CONFIG_USE_GENERAL = "useGeneral";
    public static final String MAIN_CONFIG_USE_LEGACY = "useLegacy";
    public static final String MAIN_CONFIG_USE_MIN_TEXT = "useMinText";
    public static final String MAIN_CONFIG_USE_PEBBLE = "usePebble";
    public static final String MAIN_CONFIG_USE_STICKY = "useSticky";
    public static final String MAIN_CONFIG_USE_UCCW = "useUCCW";
    public static final String MAIN_CONFIG_USE_ZOOPER = "useZooper";

    private static final String TAG = MainActivity.class.getName();

    private ActivityManager activityManager = null;
    MediaIntentService mediaIntentService = null;

    /**
     * Assigned only in onServiceConnected and null until then, so updateSupportedList, loadConfig
     * and startNotification must not run before the connection callback.
     */
    MediaAppService mediaAppService;



    /**
     * Gates the broadcast receiver; cleared on disconnect while mediaAppService keeps its last
     * reference.
     */
    boolean mediaAppServiceIsBound = false;



    private MediaAppService getMediaAppService(){
        return this.mediaAppService;
    }
    
    /**
     * Runs on the main thread from the connection callback; the grid is filled before loadConfig
     * starts any notification.
     */
    protected void mediaAppServiceConnected(){
    	updateSupportedList();
    	loadConfig();
    }
    
    protected void mediaAppServiceDisconnected(){
    	
    }
    
    /**
     * Builds a fresh list and a new adapter on each call, so a repeated broadcast replaces the
     * grid contents rather than appending to them; needs both the bound service and the inflated
     * layout.
     */
    protected void updateSupportedList(){
    	GridView gv = (GridView) findViewById(R.id.mediaAppsGrid);
    	ArrayList<MediaApp> apps = new ArrayList<MediaApp>();
    	for (MediaApp mediaApp : getMediaAppService().getSupportedMediaApps()) {
			apps.add(mediaApp);
		}
    	
    	MediaAppListViewAdapter adapter = new MediaAppListViewAdapter(this, R.layout.activity_main_grid_cell, apps);
    	gv.setAdapter(adapter);
    }

    /**
     * Android calls onServiceDisconnected only when the service's process is lost unexpectedly,
     * not after unbindService.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className,
	                                   IBinder service) {
	        // This cast relies on MediaAppService returning its MyMediaAppServiceBinder from the
	        // bind, which holds when the service runs in this app's process.
	        MediaAppService.MyMediaAppServiceBinder binder = (MediaAppService.MyMediaAppServiceBinder) service;
	        mediaAppService = binder.getService();
	        mediaAppServiceIsBound = true;
	        mediaAppServiceConnected();
	    }
	
	    public void onServiceDisconnected(ComponentName className) {
	        mediaAppServiceIsBound = false;
	        mediaAppServiceDisconnected();
	    }
	};
	

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    Log.d(TAG, "Got message: " + intent.getAction());
		    
		    // Broadcasts that arrive before binding completes are dropped; the connection callback
		    // fills the grid itself, so none are lost in effect.
		    if(mediaAppServiceIsBound && "MediaAppService-MSG_SUPPORTED_LOADED".equals(intent.getAction())){
		    	updateSupportedList();
		    }
		  }
		};


    @Override
    protected void onDestroy() {
   		// The receiver goes first because its handler calls into the service that is unbound on
   		// the next line.
   		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unbindService(myConnection);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add Intent Receiver
        IntentFilter filter = new IntentFilter();
        // The same literal is compared in onReceive; both must match the action the service
        // broadcasts.
        filter.addAction("MediaAppService-MSG_SUPPORTED_LOADED");
    	// Register mMessageReceiver to receive messages.
    	LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);

        // BIND_AUTO_CREATE creates the service if needed; the connection callback is delivered on
        // the main thread after onCreate returns, by which time the layout below is set.
        bindService(new Intent(this, MediaAppService.class), myConnection, Context.BIND_AUTO_CREATE);
        
        //Start Main screen
        setContentView(R.layout.activity_main);

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // The notification listener settings screen is only offered from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SharedPreferences pp = getConfig();
            // Absent on a fresh install, so the default false shows the dialog.
            if (!pp.getBoolean(MAIN_CONFIG_NOTIFICATION_ENABLED, false)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Notification");
                // Not cancelable, so the only way out is Ok, which stores the flag and closes this
                // screen.
                alertDialogBuilder.setMessage("Notification Access required.\n Restart device after enabling.")
                        .setCancelable(false).
                        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                startActivity(intent);
                                SharedPreferences pp = getConfig();
                                SharedPreferences.Editor edit = pp.edit();
                                edit.putBoolean(MAIN_CONFIG_NOTIFICATION_ENABLED, true);
                                // commit writes synchronously, so the flag is on disk before
                                // finish runs.
                                edit.commit();
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true for the four known items; anything else takes the superclass result.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent i = new Intent(this, MainSettingsActivity.class);
                startActivity(i);
                break;
            case R.id.menu_add_media_app:
                i = new Intent(this, AddAppListActivity.class);
                startActivity(i);
                break;
            case R.id.menu_remove_media_app:
                i = new Intent(this, RemoveAppListActivity.class);
                startActivity(i);
                break;
            case R.id.menu_about:
            	
            	AboutDialog about = new AboutDialog(this);
                about.setTitle("About Media Utilities");
                about.show();
                break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    private SharedPreferences getConfig() {
        return getSharedPreferences(MAIN_CONFIG, MODE_PRIVATE);
    }
    
    /**
     * Called only after the service connects, since it dereferences mediaAppService. With no
     * stored values, the notification stays off (default false) while the remote control display
     * is registered (default true).
     */
    private void loadConfig() {
    	SharedPreferences pp = getConfig();
    	boolean showNotification = pp.getBoolean(MAIN_CONFIG_SHOW_NOTIFICATION, false);

        if (showNotification) {
            // Passes false for forceStart; the service decides what that flag changes.
            startNotification(false);
        }
    	boolean useRemoteControl = pp.getBoolean(MAIN_CONFIG_USE_REMOTE_CONTROL, true);
        if (useRemoteControl) {
        	mediaAppService.forceRegisterRemoteControlDisplay();
        } 
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    private void startNotification(boolean forceStart) {
        getMediaAppService().startNotification(forceStart);
    }
    
    /**
     * Stops NotificationViewService directly rather than going through the bound service.
     */
    private void cancelNotification() {
        Intent i = new Intent(getApplicationContext(), NotificationViewService.class);
        stopService(i);
    }

    /**
     * Same access prompt as in onCreate, but as a fragment with a Cancel button that stores
     * nothing; OK stores the flag without finishing the activity.
     */
    protected class NotificationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Notification Access required.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                    startActivity(intent);
                                    SharedPreferences pp = getConfig();
                                    SharedPreferences.Editor edit = pp.edit();
                                    edit.putBoolean(MAIN_CONFIG_NOTIFICATION_ENABLED, true);
                                    edit.commit();
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });

            return builder.create();
        }
    }

    /**
     * Finishing on stop means leaving the screen destroys it, which triggers onDestroy's unbind;
     * coming back recreates it and re-runs the bind and the access check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
