/*
 * Ties the shared configuration activity to MediaAppSmallWidget5 by returning that widget's static
 * config object from getConfig.
 */
package com.qualatia.notificationmediacontrols.widget.config;

import com.qualatia.notificationmediacontrols.widget.MediaAppBaseWidgetConfig;
import com.qualatia.notificationmediacontrols.widget.MediaAppSmallWidget5;

public class WidgetConfigActivitySmall5 extends WidgetConfigActivityBase {

    @Override
    MediaAppBaseWidgetConfig getConfig() {
        return MediaAppSmallWidget5.config;
    }
}
