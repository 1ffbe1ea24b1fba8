/*
 * Base list screen that binds to MediaAppService on creation and fills its rows from the
 * subclass's getApps() only once that binding connects, so the service field is set before getApps
 * runs. Each row shows an app's description, icon and a star that is visible only for known apps.
 * A tap passes the row's InstalledApp to the subclass's onClickAction and then finishes the
 * activity. The binding is released in onDestroy.
 */
package com.qualatia.notificationmediacontrols.applists;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.mediamanager.metadata.InstalledApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AppListActivity  extends ListActivity {
	
	/**
	 * Mirrors the connection state reported by myConnection: true after onServiceConnected, false
	 * after onServiceDisconnected.
	 */
	boolean mediaAppServiceIsBound = false;
	/**
	 * Null until onServiceConnected stores the bound instance; subclasses use it from getApps and
	 * onClickAction.
	 */
	MediaAppService mediaAppService;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent serviceIntent = new Intent(this, MediaAppService.class);
		this.bindService(serviceIntent, myConnection, Context.BIND_AUTO_CREATE);

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The adapter holds InstalledApp rows, so the cast holds; finish() follows, so each screen
		// handles exactly one pick.
		onClickAction((InstalledApp) getListAdapter().getItem(position));
		finish();
	}
	
	protected void updateList() {
		// Copies the subclass's collection into a List because ArrayAdapter takes one; an empty
		// collection gives an empty list.
		List<InstalledApp> rowItems = new ArrayList<InstalledApp>();
		for(InstalledApp info: getApps()){
			rowItems.add(info);
		}

		
		CustomListViewAdapter adapter = new CustomListViewAdapter(this,
				R.layout.activity_app_list_row, rowItems);
		setListAdapter(adapter);
	}
	
	protected abstract Collection<InstalledApp> getApps();
	
	protected abstract void onClickAction(InstalledApp rowItem);
	

    @Override
    protected void onDestroy() {
    	this.unbindService(myConnection);
    	super.onDestroy();
    }


    /**
     * Runs after the service reference is stored, which is why refreshing the list here gives
     * getApps a service to query.
     */
    protected void mediaAppServiceConnected(){
    	updateList();
    }

    protected void mediaAppServiceDisconnected(){

    }

    /**
     * ServiceConnection callbacks run on the main thread, so updating the list adapter directly
     * from onServiceConnected is allowed.
     */
    private ServiceConnection myConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
			   IBinder service) {
			// Bound to MediaAppService, cast the IBinder and get the service instance
			MediaAppService.MyMediaAppServiceBinder binder = (MediaAppService.MyMediaAppServiceBinder) service;
			mediaAppService = binder.getService();
			mediaAppServiceIsBound = true;
			mediaAppServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mediaAppServiceIsBound = false;
			mediaAppServiceDisconnected();
		}
		};

    
    
	public class CustomListViewAdapter extends ArrayAdapter<InstalledApp> {

		Context context;

		public CustomListViewAdapter(Context context, int resourceId,
				List<InstalledApp> items) {
			super(context, resourceId, items);
			this.context = context;
		}

		/*private view holder class*/
		private class ViewHolder {
			ImageView imageView;
			TextView txtDesc;
			ImageView supportedIcon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			InstalledApp rowItem = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null convertView means no recycled row exists, so the layout is inflated and its
			// three child views cached in the tag; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_app_list_row, null);
				holder = new ViewHolder();
				holder.txtDesc = (TextView) convertView.findViewById(R.id.desc);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.supportedIcon = (ImageView) convertView.findViewById(R.id.starIcon);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.txtDesc.setText(rowItem.getDesc());
			holder.imageView.setImageDrawable(rowItem.getImage());

			// INVISIBLE still reserves the star's space, so rows keep the same layout whether or
			// not it shows.
			holder.supportedIcon.setVisibility(rowItem.isKnownApp()? View.VISIBLE: View.INVISIBLE);


			return convertView;
		}

	}




}
