/*
 * Renders the home-screen widgets of one provider class into RemoteViews, using the playback state
 * held by MediaAppService and per-widget preferences keyed by prefix plus widget id. For each
 * placed widget, updateWidget first decides whether it is auto-hidden. A hidden widget gets only
 * its placeholder layout; any other widget gets gravity, background, texts, buttons, app icons and
 * cover art before being pushed. Background, border and rounded cover-art bitmaps live in static
 * caches of MediaAppService keyed by widget id, so redraws reuse them and onDeleted drops them
 * along with the widget's settings. The provider callbacks and a PreferencesUpdated broadcast only
 * send a refresh broadcast.
 */
package com.qualatia.notificationmediacontrols.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;
import com.qualatia.notificationmediacontrols.mediamanager.CoverArtItem;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.widget.config.WidgetConfigActivityBase;

/**
 * Base provider of the widgets described by a MediaAppBaseWidgetConfig: updateWidget draws every
 * placed widget of the config's class from MediaAppService and the widget's own settings (saved
 * by WidgetConfigActivityBase), and the provider events ask the service for a refresh.
 */
public abstract class MediaAppBaseWidget extends AppWidgetProvider {
	private final static String TAG = "MediaAppBaseWidget";
	/**
	 * onReceive matches this action with equals, so a broadcast with a null action never triggers
	 * the refresh.
	 */
	private final static String PREFERENCES_UPDATED = "PreferencesUpdated";
	/**
	 * Radius in dp of the cover-art corners that the config flags.
	 */
	private final static int COVER_ART_RADIUS = 10;
	/**
	 * Alpha of the cover art while playing when the config dims it.
	 */
	private final static int DIMMED_ALPHA = 100;
	/**
	 * Background size in dp when neither the widget's options nor its provider info give one.
	 */
	private final static int DEFAULT_WIDTH = 250;
	/**
	 * Both defaults are multiplied by density: at density 2 they give a 500 x 140 px background.
	 */
	private final static int DEFAULT_HEIGHT = 70;

	protected abstract MediaAppBaseWidgetConfig getConfig();

	/**
	 * Each widget id placed for config.widgetClass gets a fresh RemoteViews that is pushed whole,
	 * so any view not set below keeps its value from the layout. With no widgets placed, the loop
	 * does nothing.
	 */
	public static void updateWidget(MediaAppService _service, MediaAppBaseWidgetConfig config) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_service);
		int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(_service, config.widgetClass));
		SharedPreferences prefs = _service.getSharedPreferences(WidgetConfigActivityBase.PREFS_NAME, Context.MODE_PRIVATE);

		for (int id : appWidgetIds) {
			RemoteViews views = new RemoteViews(_service.getPackageName(), config.layoutId);

			// Auto-hide: paused longer than the delay (seconds) and not inside a tap's show window;
			// left is the time until both have passed.
			int hideDelay = prefs.getInt(WidgetConfigActivityBase.HIDE_WIDGET_PREFIX + id, -1);
			// The default delay of -1 turns auto-hide off, and a playing service never hides.
			boolean autoHide = hideDelay >= 0 && !_service.isPlaying();
			// Example: a delay of 30 s with 40 s paused gives 30000 - 40000 = -10000. If a tap set
			// the show time 20 s ahead, max gives 20000, so the widget stays visible for 20 more
			// seconds. With no tap the show time is 0, and its term is far below zero.
			long left = autoHide ? Math.max(hideDelay * 1000L - _service.getHowLongPaused(),
					prefs.getLong(WidgetConfigActivityBase.WIDGET_SHOW_TIME_PREFIX + id, 0) - System.currentTimeMillis()) : 0;
			// Only a strictly negative left hides the widget; 0 still draws it visible and
			// schedules the check below.
			boolean hidden = autoHide && left < 0;
			views.setViewVisibility(R.id.mediaAppWidgetLayout, hidden ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.mediaAppWidgetHiddenLayout, hidden ? View.VISIBLE : View.GONE);
			if (hidden) {
				Log.d(TAG, "updateWidget hidden " + id);
				boolean showHidden = prefs.getBoolean(WidgetConfigActivityBase.SHOW_HIDDEN_PREFIX + id, true);
				// A null intent leaves the placeholder with no tap action.
				views.setOnClickPendingIntent(R.id.mediaAppWidgetHiddenLayout, showHidden ? _service.getShowHiddenPendingIntent(id) : null);
				appWidgetManager.updateAppWidget(id, views);
				// Nothing else is set on a hidden widget.
				continue;
			}
			if (autoHide) {
				// Drawn visible while paused: redraw it once it should hide.
				_service.notifyForHidden(id, left / 1000 + 1);
			}

			// Vertical alignment defaults to centered. Text defaults below are white at 16 sp.
			views.setInt(R.id.mediaAppWidgetVLayout, "setGravity", prefs.getInt(WidgetConfigActivityBase.WIDGET_VERT_ALIGN + id, Gravity.CENTER));
			setBackground(_service, appWidgetManager, prefs, id, views);

			int textColor = prefs.getInt(WidgetConfigActivityBase.TEXT_PREF_PREFIX + id, Color.WHITE);
			int textSize = prefs.getInt(WidgetConfigActivityBase.TEXT_SIZE_PREFIX + id, 16);
			if (config.textLine1) {
				setText(views, R.id.mediaAppSmallTrackTitle, _service.getTrackTitle(), textColor, textSize);
			}
			if (config.textLine2) {
				setText(views, R.id.mediaAppSmallTrackArtist, _service.getArtistAlbum(config.showArtist), textColor, textSize);
			}

			ButtonImgEnum buttonImg = ButtonImgEnum.getFromName(prefs.getString(WidgetConfigActivityBase.BUTTON_IMG_PREFIX + id, null));
			// The disable preference counts only when the config allows disabling; otherwise
			// buttons always get their intents.
			boolean buttonsOn = !(config.canDisableButtons && prefs.getBoolean(WidgetConfigActivityBase.DISABLE_BUTTONS_PREFIX + id, false));
			if (config.playPrev) {
				// Only the back button's visibility is a preference. Play and next are always
				// shown when the config has them.
				setButton(_service, views, R.id.mediaAppSmallPrev, buttonImg.getBack(), KeyEvent.KEYCODE_MEDIA_PREVIOUS,
						prefs.getBoolean(WidgetConfigActivityBase.SHOW_BACK_BUTTON_PREFIX + id, true), buttonsOn);
			}
			if (config.play) {
				// The image follows isPlaying, while the key is the same play/pause toggle in both
				// states.
				setButton(_service, views, R.id.mediaAppSmallPlay, _service.isPlaying() ? buttonImg.getPause() : buttonImg.getPlay(),
						KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, true, buttonsOn);
			}
			if (config.playNext) {
				setButton(_service, views, R.id.mediaAppSmallNext, buttonImg.getSkip(), KeyEvent.KEYCODE_MEDIA_NEXT, true, buttonsOn);
			}

			if (config.currentApp) {
				// The current-app icon and this app's shortcut are shown unless their preferences
				// say otherwise.
				boolean show = prefs.getBoolean(WidgetConfigActivityBase.SHOW_CURRENT_APP_PREFIX + id, true);
				views.setViewVisibility(R.id.mediaAppSmallApp, show ? View.VISIBLE : View.GONE);
				if (show) {
					views.setImageViewBitmap(R.id.mediaAppSmallApp, _service.getActiveMediaAppIcon());
					views.setOnClickPendingIntent(R.id.mediaAppSmallApp, _service.getActiveMediaAppPendingIntent());
				}
			}
			if (config.myApp) {
				boolean show = prefs.getBoolean(WidgetConfigActivityBase.SHOW_SELF_PREFIX + id, true);
				views.setViewVisibility(R.id.mediaAppSelf, show ? View.VISIBLE : View.GONE);
				if (show) {
					views.setOnClickPendingIntent(R.id.mediaAppSelf, _service.getSelfPendingIntent());
				}
			}

			if (config.coverArt) {
				setCoverArt(_service, config, id, views);
			}

			appWidgetManager.updateAppWidget(id, views);
		}
	}

	private static void setText(RemoteViews views, int viewId, String text, int color, int size) {
		views.setTextViewText(viewId, text);
		views.setTextColor(viewId, color);
		views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * Every config gets the chosen style's image (a hidden-controls config has no style picker, so it
	 * keeps the default); a disabled button gets no intent.
	 */
	private static void setButton(MediaAppService _service, RemoteViews views, int viewId,
			int imageId, int keyCode, boolean show, boolean enabled) {
		views.setViewVisibility(viewId, show ? View.VISIBLE : View.GONE);
		views.setImageViewResource(viewId, imageId);
		views.setOnClickPendingIntent(viewId, enabled ? _service.getMediaButtonPendingIntent(keyCode) : null);
	}

	/**
	 * The cover art is scaled and rounded once per widget and cover, then kept in the service's
	 * cache under the cover's id.
	 */
	private static void setCoverArt(MediaAppService _service, MediaAppBaseWidgetConfig config, int id, RemoteViews views) {
		CoverArtItem coverArt = _service.getCoverArt();
		// The cache is looked up by widget id and cover id, so a new cover misses it and is
		// redrawn once for each widget.
		CoverArtItem widgetCoverArt = MediaAppService.getWidgetCoverArt(id, coverArt.id);
		if (widgetCoverArt == null) {
			float density = _service.getResources().getDisplayMetrics().density;
			// A positive coverArtSize fixes both sides in dp. Otherwise the bitmap's pixels are
			// converted to dp, with a floor of 1. Example: a 300 px side at density 2 gives 150
			// dp, which getRoundedCornerBitmap2 turns back into 300 px.
			int width = config.coverArtSize > 0 ? config.coverArtSize : Math.max(1, Math.round(coverArt.bitmap.getWidth() / density));
			int height = config.coverArtSize > 0 ? config.coverArtSize : Math.max(1, Math.round(coverArt.bitmap.getHeight() / density));
			Bitmap bitmap = getRoundedCornerBitmap2(_service, coverArt.bitmap,
					config.coverArtTopLeft ? COVER_ART_RADIUS : 0, config.coverArtTopRight ? COVER_ART_RADIUS : 0,
					config.coverArtBottomRight ? COVER_ART_RADIUS : 0, config.coverArtBottomLeft ? COVER_ART_RADIUS : 0,
					width, height);
			widgetCoverArt = new CoverArtItem(bitmap, coverArt.id);
			MediaAppService.addWidgetCoverArt(id, widgetCoverArt);
		}
		views.setImageViewBitmap(R.id.mediaAppSmallCoverArt, widgetCoverArt.bitmap);
		if (config.dimCoverArtIfPlaying) {
			// Alpha is 100 of 255 while playing and full otherwise. It is set only when the config
			// dims, so other configs keep the layout's alpha.
			views.setInt(R.id.mediaAppSmallCoverArt, "setAlpha", _service.isPlaying() ? DIMMED_ALPHA : 255);
		}
		if (config.coverArtLinkToCurrent) {
			views.setOnClickPendingIntent(R.id.mediaAppSmallCoverArt, _service.getActiveMediaAppPendingIntent());
		}
	}

	/**
	 * Background and border are drawn at the widget's size and kept in the service's caches until
	 * the settings change or the widget is deleted.
	 */
	private static void setBackground(Context context, AppWidgetManager appWidgetManager, SharedPreferences prefs, int id, RemoteViews views) {
		Bitmap background = MediaAppService.getBackGround(id);
		Bitmap border = MediaAppService.getBorder(id);
		// If either bitmap is missing, both are redrawn together so they always share one size.
		if (background == null || border == null) {
			float density = context.getResources().getDisplayMetrics().density;
			Bundle options = appWidgetManager.getAppWidgetOptions(id);
			// The option sizes are in dp and are truncated to px: 250 dp at density 3 gives 750
			// px.
			int width = (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density);
			int height = (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density);
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
			if ((width <= 0 || height <= 0) && info != null) {
				// Provider info sizes are used as they are, without density scaling.
				width = info.minWidth;
				height = info.minHeight;
			}
			if (width <= 0 || height <= 0) {
				width = (int) (DEFAULT_WIDTH * density);
				height = (int) (DEFAULT_HEIGHT * density);
			}
			// Radius and border width are used as pixels here, not scaled by density.
			int radius = prefs.getInt(WidgetConfigActivityBase.BORDER_RADIUS_PREF_PREFIX + id, 10);
			int borderWidth = prefs.getInt(WidgetConfigActivityBase.BORDER_WIDTH_PREF_PREFIX + id, 4);
			RectF rect = new RectF(0, 0, width, height);

			background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int defaultColor = context.getResources().getColor(R.color.transparentdark);
			// The gradient is vertical, from color 1 at the top to color 2 at the bottom. Both
			// default to the same color, so unset preferences give a flat fill.
			paint.setShader(new LinearGradient(0, 0, 0, height,
					prefs.getInt(WidgetConfigActivityBase.COLOR1_PREF_PREFIX + id, defaultColor),
					prefs.getInt(WidgetConfigActivityBase.COLOR2_PREF_PREFIX + id, defaultColor),
					Shader.TileMode.CLAMP));
			new Canvas(background).drawRoundRect(rect, radius, radius, paint);

			// The border bitmap is always created, left transparent when the width is 0, so the
			// border view always gets a bitmap of the widget's size.
			border = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			if (borderWidth > 0) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(borderWidth);
				paint.setColor(prefs.getInt(WidgetConfigActivityBase.BORDER_COLOR_PREF_PREFIX + id, Color.BLACK));
				// The stroke is centred on the path, so insetting by half the width keeps it
				// inside the bitmap. A width of 4 insets 2 px, and the stroke then covers pixels 0
				// to 4.
				rect.inset(borderWidth / 2f, borderWidth / 2f);
				new Canvas(border).drawRoundRect(rect, radius, radius, paint);
			}

			// Removing first replaces any entry that was still cached when only the other bitmap
			// was missing.
			MediaAppService.removeBackGround(id);
			MediaAppService.removeBorder(id);
			MediaAppService.addBackGround(id, background);
			MediaAppService.addBorder(id, border);
		}
		views.setImageViewBitmap(R.id.widgetBg, background);
		views.setImageViewBitmap(R.id.widgetBorder, border);
	}

	/**
	 * Returns a new bitmap of width x height dp holding the given one scaled to fit, with each
	 * corner rounded by its radius in dp (0 keeps it square).
	 */
	public static Bitmap getRoundedCornerBitmap2(Context context, Bitmap bitmap, int topLeft, int topRight, int bottomRight,
			int bottomLeft, int width, int height) {
		float density = context.getResources().getDisplayMetrics().density;
		// The dp arguments become pixels: 150 dp at density 2 gives a 300 px side.
		Bitmap output = Bitmap.createBitmap(Math.round(width * density), Math.round(height * density), Bitmap.Config.ARGB_8888);
		RectF rect = new RectF(0, 0, output.getWidth(), output.getHeight());
		// There are two values per corner (x and y radius), clockwise from top-left, as
		// addRoundRect expects.
		float [] radii = {topLeft * density, topLeft * density, topRight * density, topRight * density,
				bottomRight * density, bottomRight * density, bottomLeft * density, bottomLeft * density};
		Path path = new Path();
		path.addRoundRect(rect, radii, Path.Direction.CW);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawPath(path, paint);
		// The path is drawn first as a mask. SRC_IN then keeps bitmap pixels only where the mask
		// is opaque, leaving the cut corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// A null source rectangle stretches the whole bitmap over rect, without keeping its aspect
		// ratio.
		canvas.drawBitmap(bitmap, null, rect, paint);
		return output;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass dispatches the standard widget actions to onUpdate, onDeleted and the
		// rest before the custom action is checked.
		super.onReceive(context, intent);
		if (PREFERENCES_UPDATED.equals(intent.getAction())) {
			Log.d(TAG, "PreferencesUpdated");
			context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled");
		super.onEnabled(context);
		context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int [] appWidgetIds) {
		Log.d(TAG, "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
	}

	@Override
	public void onDeleted(Context context, int [] appWidgetIds) {
		Log.d(TAG, "onDeleted");
		super.onDeleted(context, appWidgetIds);
		// Saved settings and all three cached bitmaps are dropped for each deleted id, so nothing
		// keyed by that id outlives the widget.
		for (int id : appWidgetIds) {
			WidgetConfigActivityBase.cleanupConfig(id, context);
			MediaAppService.removeBackGround(id);
			MediaAppService.removeBorder(id);
			MediaAppService.removeWidgetCoverArt(id);
		}
	}
}
