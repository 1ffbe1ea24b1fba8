/*
 * Small widget variant with configuration enabled, cover art of size 85 at its left corners, the
 * previous, play, next, current-app and app buttons, and two text lines. The public config is
 * built once in the static block and passed to MediaAppBaseWidget by getConfig and the static
 * updateWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget extends MediaAppBaseWidget {
	public static final MediaAppBaseWidgetConfig config;
	static {
		MediaAppBaseWidgetConfig tmpConfig = new MediaAppBaseWidgetConfig(MediaAppSmallWidget.class,R.layout.mediaapp_small_widget);
		tmpConfig.isConfigurable = true;
		tmpConfig.coverArt = true;
		tmpConfig.coverArtBottomLeft = true;
		tmpConfig.coverArtTopLeft = true;
		// Sets a fixed size, replacing the default of -1.
		tmpConfig.coverArtSize = 85;
		tmpConfig.playPrev = true;
		tmpConfig.playNext = true;
		tmpConfig.play = true;
		tmpConfig.currentApp = true;
		// Here the cover art is flagged to link to the current app, unlike in the large variants.
		tmpConfig.coverArtLinkToCurrent = true;
		tmpConfig.textLine1 = true;
		tmpConfig.textLine2 = true;
		tmpConfig.myApp = true;
		config = tmpConfig;
	}
	
	public static void updateWidget(MediaAppService _service) {
		MediaAppBaseWidget.updateWidget(_service,config);
	}
	
	@Override
	protected MediaAppBaseWidgetConfig getConfig() {
		return config;
	}
}
