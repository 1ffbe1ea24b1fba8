/*
 * Checks the launcher shortcuts. The picker activity answers ACTION_CREATE_SHORTCUT with a named
 * shortcut, and its action activity sends the chosen control when the home screen starts it.
 * `create` picks a list row and returns the result intent. `tap` starts the intent wrapped in it
 * and runs what follows. Each test boots the controls with a player playing or paused before any
 * shortcut is used.
 */
package com.qualatia.notificationmediacontrols.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.Controls;
import com.qualatia.notificationmediacontrols.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaControlShortCutTest {

	private static final String PLAYER = "com.google.android.music";

	@After
	public void tearDown() {
		Host.reset();
	}

	/** The launcher's CREATE_SHORTCUT pick: the row is chosen, the result is the shortcut. */
	private static Intent create(int row) {
		// `setup()` runs the activity through create, start and resume, so the list exists before
		// the row is clicked.
		MediaControlShortCut picker = Robolectric.buildActivity(MediaControlShortCut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		shadowOf(picker.getListView()).performItemClick(row);
		// Clicking a row must finish the pick with RESULT_OK. The result intent holds the
		// shortcut's name, its icon and the intent it starts.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	/** The home screen, another app, starts the shortcut: its activity must be exported. */
	private static void tap(Intent shortcut) {
		// The intent stored under EXTRA_SHORTCUT_INTENT is the one the launcher will start later.
		Intent action = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The launcher runs in another app, so it can start the action activity only if that
		// activity is exported.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(action, 0).activityInfo.exported);
		Robolectric.buildActivity(MediaControlShortCutAction.class, action).setup();
		Host.settle();
	}

	@Test
	public void smartPauseAndCurrentMediaShortcutsReachThePlayer() {
		Host.installPlayer(PLAYER, "Play Music");
		Controls.boot();
		Controls.play(PLAYER, PlaybackState.STATE_PLAYING);
		// Row 4 is the pause shortcut, named "Pause" with the platform's pause icon. With the
		// player playing it must send play/pause.
		Intent pause = create(4);
		assertEquals("Pause", pause.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = pause.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("android:drawable/ic_media_pause", icon.resourceName);
		tap(pause);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);

		// Row 7 opens the current media app: the activity started next must belong to the player's
		// package.
		tap(create(7));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PLAYER, opened.getComponent().getPackageName());
	}

	@Test
	public void fixedPlayShortcutSendsPlayPause() {
		Host.installPlayer(PLAYER, "Play Music");
		Controls.boot();
		Controls.play(PLAYER, PlaybackState.STATE_PAUSED);
		MediaControlShortCut picker = Robolectric.buildActivity(MediaControlShortCut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// Saving without a click, with a null view, gives the "Play" shortcut, which also sends
		// play/pause.
		picker.save(null);
		Intent play = shadowOf(picker).getResultIntent();
		assertEquals("Play", play.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		tap(play);
		Controls.assertPressed(PLAYER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	}
}
