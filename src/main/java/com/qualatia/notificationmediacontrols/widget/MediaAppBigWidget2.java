/*
 * Second large widget variant, with no previous button, hidden controls, cover art dimmed while
 * playing, and an app button. The config is private, so it is reached only through getConfig and
 * the static updateWidget, which both pass it to MediaAppBaseWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppBigWidget2 extends MediaAppBaseWidget {
	private static final MediaAppBaseWidgetConfig config;
	static {
		MediaAppBaseWidgetConfig tmpConfig = new MediaAppBaseWidgetConfig(MediaAppBigWidget2.class,R.layout.mediaapp_big_widget2);
		tmpConfig.coverArt = true;
		tmpConfig.playNext = true;
		tmpConfig.play = true;
		tmpConfig.currentApp = true;
		tmpConfig.coverArtLinkToCurrent = false;
		// Of the variants here, this is the only one that sets dimCoverArtIfPlaying to true.
		tmpConfig.dimCoverArtIfPlaying = true;
		tmpConfig.controlsHidden = true;
		tmpConfig.myApp = true;
		tmpConfig.textLine1 = true;
		tmpConfig.textLine2 = false;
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
