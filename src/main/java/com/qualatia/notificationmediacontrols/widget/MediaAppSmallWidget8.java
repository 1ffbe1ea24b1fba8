/*
 * Defines a widget variant through one config built in the static block. It sets cover art at
 * bottom left with coverArtSize 115, all playback buttons, currentApp, both text lines and myApp;
 * updateWidget and getConfig share that object.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget8 extends MediaAppBaseWidget {
    public final static MediaAppBaseWidgetConfig config;

    static {
        MediaAppBaseWidgetConfig c = new MediaAppBaseWidgetConfig(MediaAppSmallWidget8.class, R.layout.mediaapp_small_widget8);
        c.coverArt = true;
        c.coverArtBottomLeft = true;
        c.coverArtSize = 115;

        c.playPrev = true;
        c.playNext = true;
        c.play = true;
        c.currentApp = true;

        c.coverArtLinkToCurrent = true;

        c.textLine1 = true;
        c.textLine2 = true;

        c.myApp = true;
        c.isConfigurable = true;
        config = c;
    }

    public static void updateWidget(MediaAppService mediaAppService) {
        // Passes the same object getConfig returns, so the static and instance paths agree.
        MediaAppBaseWidget.updateWidget(mediaAppService, config);
    }

    @Override
    protected MediaAppBaseWidgetConfig getConfig() {
        return config;
    }
}
