/*
 * Third large widget variant, like the second but with no text lines and undimmed cover art. It
 * shows cover art with the play, next, current-app and app buttons, and its controls are hidden.
 * The private config is passed to MediaAppBaseWidget through getConfig and the static
 * updateWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppBigWidget3 extends MediaAppBaseWidget {
	private static final MediaAppBaseWidgetConfig config;
	static {
		MediaAppBaseWidgetConfig tmpConfig = new MediaAppBaseWidgetConfig(MediaAppBigWidget3.class,R.layout.mediaapp_big_widget3);
		tmpConfig.coverArt = true;
		tmpConfig.playNext = true;
		tmpConfig.play = true;
		tmpConfig.currentApp = true;
		tmpConfig.coverArtLinkToCurrent = false;
		tmpConfig.dimCoverArtIfPlaying = false;
		tmpConfig.controlsHidden = true;
		tmpConfig.myApp = true;
		// With both text lines off, cover art and buttons are the only content flagged on.
		tmpConfig.textLine1 = false;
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
