package com.qualatia.notificationmediacontrols.mediamanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Hands every broadcast it gets (action, data and extras) to MediaIntentService. The manifest
 * declares it for boot and the player broadcasts; start registers it for the broadcasts a manifest
 * receiver cannot get.
 */
public class Repeater extends BroadcastReceiver {

	private static final String TAG = "Repeater";

	private static Repeater registered = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive : " + intent.getAction());
		// The copy keeps action, data and extras; setClass only redirects it to the service.
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClass(context, MediaIntentService.class);
		context.startService(serviceIntent);
	}

	/**
	 * Registers at most once: a non-null registered means the receiver is live, so a repeated
	 * start adds no second registration. The application context keeps it past the caller's
	 * lifetime.
	 */
	public static synchronized void start(Context context) {
		if (registered == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			registered = new Repeater();
			context.getApplicationContext().registerReceiver(registered, filter);
		}
	}

	public static synchronized void stop(Context context) {
		if (registered != null) {
			context.getApplicationContext().unregisterReceiver(registered);
			// Cleared only after unregistering, so a later start registers anew.
			registered = null;
		}
	}
}
