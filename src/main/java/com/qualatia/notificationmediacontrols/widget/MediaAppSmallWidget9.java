/*
 * Defines a widget variant through one config from the static block. It is like widget 8, but
 * coverArtTopLeft is also set and coverArtSize is 150 instead of 115; all playback buttons,
 * currentApp, both text lines and myApp are on.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget9 extends MediaAppBaseWidget {
    public final static MediaAppBaseWidgetConfig config;

    static {
        MediaAppBaseWidgetConfig c = new MediaAppBaseWidgetConfig(MediaAppSmallWidget9.class, R.layout.mediaapp_small_widget9);
        c.coverArt = true;
        c.coverArtBottomLeft = true;
        c.coverArtTopLeft = true;
        c.coverArtSize = 150;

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
        // Uses the same config object that getConfig returns, so the static and instance paths
        // stay in step.
        MediaAppBaseWidget.updateWidget(mediaAppService, config);
    }

    @Override
    protected MediaAppBaseWidgetConfig getConfig() {
        return config;
    }
}
