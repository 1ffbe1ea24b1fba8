/*
 * Shows a list of query types and returns the chosen one to the plugin host as the condition
 * setting. Each row carries a short description, a long description and a query action string. On
 * a tap, the action string goes into the result bundle under the key that the query receiver
 * reads. Album, artist and track variable names go in as well, with a list of the keys whose
 * values the host should substitute.
 */
package com.qualatia.notificationmediacontrols.plugin;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualatia.notificationmediacontrols.alpha.R;

import java.util.ArrayList;
import java.util.List;

public class MediaControlQueryPlugin extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom layout for a ListActivity must contain a ListView with the id android:id/list.
		setContentView(R.layout.plugin_query_config);
		
		// Display order sets the position of each query in the list.
		List<PluginQueries> rowItems = new ArrayList<PluginQueries>();

		rowItems.add(new PluginQueries(
				"Is Playing", getString(R.string.query_is_playing_long_desc), 
				PluginConstants.QUERY_ACTION_IS_PLAYING));
		rowItems.add(new PluginQueries(
				"Is Not Playing", getString(R.string.query_is_not_playing_long_desc), 
				PluginConstants.QUERY_ACTION_IS_NOT_PLAYING));
		rowItems.add(new PluginQueries(
				"New Metadata", getString(R.string.query_new_metadata_long_desc), 
				PluginConstants.QUERY_ACTION_METADATA_UPDATED));
		rowItems.add(new PluginQueries(
				"New Track", getString(R.string.query_new_track_long_desc), 
				PluginConstants.QUERY_ACTION_TRACK_UPDATED));
		rowItems.add(new PluginQueries(
				"New Application", getString(R.string.query_new_app_long_desc), 
				PluginConstants.QUERY_ACTION_APP_UPDATED));
		rowItems.add(new PluginQueries(
				"New Coverart", getString(R.string.query_new_coverart_long_desc), 
				PluginConstants.QUERY_ACTION_COVERART_UPDATED));
		rowItems.add(new PluginQueries(
				"Play State Updated", getString(R.string.query_play_state_long_desc), 
				PluginConstants.QUERY_ACTION_PLAY_STATE_UPDATED));

		// The overridden getView inflates plugin_query_list_row, so this layout id does not shape
		// the rows.
		CustomListViewAdapter adapter = new CustomListViewAdapter(this, R.layout.activity_app_list_row, rowItems);

		setListAdapter(adapter);
		
		
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	     
	    PluginQueries action = (PluginQueries)getListAdapter().getItem(position);
	    
	    Intent resultIntent = new Intent();
	    
	    Bundle resultBundle = new Bundle();
	    // The query receiver compares this value with the QUERY_ACTION constants to choose which
	    // check to run.
	    resultBundle.putString(PluginConstants.QUERY_ACTION_TAG, action.getAction());
        // Each tag maps to a variable name, for example ALBUM_TAG maps to "%MU_ALBUM".
        resultBundle.putString(PluginConstants.ALBUM_TAG, PluginConstants.ALBUM_VAR);
        resultBundle.putString(PluginConstants.ARTIST_TAG, PluginConstants.ARTIST_VAR);
        resultBundle.putString(PluginConstants.TRACK_TAG, PluginConstants.TRACK_VAR);
        // A space-separated list of the three tag keys just stored, naming the entries whose
        // values the host should treat as variables.
        resultBundle.putString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", 
        		PluginConstants.ALBUM_TAG + " " +
        		PluginConstants.ARTIST_TAG + " " +
        		PluginConstants.TRACK_TAG
        		);
	    
	    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
	    // The blurb is the short description, for example "New Track".
	    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", action.getDesc());
	    
	    setResult(RESULT_OK, resultIntent);

	    finish();
	}
	
	/**
	 * Binds PluginQueries rows to a two-line text view. Unlike the action list, there is no icon.
	 */
	public class CustomListViewAdapter extends ArrayAdapter<PluginQueries> {

		Context context;

		public CustomListViewAdapter(Context context, int resourceId, List<PluginQueries> items) {
			super(context, resourceId, items);
			this.context = context;
		}

		/* private view holder class */
		private class ViewHolder {
			/**
			 * Both text views are cached once per inflated row and reused when the row is
			 * recycled.
			 */
			TextView txtDesc;
			TextView txtLongDesc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			PluginQueries rowItem = getItem(position);

			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when no recycled view is offered. Otherwise the holder is
			// read back from the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.plugin_query_list_row, null);
				holder = new ViewHolder();
				
				holder.txtDesc = (TextView) convertView.findViewById(R.id.desc);
				holder.txtLongDesc = (TextView) convertView.findViewById(R.id.desclong);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Both texts are set on every call, so a recycled row never shows the previous row's
			// content.
			holder.txtDesc.setText(rowItem.getDesc());
			holder.txtLongDesc.setText(rowItem.getLongDesc());

			return convertView;
		}
	}


}
