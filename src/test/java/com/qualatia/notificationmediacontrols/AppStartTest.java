/*
 * A Robolectric test checks that the main screen's grid lists an installed player. Host fakes the
 * player, the activity is built and set up, and Host.settle runs pending looper work and service
 * starts before the grid is read.
 */
package com.qualatia.notificationmediacontrols;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		// This clears started services and LocalBroadcastManager state that would otherwise carry
		// into the next test.
		Host.reset();
	}

	@Test
	public void mainScreenShowsAnInstalledDefaultPlayer() {
		Host.installPlayer("com.google.android.music", "Play Music");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.settle();
		GridView grid = controller.get().findViewById(R.id.mediaAppsGrid);
		assertEquals(1, grid.getAdapter().getCount());
		// A null convertView makes the adapter inflate a fresh item view to read the label from.
		TextView label = grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridAppDesc);
		assertEquals("Play Music", label.getText().toString());
	}
}
