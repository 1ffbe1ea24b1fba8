/*
 * Small widget variant without cover art, with the previous, play, next, current-app and app
 * buttons and a single text line; configuration is enabled. The public config is passed to
 * MediaAppBaseWidget by getConfig and the static updateWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget2 extends MediaAppBaseWidget {
	public static final MediaAppBaseWidgetConfig config;
	static {
		MediaAppBaseWidgetConfig tmpConfig = new MediaAppBaseWidgetConfig(MediaAppSmallWidget2.class,R.layout.mediaapp_small_widget2);
		tmpConfig.isConfigurable = true;
		// coverArt is set to false explicitly, which is the same as its default.
		tmpConfig.coverArt = false;
		tmpConfig.playNext = true;
		tmpConfig.playPrev = true;
		tmpConfig.play = true;
		tmpConfig.currentApp = true;
		tmpConfig.coverArtLinkToCurrent = true;
		tmpConfig.textLine1 = true;
		tmpConfig.textLine2 = false;
		tmpConfig.myApp = true;
		// The config is assigned only after all options are set, so the final field never holds a
		// half-filled object.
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
