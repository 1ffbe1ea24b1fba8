/*
 * Opens the add and remove player screens from the main menu, taps rows and checks the main grid.
 * setUp stores the notification-enabled flag so no first-run dialog appears. startMain must run
 * before open, because open clicks the menu of the activity held in main. rows and grid turn the
 * adapters into package or label lists for comparison.
 */
package com.qualatia.notificationmediacontrols.applists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.MainActivity;
import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaApp;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.mediamanager.metadata.InstalledApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Adding (job 2) and removing (job 3) players through the menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListsTest {

	/**
	 * main is set by startMain and screen by open. Each test sets both before reading them.
	 */
	private ActivityController<MainActivity> main;
	private ActivityController<? extends AppListActivity> screen;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MAIN_CONFIG, Context.MODE_PRIVATE)
				.edit().putBoolean(MainActivity.MAIN_CONFIG_NOTIFICATION_ENABLED, true).commit();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private void startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.settle();
	}

	/** Chooses the menu item, starts the screen it asks for and returns its rows. */
	private ListView open(int menuItem, Class<? extends AppListActivity> screen) {
		shadowOf(main.get()).clickMenuItem(menuItem);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// Checks that the menu item targets the expected screen before that screen is built from
		// the same intent.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		this.screen = Robolectric.buildActivity(screen, intent).setup();
		Host.settle();
		return this.screen.get().getListView();
	}

	private static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			InstalledApp app = (InstalledApp) adapter.getItem(i);
			// A "*" suffix marks an entry isKnownApp reports, for example "Name*".
			rows.add(app.getDesc() + (app.isKnownApp() ? "*" : ""));
		}
		return rows;
	}

	private List<String> grid() {
		GridView grid = main.get().findViewById(R.id.mediaAppsGrid);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((MediaApp) grid.getAdapter().getItem(i)).getPackageName());
		}
		return names;
	}

	private void tap(ListView list, int row) {
		shadowOf(list).performItemClick(row);
		Host.settle();
	}

	@Test
	public void addListsUnknownLaunchableAppsDefaultsFirstAndATapAddsToTheGrid() {
		Host.installPlayer("com.google.android.music", "Play Music");
		startMain();
		// These two are installed after the main screen started, so only the first package is on
		// the grid when the add screen opens.
		Host.installPlayer("com.example.radio", "A Radio");
		Host.installPlayer("com.maxmpz.audioplayer", "Poweramp");
		PackageInfo library = new PackageInfo();
		library.packageName = "com.example.library";
		// A bare PackageInfo has no launcher activity, so it must not be listed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(library);
		ListView list = open(R.id.menu_add_media_app, AddAppListActivity.class);
		// The known package comes first and the unknown one after it. The grid's own player and
		// the library package are absent.
		assertEquals(List.of("Poweramp*", "A Radio"), rows(list.getAdapter()));
		// Row 1 is the unknown package, which is appended after the existing grid entry.
		tap(list, 1);
		assertEquals(List.of("com.google.android.music", "com.example.radio"), grid());
	}

	@Test
	public void removeListsKnownPlayersAndATapRemovesOne() {
		Host.installPlayer("com.google.android.music", "Play Music");
		Host.installPlayer("com.maxmpz.audioplayer", "Poweramp");
		startMain();
		ListView list = open(R.id.menu_remove_media_app, RemoveAppListActivity.class);
		assertEquals(List.of("Play Music*", "Poweramp*"), rows(list.getAdapter()));
		tap(list, 0);
		// The remove screen finishes after one tap, and the tapped package leaves the grid.
		assertTrue(screen.get().isFinishing());
		assertEquals(List.of("com.maxmpz.audioplayer"), grid());
	}

	@Test
	public void aRemovedDefaultPlayerStaysRemovedWhenTheServiceStartsAgain() {
		Host.installPlayer("com.google.android.music", "Play Music");
		startMain();
		tap(open(R.id.menu_remove_media_app, RemoveAppListActivity.class), 0);
		// MediaAppService and MediaAppRemote bind each other, so only a new process starts it again
		MediaAppService again = Robolectric.buildService(MediaAppService.class).create().get();
		Host.settle();
		// An empty list in a freshly created service shows the removal was stored, not just held
		// in memory.
		assertTrue(again.getSupportedMediaApps().isEmpty());
		assertEquals(List.of(), grid());
	}

	@Test
	public void aPlayerNoLongerInstalledDropsOutOfTheList() {
		Host.installPlayer("com.google.android.music", "Play Music");
		Host.installPlayer("com.maxmpz.audioplayer", "Poweramp");
		startMain();
		// Deleted after the main screen started. The remove screen opened next lists only the
		// package still installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.music");
		assertEquals(List.of("Poweramp*"), rows(open(R.id.menu_remove_media_app, RemoveAppListActivity.class).getAdapter()));
	}
}
