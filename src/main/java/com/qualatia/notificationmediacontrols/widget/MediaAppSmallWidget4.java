/*
 * Cover-art-only widget that extends AppWidgetProvider directly and uses no
 * MediaAppBaseWidgetConfig. The service pushes content through the static updateWidget, which
 * rebuilds the views of every placed instance with the current cover art and a click that opens
 * the active media app. The provider callbacks onEnabled and onUpdate draw nothing themselves;
 * they only broadcast the refresh intent from MediaAppService.createRefreshIntent.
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

public class MediaAppSmallWidget4 extends AppWidgetProvider {
	private final static String TAG = "MediaAppSmallWidget4";
	
	public static void updateWidget(MediaAppService _service) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(_service);
		ComponentName widget = new ComponentName(_service,MediaAppSmallWidget4.class);
		// Holds the IDs of all placed instances of this provider; an empty array makes the loop do
		// nothing.
		int [] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
		
		// Update each widget ID
		for (int id : appWidgetIds) {
			// A fresh RemoteViews is built for each ID and carries the full state handed to
			// updateAppWidget.
			RemoteViews views = new RemoteViews(_service.getPackageName(),R.layout.mediaapp_small_widget4);
			views.setOnClickPendingIntent(R.id.mediaappSmallCoverArt, _service.getActiveMediaAppPendingIntent());
			// setBitmap makes the host call setImageBitmap on the ImageView, using the bitmap
			// field of getCoverArt().
			views.setBitmap(R.id.mediaappSmallCoverArt,"setImageBitmap", _service.getCoverArt().bitmap);
			
			appWidgetManager.updateAppWidget(id,views);
		}
	}
	
	public static void setupWidget(MediaAppService _service) {

	}
	
	protected void mediaAppServiceDisconnected() {

	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context,AppWidgetManager appWidgetManager,int appWidgetId,Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context,appWidgetManager,appWidgetId,newOptions);
		Log.d(TAG,"onAppWidgetOptionsChanged");		
		
	}
	
	@Override
	public void onEnabled(Context context) {
		Log.d(TAG,"onEnabled");
		super.onEnabled(context);
		// No views are built here; a refresh broadcast asks MediaAppService for fresh content.
		context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
	}
		
	@Override
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int [] appWidgetIds) {
		Log.d(TAG,"onUpdate");
		super.onUpdate(context,appWidgetManager,appWidgetIds);
		// As in onEnabled, the update is handed off through the refresh broadcast instead of
		// building views for appWidgetIds.
		context.sendBroadcast(MediaAppService.createRefreshIntent(context, true));
	}
	
}
