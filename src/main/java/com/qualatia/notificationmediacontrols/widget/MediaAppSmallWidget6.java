/*
 * Drives a widget that shows only the active media app's icon, without going through the base
 * widget class. The service calls updateWidget to redraw every placed instance of this provider.
 * The system callbacks onEnabled and onUpdate draw nothing themselves: they only broadcast the
 * service's refresh intent, leaving the drawing to updateWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

public class MediaAppSmallWidget6 extends AppWidgetProvider {
    private static final String TAG = "MediaAppSmallWidget6";

    public static void setupWidget(MediaAppService mediaAppService) {
    }

    public static void updateWidget(MediaAppService mediaAppService) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mediaAppService);
        ComponentName thisWidget = new ComponentName(mediaAppService, MediaAppSmallWidget6.class);
        // Returns the ids of every placed instance of this provider; when none are placed, the
        // loop below does nothing.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {
            // A fresh RemoteViews is built for each widget id, so each update sends that instance
            // a full set of changes.
            RemoteViews remoteViews = new RemoteViews(mediaAppService.getPackageName(), R.layout.mediaapp_small_widget6);

            remoteViews.setOnClickPendingIntent(R.id.mediaAppSmallApp, mediaAppService.getActiveMediaAppPendingIntent());
            // The bitmap is applied by calling setImageBitmap by name on the target view, because
            // RemoteViews cannot hold direct view references.
            remoteViews.setBitmap(R.id.mediaAppSmallApp, "setImageBitmap", mediaAppService.getActiveMediaAppIcon());

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    protected void mediaAppServiceDisconnected() {
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d(TAG, "onAppWidgetOptionsChanged");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
        super.onEnabled(context);
        context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Like onEnabled, this only broadcasts the refresh intent; the views themselves are built
        // in updateWidget.
        context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
    }
}
