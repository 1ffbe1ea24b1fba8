/*
 * Checks that each control on MainSettingsActivity shows the value stored in "mainConfig" and
 * writes its changes back there. Each test stores values through the config field, opens the
 * screen with open, asserts what the controls show, changes them and reads the preferences again.
 * Whether NotificationViewService is running, and whether it is a new instance, shows how a change
 * affects the notification.
 */
package com.qualatia.notificationmediacontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (job 5): every control loads from and saves to "mainConfig". */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

	/**
	 * This is the same preferences file the activities read, so values committed here before open
	 * are what the screen loads.
	 */
	private final SharedPreferences config = RuntimeEnvironment.getApplication()
			.getSharedPreferences(MainActivity.MAIN_CONFIG, Context.MODE_PRIVATE);

	@After
	public void tearDown() {
		Host.reset();
	}

	/**
	 * Tests pass null when they open the screen directly rather than through the main menu.
	 */
	private static MainSettingsActivity open(Intent intent) {
		MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
		Host.settle();
		return activity;
	}

	/**
	 * Returns the resource id Robolectric recorded for the button's drawable, so comparing it with
	 * an R.drawable id tells which style is shown.
	 */
	private static int shownImage(Activity activity) {
		ImageButton button = activity.findViewById(R.id.showCustButton);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void menuOpensSettingsWhoseChangeIsSavedAndRestartsTheNotification() {
		// Both flags are set so the main screen skips the first-run dialog and the notification is
		// already running before settings open.
		config.edit().putBoolean(MainActivity.MAIN_CONFIG_NOTIFICATION_ENABLED, true)
				.putBoolean(MainActivity.MAIN_CONFIG_SHOW_NOTIFICATION, true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		MainSettingsActivity settings = open(shadowOf(main).getNextStartedActivity());
		NotificationViewService shown = Host.running(NotificationViewService.class);
		assertNotNull(shown);

		settings.findViewById(R.id.PebbleCheck).performClick();
		Host.settle();
		assertTrue(config.getBoolean(MainActivity.MAIN_CONFIG_USE_PEBBLE, false));
		assertNotNull(Host.running(NotificationViewService.class));
		// A different instance shows the service was started again, not merely left running.
		assertNotSame(shown, Host.running(NotificationViewService.class));
	}

	@Test
	public void everyCheckBoxLoadsAndSavesUnderItsKeyAndTurningTheNotificationOffStopsIt() {
		// ids and keys are paired by index, so reordering one array without the other breaks the
		// test.
		int[] ids = {R.id.notificationEnabledCheck, R.id.notificationBackCheck, R.id.notificationSmartCheck,
				R.id.notificationShowMUCheck, R.id.notificationAutoPauseCheck, R.id.DirectModeCheck,
				R.id.AlternativeCollectionCheck, R.id.SaveCoverart, R.id.SendProgress, R.id.ZooperIntegrationCheck,
				R.id.UCCWIntegrationCheck, R.id.MinTextIntegrationCheck, R.id.PebbleCheck, R.id.GeneralCheck,
				R.id.OpenWhenInActiveCheck, R.id.BlankWhenPausedCheck};
		String[] keys = {MainActivity.MAIN_CONFIG_SHOW_NOTIFICATION, MainActivity.MAIN_CONFIG_SHOW_PREV_ON_NOTIFICATION,
				MainActivity.MAIN_CONFIG_SMART_NOTIFICATION, MainActivity.MAIN_CONFIG_SHOW_MU_ON_NOTIFICATION,
				MainActivity.MAIN_CONFIG_PAUSE_ON_EXIT_NOTIFICATION, MainActivity.MAIN_CONFIG_USE_STICKY,
				MainActivity.MAIN_CONFIG_USE_LEGACY, MainActivity.MAIN_CONFIG_SAVE_COVERART,
				MainActivity.MAIN_CONFIG_SEND_SONG_PROGRESS, MainActivity.MAIN_CONFIG_USE_ZOOPER,
				MainActivity.MAIN_CONFIG_USE_UCCW, MainActivity.MAIN_CONFIG_USE_MIN_TEXT,
				MainActivity.MAIN_CONFIG_USE_PEBBLE, MainActivity.MAIN_CONFIG_USE_GENERAL,
				MainActivity.MAIN_CONFIG_OPEN_APP_IF_DEAD, MainActivity.MAIN_CONFIG_BLANK_IF_PAUSED};
		SharedPreferences.Editor edit = config.edit();
		for (int i = 0; i < keys.length; i++) {
			// Even indices are stored true and odd ones false. For example, index 0 (show
			// notification) starts checked and index 1 starts unchecked.
			edit.putBoolean(keys[i], i % 2 == 0);
		}
		edit.commit();
		MainSettingsActivity settings = open(null);
		// Running because index 0, the show-notification key, was stored true.
		assertNotNull(Host.running(NotificationViewService.class));
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = settings.findViewById(ids[i]);
			assertEquals(keys[i], i % 2 == 0, box.isChecked());
			box.performClick();
			// The click must flip the stored value at once. The default passed is the old value,
			// so a key left unsaved fails. Index 0 goes from true to false.
			assertEquals(keys[i], i % 2 != 0, config.getBoolean(keys[i], i % 2 == 0));
		}
		Host.settle();
		// Clicking index 0 turned show-notification off, so after settling the service has
		// stopped.
		assertNull(Host.running(NotificationViewService.class));
	}

	@Test
	public void textsSizeAndShapeLoadAndSave() {
		config.edit().putString(MainActivity.MAIN_CONFIG_DEFAULT_NA_STRING, "n/a")
				.putString(MainActivity.MAIN_CONFIG_SAVE_COVERART_SIZE, "300")
				.putString(MainActivity.MAIN_CONFIG_SAVE_COVERART_SHAPE, "circle").commit();
		MainSettingsActivity settings = open(null);
		EditText na = settings.findViewById(R.id.DefaultNAStringEditText);
		EditText size = settings.findViewById(R.id.SaveCoverartSize);
		Spinner shape = settings.findViewById(R.id.SaveCoverartShape);
		assertEquals("n/a", na.getText().toString());
		assertEquals("300", size.getText().toString());
		assertEquals("circle", shape.getSelectedItem().toString());

		// The N/A text saves on every change. The size field saves only on IME_ACTION_DONE, which
		// is why "300" is still stored after setText("500").
		na.setText("none");
		assertEquals("none", config.getString(MainActivity.MAIN_CONFIG_DEFAULT_NA_STRING, null));
		size.setText("500");
		assertEquals("300", config.getString(MainActivity.MAIN_CONFIG_SAVE_COVERART_SIZE, null));
		size.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("500", config.getString(MainActivity.MAIN_CONFIG_SAVE_COVERART_SIZE, null));
		// Entry 0 of the shape spinner is "rectangle". The selection callback is observed only
		// after Host.settle.
		shape.setSelection(0);
		Host.settle();
		assertEquals("rectangle", config.getString(MainActivity.MAIN_CONFIG_SAVE_COVERART_SHAPE, null));
	}

	@Test
	public void buttonStylePickerListsEveryStyleAndAnUnknownStoredStyleShowsWhite() {
		// "gone" matches no style name, so the button falls back to the white play image.
		config.edit().putString(MainActivity.MAIN_CONFIG_BTN_NOTIFICATION, "gone").commit();
		MainSettingsActivity settings = open(null);
		assertEquals(R.drawable.white_play, shownImage(settings));

		settings.findViewById(R.id.showCustButton).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView styles = picker.findViewById(R.id.appList);
		// There is one row per ButtonImgEnum constant in declaration order, so SKY's ordinal is
		// its row. The choice is stored as "sky", swaps the shown image to sky_play and dismisses
		// the picker.
		assertEquals(ButtonImgEnum.values().length, styles.getAdapter().getCount());
		shadowOf(styles).performItemClick(ButtonImgEnum.SKY.ordinal());
		Host.settle();
		assertEquals("sky", config.getString(MainActivity.MAIN_CONFIG_BTN_NOTIFICATION, null));
		assertEquals(R.drawable.sky_play, shownImage(settings));
		assertFalse(picker.isShowing());
	}
}
