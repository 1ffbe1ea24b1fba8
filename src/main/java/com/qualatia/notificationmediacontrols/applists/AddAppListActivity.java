/*
 * Lists the apps returned by mediaAppService.getInstalledApps(true) and, on a tap, registers the
 * chosen package through addMediaApp before the base class closes the screen.
 */
package com.qualatia.notificationmediacontrols.applists;

import com.qualatia.notificationmediacontrols.mediamanager.metadata.InstalledApp;

import java.util.Collection;

public class AddAppListActivity extends AppListActivity {



	
	@Override
	protected Collection<InstalledApp> getApps(){
		return mediaAppService.getInstalledApps(true);
	}
	
	
	@Override
	protected void onClickAction(final InstalledApp rowItem) {
		mediaAppService.addMediaApp(rowItem.getPackageName());
		
	}



}
