/*
 * Ties the shared configuration activity to MediaAppSmallWidget10 by returning that widget's
 * static config object from getConfig.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget10;

public class WidgetConfigActivitySmall10 extends WidgetConfigActivityBase {

    @Override
    MediaAppBaseWidgetConfig getConfig() {
        return MediaAppSmallWidget10.config;
    }
}
