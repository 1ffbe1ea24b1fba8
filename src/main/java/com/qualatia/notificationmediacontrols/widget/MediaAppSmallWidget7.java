/*
 * Defines a widget variant through one config built in the static block. It turns on prev, next
 * and play, both text lines with textSize, canDisableButtons and controlsHidden, and leaves cover
 * art off; updateWidget and getConfig share that object.
 */
package com.qualatia.notificationmediacontrols.widget;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget7 extends MediaAppBaseWidget {
    public final static MediaAppBaseWidgetConfig config;

    static {
        MediaAppBaseWidgetConfig c = new MediaAppBaseWidgetConfig(MediaAppSmallWidget7.class, R.layout.mediaapp_small_widget7);
        c.isConfigurable = true;

        c.coverArt = false;

        c.playNext = true;
        c.playPrev = true;
        c.play = true;
        c.currentApp = false;

        c.coverArtLinkToCurrent = false;

        c.textLine1 = true;
        c.textLine2 = true;
        c.textSize = true;

        c.canDisableButtons = true;
        c.myApp = false;

        c.controlsHidden = true;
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
