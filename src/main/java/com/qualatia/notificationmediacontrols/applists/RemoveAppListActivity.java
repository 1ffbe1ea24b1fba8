/*
 * Lists the apps from getKnownMediaApps and removes the tapped one through removeMediaApp; if the
 * service throws NameNotFoundException, a long toast shows the app's description instead.
 */
package com.qualatia.notificationmediacontrols.applists;

import android.content.pm.PackageManager;
import android.widget.Toast;

import com.qualatia.notificationmediacontrols.mediamanager.metadata.InstalledApp;

import java.util.Collection;

public class RemoveAppListActivity extends AppListActivity {

	
	@Override
	protected Collection<InstalledApp> getApps(){
		return mediaAppService.getKnownMediaApps();
	}
	
	
	@Override
	protected void onClickAction(final InstalledApp rowItem) {
		try {
			mediaAppService.removeMediaApp(rowItem.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(getApplicationContext(),
			"Package not found "+ rowItem.getDesc(), Toast.LENGTH_LONG).show();
		}
		
	}


}
