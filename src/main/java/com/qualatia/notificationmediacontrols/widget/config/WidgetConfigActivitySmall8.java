/*
 * Ties the shared configuration activity to MediaAppSmallWidget8 by returning that widget's static
 * config object from getConfig.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget8;

public class WidgetConfigActivitySmall8 extends WidgetConfigActivityBase {

    @Override
    MediaAppBaseWidgetConfig getConfig() {
        return MediaAppSmallWidget8.config;
    }
}
