/*
 * Supplies grid cells for a list of MediaApp items, each showing the app's label and icon as read
 * from the PackageManager. getView reuses recycled cells through a ViewHolder kept as the view's
 * tag, and tapping the icon starts that app's launcher activity.
 */
package com.qualatia.notificationmediacontrols;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.mediamanager.MediaApp;

import java.util.List;

public class MediaAppListViewAdapter extends ArrayAdapter<MediaApp> {

	Context context;

	public MediaAppListViewAdapter(Context context, int resourceId,
			List<MediaApp> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	/*private view holder class*/
	private class ViewHolder {
		ImageView imageView;
		TextView txtDesc;
	}

	/**
	 * Inflates the cell layout only when no recycled view is passed in; otherwise the holder
	 * stored in the tag skips the findViewById lookups. The label, icon and click listener are set
	 * on every call, because a recycled cell still shows the row it last held.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final MediaApp rowItem = getItem(position);
		final ApplicationInfo info = rowItem.getApplicationInfo();

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_main_grid_cell,
					null);
			holder = new ViewHolder();
			holder.txtDesc = (TextView) convertView
					.findViewById(R.id.gridAppDesc);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.gridAppIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String appName = context.getPackageManager()
				.getApplicationLabel(info).toString();
		holder.txtDesc.setText(appName);
		holder.imageView.setImageDrawable(context.getPackageManager()
				.getApplicationIcon(info));
		
		// Resolved each time the cell is bound; it is null when the package has no launcher
		// activity, and then a tap on the icon does nothing.
		final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(rowItem.getPackageName());
		
		holder.imageView.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View view) {  
            	
            	if (launchIntent != null) {
            		context.startActivity(launchIntent);
            	}
            	
            }  
        }); 

		return convertView;
	}

}
