/*
 * Ties the shared configuration activity to MediaAppSmallWidget9 by returning that widget's static
 * config object from getConfig.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget9;

public class WidgetConfigActivitySmall9 extends WidgetConfigActivityBase {

    @Override
    MediaAppBaseWidgetConfig getConfig() {
        return MediaAppSmallWidget9.config;
    }
}
