/*
 * Runs the action saved by the plugin screen when the host fires it. The key code is read from the
 * stored bundle. A positive code is a real media key and is sent to MediaControlReciever in the
 * data URI of the intent. The codes equal to the three app-specific constants each start their own
 * service action. Any other code does nothing.
 */
package com.qualatia.notificationmediacontrols.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;
import com.qualatia.notificationmediacontrols.receivers.MediaControlReciever;
import com.qualatia.notificationmediacontrols.shortcuts.MediaControlShortCutAction;

import java.util.Locale;

public class MediaControlPluginFireReceiver extends BroadcastReceiver {
	private static final String TAG = "MediaControlPluginFireReceiver";
	
	@Override
	public void onReceive(Context context, Intent onReceiveIntent) {
		// Broadcasts with any other action are logged and ignored.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(onReceiveIntent.getAction())) {
			Log.e(TAG,
					String.format(Locale.US, "Received unexpected Intent action %s", onReceiveIntent.getAction())); //$NON-NLS-1$
			return;
		}
		
		// A bundle without the key gives -1. That value starts something only if it equals one of
		// the three constants checked below.
		final int keycode = onReceiveIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
				.getInt("com.qualatia.notificationmediacontrols.shortcuts.MediaControlShortCutAction.KEYCODE", -1);

		if (keycode > 0) {
			// real media key: the key code is carried in the data URI
			final Intent broadCastIntent = new Intent("com.qualatia.notificationmediacontrols.MediaControlReciever.BROADCAST_MEDIA_BUTTON");
			broadCastIntent.setClass(context, MediaControlReciever.class);
			broadCastIntent.setData(Uri.parse("http://" + keycode));
			context.startService(broadCastIntent);
		} else {
			// Zero and negative codes reach this branch and are matched against the app's own
			// constants.
			if (keycode == MediaControlShortCutAction.KEYCODE_CURRENT_APP) {
				final Intent mediaServiceIntent = new Intent("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_CURRENT_APP");
				mediaServiceIntent.setClass(context, MediaIntentService.class);
				context.startService(mediaServiceIntent);
			} else if (keycode == MediaControlShortCutAction.KEYCODE_SMART_PAUSE) {
				final Intent mediaServiceIntent = new Intent("com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PAUSE");
				mediaServiceIntent.setClass(context, MediaControlReciever.class);
				context.startService(mediaServiceIntent);
			} else if (keycode == MediaControlShortCutAction.KEYCODE_SMART_PLAY) {
				final Intent mediaServiceIntent = new Intent("com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PLAY");
				mediaServiceIntent.setClass(context, MediaControlReciever.class);
				context.startService(mediaServiceIntent);
			}
		}

	}

}
