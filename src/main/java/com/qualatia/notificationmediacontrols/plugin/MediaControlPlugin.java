/*
 * Shows a list of media actions and returns the chosen one to the plugin host that opened this
 * screen. onCreate builds the rows in a fixed order and binds them through the inner adapter,
 * which fills an icon and two text lines per row. A tap looks up the row by position and packs its
 * key code into a result bundle. The row's short description goes into the result as the blurb.
 * The host stores that bundle and later passes it back to the fire receiver, which reads the key
 * code under the same key.
 */
package com.qualatia.notificationmediacontrols.plugin;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.shortcuts.MediaControlShortCutAction;

import java.util.ArrayList;
import java.util.List;

public class MediaControlPlugin extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Rows are added in display order, so each list position maps directly to the action
		// clicked there.
		List<PluginActions> rowItems = new ArrayList<PluginActions>();

		// for the action String, we need to map a key code and a long description
		// negative key codes are the app's own actions (smart play/pause, launch current media)
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_play, "Play/Pause", getString(R.string.play_pause_long_desc), 
				KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_play, "Play", getString(R.string.play_long_desc), 
				KeyEvent.KEYCODE_MEDIA_PLAY));
		// The smart entries carry a separate label but return only the negative code, which the
		// fire receiver maps to its own service actions.
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_play, "Play (Smart)", getString(R.string.play_smart_long_desc), "Play",
				MediaControlShortCutAction.KEYCODE_SMART_PLAY));
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_pause, "Pause", getString(R.string.pause_long_desc), 
				KeyEvent.KEYCODE_MEDIA_PAUSE));
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_pause, "Pause (Smart)", getString(R.string.pause_smart_long_desc), "Pause",
				MediaControlShortCutAction.KEYCODE_SMART_PAUSE));
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_next, "Next", getString(R.string.next_long_desc), 
				KeyEvent.KEYCODE_MEDIA_NEXT));
		rowItems.add(new PluginActions(
				android.R.drawable.ic_media_previous, "Previous", getString(R.string.prev_long_desc), 
				KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		// The only row that uses an app drawable rather than a platform media icon.
		rowItems.add(new PluginActions(
				R.drawable.umu_icon, "Current Media", getString(R.string.curr_long_desc), 
				MediaControlShortCutAction.KEYCODE_CURRENT_APP));

		// The layout id given to the superclass is not used by the overridden getView, which
		// inflates its own row layout.
		CustomListViewAdapter adapter = new CustomListViewAdapter(this, R.layout.activity_app_list_row, rowItems);

		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	     
	    // The adapter returns the same PluginActions object that was added at this position in
	    // onCreate.
	    PluginActions action = (PluginActions)getListAdapter().getItem(position);
	    
	    Intent resultIntent = new Intent();
	    
	    Bundle resultBundle = new Bundle();
	    // The fire receiver reads this exact key, falling back to -1 when it is absent, so both
	    // sides must keep the string identical.
	    resultBundle.putInt("com.qualatia.notificationmediacontrols.shortcuts.MediaControlShortCutAction.KEYCODE", action.getKeyCode());
	    
	    // The host keeps this bundle as the saved setting and returns it in the fire broadcast.
	    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
	    // The blurb is the short description, for example "Next" for the next-track row.
	    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", action.getDesc());
	    
	    // The result has to be set before finish so that it reaches the caller.
	    setResult(RESULT_OK, resultIntent);
	    
	    finish();
	    	    
	    finish();
	}
	
	/**
	 * Binds PluginActions rows to a view with an icon, a short description and a long description.
	 */
	public class CustomListViewAdapter extends ArrayAdapter<PluginActions> {

		/**
		 * Kept only so that getView can obtain a LayoutInflater.
		 */
		Context context;

		public CustomListViewAdapter(Context context, int resourceId, List<PluginActions> items) {
			super(context, resourceId, items);
			this.context = context;
		}

		/* private view holder class */
		private class ViewHolder {
			ImageView imageView;
			TextView txtDesc;
			TextView txtLongDesc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated and its child views are cached in a tag only when there is no
			// recycled view; otherwise the cached holder is reused, which avoids repeated
			// findViewById calls.
			ViewHolder holder = null;
			PluginActions rowItem = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.shortcut_list_row, null);
				holder = new ViewHolder();
				
				holder.txtDesc = (TextView) convertView.findViewById(R.id.desc);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.txtLongDesc = (TextView) convertView.findViewById(R.id.desclong);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every field is set on each call, because a recycled view still shows the values of
			// whatever row it held before.
			holder.txtDesc.setText(rowItem.getDesc());
			holder.txtLongDesc.setText(rowItem.getLongDesc());
			holder.imageView.setImageResource(rowItem.getResourceId());

			return convertView;
		}
	}

}
