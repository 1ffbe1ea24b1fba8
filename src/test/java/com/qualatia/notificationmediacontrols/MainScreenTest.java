/*
 * Drives MainActivity through its player grid, its first-run notification-access dialog and its
 * About dialog. Each test seeds the "mainConfig" preferences before start builds the activity,
 * then reads the started intents, the stored flags and the services reported by Host. Host.reset
 * runs after every test.
 */
package com.qualatia.notificationmediacontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

/** The main screen (job 1) and its About menu item (job 4). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Host.reset();
	}

	/**
	 * With firstRun false, the notification-enabled flag is stored first, so no first-run dialog
	 * appears and the grid test's null-dialog check holds. With firstRun true nothing is stored
	 * and the dialog shows.
	 */
	private MainActivity start(boolean firstRun) {
		if (!firstRun) {
			app.getSharedPreferences(MainActivity.MAIN_CONFIG, Context.MODE_PRIVATE).edit()
					.putBoolean(MainActivity.MAIN_CONFIG_NOTIFICATION_ENABLED, true).commit();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		return activity;
	}

	@Test
	public void tapOnAPlayerLaunchesItAndTheNotificationStartsWhenOn() {
		Host.installPlayer("com.spotify.mobile.android.ui", "Spotify");
		// Storing the show-notification flag is what makes NotificationViewService run once the
		// activity settles, as checked just below.
		app.getSharedPreferences(MainActivity.MAIN_CONFIG, Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.MAIN_CONFIG_SHOW_NOTIFICATION, true).commit();
		MainActivity activity = start(false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(Host.running(NotificationViewService.class));

		GridView grid = activity.findViewById(R.id.mediaAppsGrid);
		// The shadow grid builds its child views from the adapter only on request. Without this
		// call, getChildAt(0) would be null.
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.gridAppIcon).performClick();
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals("com.spotify.mobile.android.ui.MainActivity", launched.getComponent().getClassName());

		// An update took the player's launcher activity away: the tap starts nothing.
		Host.dropLauncher("com.spotify.mobile.android.ui");
		// MSG_SUPPORTED_LOADED is sent so the screen reloads its players after the launcher entry
		// is dropped. The grid is repopulated because its earlier rows describe the old state.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MediaAppService.MSG_SUPPORTED_LOADED));
		Host.settle();
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.gridAppIcon).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void firstRunOkOpensListenerSettingsStoresTheFlagAndCloses() {
		MainActivity activity = start(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Notification Access required"));
		// The positive button opens the notification listener settings, stores the enabled flag
		// and finishes the activity. The show-notification flag was never set here, so no
		// NotificationViewService may be running.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				shadowOf(app).getNextStartedActivity().getAction());
		SharedPreferences config = app.getSharedPreferences(MainActivity.MAIN_CONFIG, Context.MODE_PRIVATE);
		assertTrue(config.getBoolean(MainActivity.MAIN_CONFIG_NOTIFICATION_ENABLED, false));
		assertTrue(activity.isFinishing());
		assertNull(Host.running(NotificationViewService.class));
	}

	@Test
	public void aboutShowsInfoLegalAndVersionTexts() {
		MainActivity activity = start(false);
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(raw(R.raw.info), text(about, R.id.info_text));
		assertEquals(raw(R.raw.legal), text(about, R.id.legal_text));
		assertEquals(raw(R.raw.version), text(about, R.id.version_text));
	}

	/**
	 * A missing view id gives a NullPointerException rather than an assertion failure.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String raw(int id) {
		InputStream in = app.getResources().openRawResource(id);
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// resource as one token. An empty resource makes next() throw NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
