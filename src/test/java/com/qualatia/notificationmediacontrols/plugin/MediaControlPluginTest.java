/*
 * Tests the automation plugin actions. The editor activity turns a list choice into a result
 * bundle and blurb, and a FIRE_SETTING broadcast with that bundle makes the player receive the
 * matching key. fire() calls MediaControlPluginFireReceiver.onReceive directly and returns the
 * service start it caused, which lets the special negative codes be checked by action and target
 * class.
 */
package com.qualatia.notificationmediacontrols.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.Controls;
import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;
import com.qualatia.notificationmediacontrols.receivers.MediaControlReciever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaControlPluginTest {

	private static final String PLAYER = "com.google.android.music";
	private static final String FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String KEYCODE = "com.qualatia.notificationmediacontrols.shortcuts.MediaControlShortCutAction.KEYCODE";

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void editedActionIsFiredAtThePlayer() {
		Application app = RuntimeEnvironment.getApplication();
		Host.installPlayer(PLAYER, "Play Music");
		Controls.boot();
		Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		MediaControlPlugin edit = Robolectric.buildActivity(MediaControlPlugin.class,
				new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
		// Row 5 must be the "Next" action; its result carries a blurb and a bundle.
		shadowOf(edit.getListView()).performItemClick(5);
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals("Next", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		// Sends the editor's bundle back unchanged as a FIRE_SETTING broadcast, as a plugin host
		// would.
		app.sendBroadcast(new Intent(FIRE).putExtra(BUNDLE, result.getBundleExtra(BUNDLE)));
		Host.settle();
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_NEXT);
	}

	/** Fires the receiver with the key code and returns the service start it made, or null. */
	private static Intent fire(String action, int keyCode) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle bundle = new Bundle();
		bundle.putInt(KEYCODE, keyCode);
		// Called directly, with no broadcast, so the service start read below can come only from
		// this receiver.
		new MediaControlPluginFireReceiver().onReceive(app, new Intent(action).putExtra(BUNDLE, bundle));
		// getNextStartedService removes what it returns, so each fire() call sees only its own
		// start, or null.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void fireReceiverTurnsItsOwnCodesIntoActionsAndIgnoresTheRest() {
		// Code -775 is SMART_PLAY and -776 is SMART_PAUSE, both sent to MediaControlReciever. Code
		// -777 launches the current app through MediaIntentService.
		Intent play = fire(FIRE, -775);
		assertEquals(MediaControlReciever.SMART_PLAY, play.getAction());
		assertEquals(MediaControlReciever.class.getName(), play.getComponent().getClassName());
		assertEquals(MediaControlReciever.SMART_PAUSE, fire(FIRE, -776).getAction());
		Intent current = fire(FIRE, -777);
		assertEquals(MediaIntentService.BROADCAST_LAUNCH_CURRENT_APP, current.getAction());
		assertEquals(MediaIntentService.class.getName(), current.getComponent().getClassName());
		// Code 0 starts nothing, and neither does a non-FIRE action carrying a real media key
		// code.
		assertNull(fire(FIRE, 0));
		assertNull(fire("com.twofortyfouram.locale.intent.action.QUERY_CONDITION", KeyEvent.KEYCODE_MEDIA_PLAY));
	}
}
