/*
 * Checks the widget configuration screens that the host opens with a new widget id. Tests drive
 * the controls: colour dialogs, check boxes, spinners and the custom-button list. They check the
 * live preview, the settings saved on Done, and the widget as the service then draws it. Other
 * tests check that every screen opens with its provider's layout, that leaving with Back gives the
 * id back and saves nothing, and that deleting a widget clears its settings and cached bitmaps.
 * Placing and playing come from WidgetTest's helpers.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.Host;
import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget7;
import com.qualatia.notificationmediacontrols.widget.WidgetTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** The widgets' configuration screens, started by the host with the new widget's id. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigActivityTest {

	/** The host's side of AppWidgetHost.deleteAppWidgetId: remembers the id given back. */
	@Implements(AppWidgetHost.class)
	public static class ReleasingHost extends ShadowAppWidgetHost {
		/**
		 * Static, so the value can be read after the activity is gone. It starts at -1 and is not
		 * reset between tests.
		 */
		static int released = -1;

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId) {
			// Only records the id given back to the host, instead of releasing it.
			released = appWidgetId;
		}
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(WidgetConfigActivityBase.PREFS_NAME, 0);
	}

	static ActivityController<? extends Activity> open(Class<? extends Activity> screen, int id) {
		// Opens the screen as the host does, with the widget id extra. `setup()` takes it through
		// create, start and resume.
		return Robolectric.buildActivity(screen, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
	}

	static void pickColour(Activity screen, int button, int colour) {
		screen.findViewById(button).performClick();
		// The colour dialog's content: its first child is the text field, its second the confirm
		// control.
		ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) picker.getChildAt(0)).setText(String.format("#%08X", colour));
		picker.getChildAt(1).performClick();
	}

	static void select(Activity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		// Idles the main looper so the spinner's selection listener, which runs posted, has run
		// before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void done(Activity screen, int id) {
		screen.findViewById(R.id.doneButton).performClick();
		// Done must finish the screen with RESULT_OK and the same widget id in its result, as the
		// host expects.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void doneSavesTheSettingsAndTheWidgetDrawsWithThem() throws Exception {
		int id = WidgetTest.place(MediaAppSmallWidget.class);
		WidgetTest.play();
		Activity screen = open(WidgetConfigActivitySmall.class, id).get();
		View preview = ((ViewGroup) screen.findViewById(R.id.widgetExample)).findViewById(R.id.mediaAppWidgetLayout);
		// Turning on the gradient makes the second background colour take part, from red at the
		// top to blue at the bottom.
		screen.findViewById(R.id.useGrandient).performClick();
		pickColour(screen, R.id.widgetBackgroundColor, Color.RED);
		pickColour(screen, R.id.widgetBackgroundColor2, Color.BLUE);
		pickColour(screen, R.id.widgetBorderColor, Color.GREEN);
		pickColour(screen, R.id.widgetTextColor, Color.YELLOW);
		screen.findViewById(R.id.roundedCorners).performClick();
		screen.findViewById(R.id.showBack).performClick();
		screen.findViewById(R.id.showCurrentApp).performClick();
		screen.findViewById(R.id.showSelf).performClick();
		// Turning on the custom button opens a list of button sets, and FIRE is picked by its
		// position.
		screen.findViewById(R.id.showCustButton).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.appList)).performItemClick(null, ButtonImgEnum.FIRE.ordinal(), 0);
		// Auto-hide entry 1 is saved as 60 seconds. Clicking showAutoHide then saves "show on tap"
		// as false.
		select(screen, R.id.autoHide, 1);
		screen.findViewById(R.id.showAutoHide).performClick();
		// Vertical align entry 0 draws the content at the top.
		select(screen, R.id.widgetVAlign, 0);
		// The live preview follows.
		assertArrayEquals(new int[] {Color.RED, Color.BLUE}, ((GradientDrawable) preview.getBackground()).getColors());
		assertEquals(Color.YELLOW, ((TextView) preview.findViewById(R.id.mediaAppSmallTrackTitle)).getCurrentTextColor());
		assertEquals(View.GONE, preview.findViewById(R.id.mediaAppSmallPrev).getVisibility());
		done(screen, id);
		assertEquals(60, prefs().getInt(WidgetConfigActivityBase.HIDE_WIDGET_PREFIX + id, 0));
		assertEquals(false, prefs().getBoolean(WidgetConfigActivityBase.SHOW_HIDDEN_PREFIX + id, true));

		WidgetTest.refresh();
		View widget = shadowOf(AppWidgetManager.getInstance(screen)).getViewFor(id);
		Bitmap background = WidgetTest.bitmap(widget, R.id.widgetBg);
		int middle = background.getWidth() / 2;
		// The rounded corner leaves the top-left pixel transparent.
		assertEquals(0, Color.alpha(background.getPixel(0, 0)));
		// Near the top the gradient is nearly pure red, and near the bottom nearly pure blue; the
		// 240 and 15 bounds allow for the blend.
		assertTrue(Color.red(background.getPixel(middle, 1)) > 240 && Color.blue(background.getPixel(middle, 1)) < 15);
		int bottom = background.getPixel(middle, background.getHeight() - 2);
		assertTrue(Color.blue(bottom) > 240 && Color.red(bottom) < 15);
		assertEquals(Color.GREEN, WidgetTest.bitmap(widget, R.id.widgetBorder).getPixel(middle, 1));
		assertEquals(Color.YELLOW, ((TextView) widget.findViewById(R.id.mediaAppSmallTrackTitle)).getCurrentTextColor());
		assertEquals(Gravity.TOP, ((LinearLayout) widget.findViewById(R.id.mediaAppWidgetVLayout)).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
		for (int gone : new int[] {R.id.mediaAppSmallPrev, R.id.mediaAppSmallApp, R.id.mediaAppSelf}) {
			assertEquals(View.GONE, widget.findViewById(gone).getVisibility());
		}
		// While playing, the play button shows the FIRE set's pause image.
		assertEquals(ButtonImgEnum.FIRE.getPause(), shadowOf(((android.widget.ImageView) widget.findViewById(R.id.mediaAppSmallPlay))
				.getDrawable()).getCreatedFromResId());

		// A picture of it for the record.
		widget.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(140, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 500, 140);
		Bitmap shot = Bitmap.createBitmap(500, 140, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.DKGRAY);
		widget.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/widget-small-configured.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void everyScreenOpensWithItsPreviewAndTextSizeIsSaved() {
		Class<?>[] screens = {WidgetConfigActivityBig.class, WidgetConfigActivitySmall.class, WidgetConfigActivitySmall2.class,
				WidgetConfigActivitySmall3.class, WidgetConfigActivitySmall5.class, WidgetConfigActivitySmall7.class,
				WidgetConfigActivitySmall8.class, WidgetConfigActivitySmall9.class, WidgetConfigActivitySmall10.class};
		for (int i = 0; i < screens.length; i++) {
			// Each screen gets its own id, 100 plus its index, so its saved settings stay apart.
			WidgetConfigActivityBase screen = (WidgetConfigActivityBase) open(screens[i].asSubclass(Activity.class), 100 + i).get();
			ViewGroup example = screen.findViewById(R.id.widgetExample);
			// The preview must be inflated from the layout named in the screen's provider config.
			assertEquals(screen.getConfig().layoutId, example.getChildAt(0).getSourceLayoutResId());
			assertNotNull(example.findViewById(R.id.mediaAppWidgetLayout));
			if (screen.getConfig() == MediaAppSmallWidget7.config) {
				EditText size = screen.findViewById(R.id.widgetTextSize);
				size.setText("22");
				// IME_ACTION_DONE applies the size: 22 sp becomes 22 × scaledDensity px in the
				// preview.
				size.onEditorAction(EditorInfo.IME_ACTION_DONE);
				assertEquals(22f * screen.getResources().getDisplayMetrics().scaledDensity,
						((TextView) screen.findViewById(R.id.mediaAppSmallTrackTitle)).getTextSize(), 0.1f);
			}
			done(screen, 100 + i);
		}
		// WidgetConfigActivitySmall7 is at index 5, so its size is saved under id 105.
		assertEquals(22, prefs().getInt(WidgetConfigActivityBase.TEXT_SIZE_PREFIX + 105, 0));
	}

	@Test
	public void doneWithoutPickingSavesTheDefaultBackgroundAndTheBoxesAsShownAfterAReturn() {
		ActivityController<? extends Activity> screen = open(WidgetConfigActivitySmall.class, 8);
		screen.get().findViewById(R.id.showBack).performClick();
		// A full stop and restart of the screen must keep the box state changed before it.
		screen.pause().stop().restart().start().resume();
		done(screen.get(), 8);
		// With no colour picked, both background colours are saved as the default 0xAA000000.
		assertEquals(0xAA000000, prefs().getInt(WidgetConfigActivityBase.COLOR1_PREF_PREFIX + 8, 0));
		assertEquals(0xAA000000, prefs().getInt(WidgetConfigActivityBase.COLOR2_PREF_PREFIX + 8, 0));
		assertEquals(false, prefs().getBoolean(WidgetConfigActivityBase.SHOW_BACK_BUTTON_PREFIX + 8, true));
	}

	@Test
	@Config(shadows = ReleasingHost.class)
	public void backWithoutDoneReleasesTheId() {
		ActivityController<? extends Activity> screen = open(WidgetConfigActivitySmall.class, 7);
		// Back without Done cancels the screen. The shadow's record then shows the id was given
		// back, and no colour setting exists for it.
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
		assertEquals(7, ReleasingHost.released);
		assertNull(prefs().getAll().get(WidgetConfigActivityBase.COLOR1_PREF_PREFIX + 7));
	}

	@Test
	public void deletingAWidgetClearsItsSettingsAndBitmaps() {
		int id = WidgetTest.place(MediaAppSmallWidget.class);
		MediaAppService service = WidgetTest.play();
		done(open(WidgetConfigActivitySmall.class, id).get(), id);
		WidgetTest.refresh();
		// After configuring and redrawing, the service holds a background bitmap for the widget.
		assertNotNull(MediaAppService.getBackGround(id));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(RuntimeEnvironment.getApplication(), MediaAppSmallWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The delete broadcast goes to the provider, and idling runs its handler.
		shadowOf(Looper.getMainLooper()).idle();
		// Every setting is gone. This test saved settings only for this widget.
		assertEquals(0, prefs().getAll().size());
		assertNull(MediaAppService.getBackGround(id));
		assertNull(MediaAppService.getBorder(id));
		// The cached background, border and cover bitmaps for the id are dropped too.
		assertNull(MediaAppService.getWidgetCoverArt(id, service.getCoverArt().id));
	}
}
