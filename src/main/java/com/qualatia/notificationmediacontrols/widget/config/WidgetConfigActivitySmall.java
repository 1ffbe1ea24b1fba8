/*
 * Ties the shared configuration activity to MediaAppSmallWidget by returning that widget's static
 * config object from getConfig.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget;

public class WidgetConfigActivitySmall extends WidgetConfigActivityBase {

    @Override
    MediaAppBaseWidgetConfig getConfig() {
        return MediaAppSmallWidget.config;
    }
}
