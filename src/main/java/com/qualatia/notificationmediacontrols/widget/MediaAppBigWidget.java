/*
 * Large widget variant. Its config enables configuration, cover art, and the previous, play, next
 * and current-app controls with one text line. getConfig and the static updateWidget both pass
 * that same config to MediaAppBaseWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppBigWidget extends MediaAppBaseWidget {
	public static final MediaAppBaseWidgetConfig config;
	static {
		// The options are filled on a temporary object, so the final field is assigned exactly
		// once, after every option is set.
		MediaAppBaseWidgetConfig tmpConfig = new MediaAppBaseWidgetConfig(MediaAppBigWidget.class,R.layout.mediaapp_big_widget);
		tmpConfig.isConfigurable = true;
		tmpConfig.coverArt = true;
		tmpConfig.playPrev = true;
		tmpConfig.playNext = true;
		tmpConfig.play = true;
		tmpConfig.currentApp = true;
		tmpConfig.coverArtLinkToCurrent = false;
		tmpConfig.textLine1 = true;
		tmpConfig.textLine2 = false;
		config = tmpConfig;
	}
	
	@Override
	protected MediaAppBaseWidgetConfig getConfig() {
		return config;
	}
	
	/**
	 * Static entry point that needs only the service; it delegates with this class's config.
	 */
	public static void updateWidget(MediaAppService _service) {
		MediaAppBaseWidget.updateWidget(_service,config);
	}
}
