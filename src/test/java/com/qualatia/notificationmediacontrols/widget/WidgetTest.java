/*
 * Checks the home-screen widgets that MediaAppService draws. The helpers place providers the way
 * the host does, start a player through the calls its session makes, then read the drawn views:
 * bitmaps, texts and the intents their clicks fire. Several helpers are public static so the
 * configuration tests can reuse them. The tests cover each provider's content and buttons,
 * auto-hide on pause with a ten-second show on tap, cover art scaled once per cover id, and
 * buttons that can be turned off.
 */
package com.qualatia.notificationmediacontrols.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RemoteControlClient;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;
import com.qualatia.notificationmediacontrols.mediamanager.CollectionMode;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.receivers.MediaControlReciever;
import com.qualatia.notificationmediacontrols.widget.config.WidgetConfigActivityBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.TimerTask;

/** Widgets placed the way the host places them, drawn by MediaAppService while a player plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
	/**
	 * Player package used by every test in this file and by the configuration tests that call
	 * `play`.
	 */
	static final String PLAYER = "com.google.android.music";

	@After
	public void tearDown() {
		Host.reset();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager host() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/**
	 * The widget settings file, shared with the configuration screens; keys are a prefix plus the
	 * widget id.
	 */
	static SharedPreferences prefs() {
		return app().getSharedPreferences(WidgetConfigActivityBase.PREFS_NAME, 0);
	}

	/** The host binds a new widget id to the provider (its initial layout) and sends it the update. */
	public static int place(Class<? extends AppWidgetProvider> provider) {
		// Derives the provider's initial layout name, for example MediaAppSmallWidget4 →
		// "mediaapp_Small_widget4" → "mediaapp_small_widget4".
		String layout = provider.getSimpleName().replace("MediaApp", "mediaapp_").replace("Widget", "_widget").toLowerCase();
		// The new widget id is returned. `createWidget` also runs the provider's update for it, so
		// placing must come before `play` for the widget to be drawn.
		return host().createWidget(provider, app().getResources().getIdentifier(layout, "layout", app().getPackageName()));
	}

	/** Runs the started services and the updater MediaIntentService posts 300 ms later. */
	public static void refresh() {
		// Settles the started services first. It then idles the main looper for one second, more
		// than the 300 ms delay, and settles again for the work the delayed updater starts.
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.settle();
	}

	/**
	 * The player plays "Song" by "Artist" from "Album" with a red cover, told to the service
	 * through the calls its media session makes; the lookups those start are other jobs.
	 */
	public static MediaAppService play() {
		// Putting the player on top and refreshing is what starts MediaAppService, which `running`
		// then returns.
		Host.installPlayer(PLAYER, "Play Music");
		Host.onTop(PLAYER);
		refresh();
		MediaAppService service = Host.running(MediaAppService.class);
		service.updatePackageForNotification(PLAYER);
		// A track of 1000 ms. The cover is given under the same title "Song" as the metadata.
		service.updateMetaData("Artist", "Song", "Album", 1000L, CollectionMode.ADVANCED, true);
		service.updateCoverArt("Song", cover(Color.RED));
		// Setting the status to playing and then checking it is what redraws the widgets as
		// playing.
		service.setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_PLAYING);
		service.checkMediaStatus(false, false);
		// Clears the services started so far, so a later `tap` sees only what its click starts.
		shadowOf(app()).clearStartedServices();
		return service;
	}

	static Bitmap cover(int colour) {
		// A solid 100×100 bitmap, so any inner pixel, for example (50, 50), shows the colour.
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	public static Bitmap bitmap(View widget, int viewId) {
		// Assumes the view is an ImageView drawn from a BitmapDrawable, as the widget's images
		// are.
		return ((BitmapDrawable) ((ImageView) widget.findViewById(viewId)).getDrawable()).getBitmap();
	}

	/** Taps a view of a drawn widget and returns the service its PendingIntent started, if any. */
	public static Intent tap(View widget, int viewId) {
		shadowOf(app()).clearStartedServices();
		// The click runs the PendingIntent. `getNextStartedService` returns null when the click
		// started nothing, which the disabled and hidden cases rely on.
		widget.findViewById(viewId).performClick();
		return shadowOf(app()).getNextStartedService();
	}

	static void assertKey(int keyCode, Intent intent) {
		assertEquals(MediaControlReciever.class.getName(), intent.getComponent().getClassName());
		assertEquals(MediaControlReciever.BROADCAST_MEDIA_BUTTON, intent.getAction());
		// The key code rides as the host of the intent's data URI, for example "85" for
		// KEYCODE_MEDIA_PLAY_PAUSE.
		assertEquals(String.valueOf(keyCode), intent.getData().getHost());
	}

	static void assertOpens(String packageName, View widget, int viewId) {
		widget.findViewById(viewId).performClick();
		// Reads the package set on the started activity intent, not its component.
		assertEquals(packageName, shadowOf(app()).getNextStartedActivity().getPackage());
	}

	@Test
	public void eachProviderShowsWhatPlaysAndFiresItsKeys() {
		Class<?>[] providers = {MediaAppBigWidget.class, MediaAppBigWidget2.class, MediaAppBigWidget3.class, MediaAppSmallWidget.class,
				MediaAppSmallWidget2.class, MediaAppSmallWidget3.class, MediaAppSmallWidget4.class, MediaAppSmallWidget5.class,
				MediaAppSmallWidget6.class, MediaAppSmallWidget7.class, MediaAppSmallWidget8.class, MediaAppSmallWidget9.class,
				MediaAppSmallWidget10.class};
		int[] ids = new int[providers.length];
		for (int i = 0; i < providers.length; i++) {
			// All providers are placed before `play`, so the one play draws every widget.
			ids[i] = place(providers[i].asSubclass(AppWidgetProvider.class));
		}
		play();
		for (int i = 0; i < providers.length; i++) {
			View widget = host().getViewFor(ids[i]);
			// SmallWidget4 and SmallWidget6 are checked only for their cover and their app icon,
			// and skip the config-driven checks below.
			if (providers[i] == MediaAppSmallWidget4.class) {
				assertEquals(Color.RED, bitmap(widget, R.id.mediaappSmallCoverArt).getPixel(50, 50));
				assertOpens(PLAYER, widget, R.id.mediaappSmallCoverArt);
				continue;
			}
			if (providers[i] == MediaAppSmallWidget6.class) {
				assertEquals(Color.GREEN, bitmap(widget, R.id.mediaAppSmallApp).getPixel(10, 10));
				assertOpens(PLAYER, widget, R.id.mediaAppSmallApp);
				continue;
			}
			// Each provider's static `config` tells which parts it shows, so the checks that
			// follow run only for those parts.
			MediaAppBaseWidgetConfig config = ReflectionHelpers.getStaticField(providers[i], "config");
			// Without saved colours the background is the dark default.
			Bitmap background = bitmap(widget, R.id.widgetBg);
			// The middle of the background is the default 0xAA000000, a black with alpha 0xAA.
			assertEquals(0xAA000000, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
			if (config.textLine1) {
				assertEquals("Song", ((TextView) widget.findViewById(R.id.mediaAppSmallTrackTitle)).getText().toString());
			}
			if (config.textLine2) {
				// The second line joins artist and album as "Artist - Album" where the config
				// shows the artist, or else gives the album alone.
				assertEquals(config.showArtist ? "Artist - Album" : "Album",
						((TextView) widget.findViewById(R.id.mediaAppSmallTrackArtist)).getText().toString());
			}
			if (config.coverArt) {
				Bitmap cover = bitmap(widget, R.id.mediaAppSmallCoverArt);
				assertEquals(Color.RED, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
				ImageView coverView = widget.findViewById(R.id.mediaAppSmallCoverArt);
				// The cover is drawn with alpha below 255 exactly when the config dims it while
				// playing.
				assertEquals(config.dimCoverArtIfPlaying, coverView.getImageAlpha() < 255);
				if (config.coverArtLinkToCurrent) {
					assertOpens(PLAYER, widget, R.id.mediaAppSmallCoverArt);
				}
			}
			if (config.playPrev) {
				assertKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS, tap(widget, R.id.mediaAppSmallPrev));
			}
			if (config.play) {
				assertKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, tap(widget, R.id.mediaAppSmallPlay));
				ImageView play = widget.findViewById(R.id.mediaAppSmallPlay);
				// While the player plays, the play button shows the default button set's pause
				// image.
				assertEquals(ButtonImgEnum.getDefault().getPause(), shadowOf(play.getDrawable()).getCreatedFromResId());
			}
			if (config.playNext) {
				assertKey(KeyEvent.KEYCODE_MEDIA_NEXT, tap(widget, R.id.mediaAppSmallNext));
			}
			if (config.currentApp) {
				assertEquals(Color.GREEN, bitmap(widget, R.id.mediaAppSmallApp).getPixel(10, 10));
				assertOpens(PLAYER, widget, R.id.mediaAppSmallApp);
			}
			if (config.myApp) {
				assertOpens(app().getPackageName(), widget, R.id.mediaAppSelf);
			}
		}

		// An update took the player's launcher activity away: the widgets draw, its cover opens nothing.
		Host.dropLauncher(PLAYER);
		// ids[6] is MediaAppSmallWidget4, seventh in the array. After the redraw its cover click
		// must start no activity.
		Host.running(MediaAppService.class).updateWidget();
		host().getViewFor(ids[6]).findViewById(R.id.mediaappSmallCoverArt).performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	static boolean hidden(int id) {
		View widget = host().getViewFor(id);
		// The normal and hidden layouts must always be in opposite states, one GONE and the other
		// VISIBLE.
		assertEquals(widget.findViewById(R.id.mediaAppWidgetLayout).getVisibility() == View.GONE,
				widget.findViewById(R.id.mediaAppWidgetHiddenLayout).getVisibility() == View.VISIBLE);
		return widget.findViewById(R.id.mediaAppWidgetLayout).getVisibility() == View.GONE;
	}

	/** Time passing: the player has been paused for that many seconds. */
	static void pausedFor(MediaAppService service, int seconds) {
		// Moves the stored pause start back by the given seconds and then redraws, which stands in
		// for that much time passing.
		app().getSharedPreferences("CURRENT_MEDIA", 0).edit()
				.putLong("PAUSE_START_TIME", System.currentTimeMillis() - seconds * 1000L).commit();
		service.updateWidget();
	}

	@Test
	public void autoHideHidesAPausedWidgetAndATapShowsItForTenSeconds() {
		int id = place(MediaAppSmallWidget.class);
		// Two widgets of the same provider, both set to hide after 60 s of pause.
		int other = place(MediaAppSmallWidget.class);
		prefs().edit().putInt(WidgetConfigActivityBase.HIDE_WIDGET_PREFIX + id, 60)
				.putInt(WidgetConfigActivityBase.HIDE_WIDGET_PREFIX + other, 60).commit();
		MediaAppService service = play();
		assertTrue(!hidden(id));
		service.setCurrentMediaStatus(RemoteControlClient.PLAYSTATE_PAUSED);
		service.checkMediaStatus(false, false);
		// At 50 s of a 60 s limit the widget stays visible.
		pausedFor(service, 50);
		assertTrue(!hidden(id));
		// Drawn visible while paused, its redraw is due when the 60 s are up, and hides it then.
		Map<Integer, ? extends TimerTask> tasks = ReflectionHelpers.getField(service, "notifyTasks");
		TimerTask hide = tasks.get(id);
		long due = hide.scheduledExecutionTime() - System.currentTimeMillis();
		// The redraw is due at about 60 - 50 = 10 s, allowing 9 to 11 s for the time the steps
		// take.
		assertTrue(due > 9000 && due <= 11000);
		// Moves the pause to 61 s ago, then cancels the task and runs it at once instead of
		// waiting. `cancel` returns true only if the task had not yet run.
		app().getSharedPreferences("CURRENT_MEDIA", 0).edit().putLong("PAUSE_START_TIME", System.currentTimeMillis() - 61000L).commit();
		assertTrue(hide.cancel());
		hide.run();
		Host.settle();
		assertTrue(hidden(id));
		// A full redraw at 61 s hides both widgets.
		pausedFor(service, 61);
		assertTrue(hidden(id) && hidden(other));

		// A tap on the first one (drawn before the other) shows that one for 10 s.
		Intent show = tap(host().getViewFor(id), R.id.mediaAppWidgetHiddenLayout);
		assertEquals(id, show.getIntExtra("WIDGET_ID", -1));
		// `tap` only records the intent, so the service is started by hand to act on it.
		app().startService(show);
		Host.settle();
		// The show time saved for the widget lies within the next 10 s.
		long window = prefs().getLong(WidgetConfigActivityBase.WIDGET_SHOW_TIME_PREFIX + id, 0) - System.currentTimeMillis();
		assertTrue(window > 5000 && window <= 10000);
		assertTrue(!hidden(id) && hidden(other));
		// Showing the widget replaced its task in the map with one due when the show window ends.
		TimerTask hideAgain = tasks.get(id);
		window = hideAgain.scheduledExecutionTime() - System.currentTimeMillis();
		assertTrue(window > 5000 && window <= 10000);

		// Ten seconds later the timer's task redraws it hidden.
		prefs().edit().putLong(WidgetConfigActivityBase.WIDGET_SHOW_TIME_PREFIX + id, System.currentTimeMillis() - 1).commit();
		assertTrue(hideAgain.cancel());
		hideAgain.run();
		Host.settle();
		assertTrue(hidden(id));

		// Without "show on tap" the hidden widget does nothing.
		prefs().edit().putBoolean(WidgetConfigActivityBase.SHOW_HIDDEN_PREFIX + other, false).commit();
		service.updateWidget();
		assertNull(tap(host().getViewFor(other), R.id.mediaAppWidgetHiddenLayout));
	}

	@Test
	public void coverArtIsScaledOncePerCoverId() {
		int id = place(MediaAppSmallWidget10.class);
		MediaAppService service = play();
		Bitmap drawn = bitmap(host().getViewFor(id), R.id.mediaAppSmallCoverArt);
		float density = app().getResources().getDisplayMetrics().density;
		// SmallWidget10 scales the cover to 75 dp, converted to pixels with the display density
		// and rounded.
		assertEquals(Math.round(75 * density), drawn.getWidth());
		// Its left corners are rounded, the right ones square.
		assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
		assertEquals(Color.RED, drawn.getPixel(drawn.getWidth() - 1, 0));

		service.updateWidget();
		// A redraw with the same cover reuses the very same scaled bitmap.
		assertSame(drawn, bitmap(host().getViewFor(id), R.id.mediaAppSmallCoverArt));

		service.updateMetaData("Artist", "Song 2", "Album", 1000L, CollectionMode.ADVANCED, true);
		service.updateCoverArt("Song 2", cover(Color.BLUE));
		// A new cover is scaled anew, and the old scaled bitmap is recycled.
		Bitmap next = bitmap(host().getViewFor(id), R.id.mediaAppSmallCoverArt);
		assertNotSame(drawn, next);
		assertTrue(drawn.isRecycled());
		assertEquals(Color.BLUE, next.getPixel(next.getWidth() / 2, next.getHeight() / 2));
	}

	@Test
	public void disabledButtonsFireNothingWhereTheWidgetAllowsIt() {
		int canDisable = place(MediaAppSmallWidget10.class);
		int cannot = place(MediaAppSmallWidget.class);
		// Both widgets get the disable-buttons setting. Only SmallWidget10 honours it, while
		// SmallWidget's play button still sends its key.
		prefs().edit().putBoolean(WidgetConfigActivityBase.DISABLE_BUTTONS_PREFIX + canDisable, true)
				.putBoolean(WidgetConfigActivityBase.DISABLE_BUTTONS_PREFIX + cannot, true).commit();
		play();
		assertNull(tap(host().getViewFor(canDisable), R.id.mediaAppSmallPlay));
		assertNull(tap(host().getViewFor(canDisable), R.id.mediaAppSmallNext));
		assertKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, tap(host().getViewFor(cannot), R.id.mediaAppSmallPlay));
	}
}
