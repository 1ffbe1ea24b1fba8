/*
 * Defines a widget variant entirely through one config object, built once in the static block and
 * handed to the base widget code by both the static update path and getConfig.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget5 extends MediaAppBaseWidget {
    public final static MediaAppBaseWidgetConfig config;

    static {
        MediaAppBaseWidgetConfig c = new MediaAppBaseWidgetConfig(MediaAppSmallWidget5.class, R.layout.mediaapp_small_widget5);
        c.isConfigurable = true;

        c.coverArt = false;

        c.playPrev = true;
        c.playNext = true;
        c.play = true;
        c.currentApp = false;

        c.coverArtLinkToCurrent = true;

        c.textLine1 = false;
        c.textLine2 = false;
        config = c;
    }

    public static void updateWidget(MediaAppService mediaAppService) {
        // Static so it can run with only the service and no widget instance; it passes the same
        // object getConfig returns.
        MediaAppBaseWidget.updateWidget(mediaAppService, config);
    }

    @Override
    protected MediaAppBaseWidgetConfig getConfig() {
        return config;
    }

}
