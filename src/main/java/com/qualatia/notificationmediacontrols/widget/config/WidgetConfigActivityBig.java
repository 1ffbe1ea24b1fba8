/*
 * Ties the shared configuration activity to MediaAppBigWidget by returning that widget's static
 * config object from getConfig.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;
import com.qualatia.notificationmediacontrols.widget.MediaAppBigWidget;

public class WidgetConfigActivityBig extends WidgetConfigActivityBase {

    @Override
    MediaAppBaseWidgetConfig getConfig() {
        return MediaAppBigWidget.config;
    }
}
