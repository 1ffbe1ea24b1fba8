/*
 * Small widget variant close to MediaAppSmallWidget, but with cover art of size 75, buttons that
 * can be disabled, hidden controls and no artist shown. Its public config is built once in the
 * static block and passed to MediaAppBaseWidget by getConfig and the static updateWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget10 extends MediaAppBaseWidget {
	public static final MediaAppBaseWidgetConfig config;
	static {
		MediaAppBaseWidgetConfig tmpConfig = new MediaAppBaseWidgetConfig(MediaAppSmallWidget10.class,R.layout.mediaapp_small_widget10);
		tmpConfig.isConfigurable = true;
		tmpConfig.coverArt = true;
		tmpConfig.coverArtBottomLeft = true;
		tmpConfig.coverArtTopLeft = true;
		tmpConfig.coverArtSize = 75;
		tmpConfig.playPrev = true;
		tmpConfig.playNext = true;
		tmpConfig.play = true;
		tmpConfig.currentApp = true;
		tmpConfig.coverArtLinkToCurrent = true;
		// The only config in these widgets that sets canDisableButtons.
		tmpConfig.canDisableButtons = true;
		tmpConfig.textLine1 = true;
		tmpConfig.textLine2 = true;
		tmpConfig.myApp = true;
		tmpConfig.controlsHidden = true;
		// Clears the one option that defaults to true.
		tmpConfig.showArtist = false;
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
