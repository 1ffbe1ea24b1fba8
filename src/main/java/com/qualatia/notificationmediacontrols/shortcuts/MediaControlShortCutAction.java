/*
 * Invisible relay activity started by a launcher shortcut. It reads the key code from
 * KEYCODE_EXTRA, turns it into a service intent and finishes at once. Positive codes are ordinary
 * KeyEvent media codes, sent to MediaControlReciever with the code in the data URI. The negative
 * constants select special commands: launching the current media app through MediaIntentService,
 * or smart play and smart pause through MediaControlReciever.
 */
package com.qualatia.notificationmediacontrols.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;
import com.qualatia.notificationmediacontrols.receivers.MediaControlReciever;

public class MediaControlShortCutAction extends Activity {
	  public static final String KEYCODE_EXTRA = "com.qualatia.notificationmediacontrols.shortcuts.MediaControlShortCutAction.KEYCODE";
	  /**
	   * The custom codes are negative so they never collide with KeyEvent codes, which the keycode
	   * > 0 branch treats as real media keys.
	   */
	  public static final int KEYCODE_GET_METADATA = -774;
	  public static final int KEYCODE_SMART_PLAY = -775;
	  public static final int KEYCODE_SMART_PAUSE = -776;
	  public static final int KEYCODE_CURRENT_APP = -777;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blanklayout);
		Intent intent = getIntent();
		// A missing extra yields -1, which matches no branch, so nothing is sent and the activity
		// just finishes.
		int keycode = intent.getIntExtra(KEYCODE_EXTRA, -1);
		Intent cmdIntent = null;
		if (keycode > 0) {
			cmdIntent = new Intent("com.qualatia.notificationmediacontrols.MediaControlReciever.BROADCAST_MEDIA_BUTTON");
			addLaunchFlags(cmdIntent);
			cmdIntent.setClass(this, MediaControlReciever.class);
			cmdIntent.setData(Uri.parse("http://" + keycode));
			startService(cmdIntent);
		} else if (keycode == KEYCODE_CURRENT_APP) {
			cmdIntent = new Intent("com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_CURRENT_APP");
			addLaunchFlags(cmdIntent);
			cmdIntent.setClass(this, MediaIntentService.class);
			startService(cmdIntent);
		} else if (keycode == KEYCODE_SMART_PAUSE) {
			cmdIntent = new Intent("com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PAUSE");
			addLaunchFlags(cmdIntent);
			cmdIntent.setClass(this, MediaControlReciever.class);
			startService(cmdIntent);		
		} else if (keycode == KEYCODE_SMART_PLAY) {
			cmdIntent = new Intent("com.qualatia.notificationmediacontrols.MediaControlReciever.SMART_PLAY");
			addLaunchFlags(cmdIntent);
			cmdIntent.setClass(this, MediaControlReciever.class);
			startService(cmdIntent);			
		}
		// finish() runs on every path, so the activity never stays on screen.
		finish();
	}
	
	private void addLaunchFlags(Intent i) {
	  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

}
