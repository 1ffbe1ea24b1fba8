/*
 * Launcher shortcut picker that lists the media actions a shortcut can trigger and, when one is
 * picked, returns to the launcher an intent describing the new shortcut. Each row is a
 * ShortCutActions entry holding an icon, texts and a key code. The code is either a standard
 * KeyEvent media code or one of MediaControlShortCutAction's negative custom codes. The created
 * shortcut starts MediaControlShortCutAction with that code in KEYCODE_EXTRA, and the row's label
 * becomes the shortcut name.
 */
package com.qualatia.notificationmediacontrols.shortcuts;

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

import java.util.ArrayList;
import java.util.List;

public class MediaControlShortCut extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<ShortCutActions> rowItems;
		// Row order here is the position order that onListItemClick later uses to look up the
		// chosen action.
		rowItems = new ArrayList<ShortCutActions>();
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_play, "Play/Pause", getString(R.string.play_pause_long_desc), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_play, "Play", getString(R.string.play_long_desc), KeyEvent.KEYCODE_MEDIA_PLAY));
		// The smart rows pass a separate shorter label, so the list shows "Play (Smart)" while the
		// created shortcut is named "Play".
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_play, "Play (Smart)", getString(R.string.play_smart_long_desc), "Play", MediaControlShortCutAction.KEYCODE_SMART_PLAY));
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_pause, "Pause", getString(R.string.pause_long_desc), KeyEvent.KEYCODE_MEDIA_PAUSE));
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_pause, "Pause (Smart)", getString(R.string.pause_smart_long_desc), "Pause", MediaControlShortCutAction.KEYCODE_SMART_PAUSE));
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_next, "Next", getString(R.string.next_long_desc), KeyEvent.KEYCODE_MEDIA_NEXT));
		rowItems.add(new ShortCutActions(android.R.drawable.ic_media_previous, "Previous", getString(R.string.prev_long_desc), KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		// This row carries a custom negative code rather than a key event, and
		// MediaControlShortCutAction turns it into a launch of the current media app.
		rowItems.add(new ShortCutActions(R.drawable.umu_icon, "Current Media", getString(R.string.curr_long_desc), MediaControlShortCutAction.KEYCODE_CURRENT_APP));
		CustomListViewAdapter adapter = new CustomListViewAdapter(this,R.layout.activity_app_list_row, rowItems);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// getItem returns the ShortCutActions at the clicked position in rowItems.
		ShortCutActions actions = (ShortCutActions) getListAdapter().getItem(position);
		Intent shortcutIntent = new Intent(this,MediaControlShortCutAction.class);
		// The shortcut is started from the launcher, outside this app's task, so NEW_TASK is
		// added.
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// MediaControlShortCutAction reads this int and uses -1 when it is absent.
		shortcutIntent.putExtra(MediaControlShortCutAction.KEYCODE_EXTRA,actions.getKeyCode());
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,actions.getLabel());
		// ShortcutIconResource records this package and the icon's resource name, so the launcher
		// can load the icon from this app.
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this, actions.getResourceId()));
		// The launcher reads RESULT_OK together with these extras to create the shortcut.
		setResult(RESULT_OK,intent);
		finish();
		finish();
	}

	/**
	 * Creates a shortcut without going through the list, with a fixed choice. The code sent is
	 * KEYCODE_MEDIA_PLAY_PAUSE while the name is "Play". The View parameter gives it the signature
	 * that an android:onClick layout attribute needs.
	 */
	public void save(View view) {
		Intent shortcutIntent = new Intent(this,MediaControlShortCutAction.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		shortcutIntent.putExtra(MediaControlShortCutAction.KEYCODE_EXTRA, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,"Play");
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this, android.R.drawable.ic_media_play));
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Renders each ShortCutActions as an icon, a short description and a long description. A
	 * ViewHolder cached in each row's tag avoids repeating findViewById when rows are recycled.
	 */
	public class CustomListViewAdapter extends ArrayAdapter<ShortCutActions> {
		public Context context;

		public CustomListViewAdapter(Context context, int resourceId,List<ShortCutActions> items) {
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
			ViewHolder holder = null;
			ShortCutActions rowItem = getItem(position);
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null convertView means no recycled row is available. A new row is inflated, its
			// views are looked up once and stored in its tag. A recycled row already carries its
			// holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.shortcut_list_row,null);
				holder = new ViewHolder();
				holder.txtDesc = (TextView) convertView.findViewById(R.id.desc);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.txtLongDesc = (TextView) convertView.findViewById(R.id.desclong);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			
			// Every field is set on each call because a recycled row still shows the previous
			// item's values.
			holder.txtLongDesc.setText(rowItem.getLongDesc());
			holder.txtDesc.setText(rowItem.getDesc());
			holder.imageView.setImageResource(rowItem.getResourceId());

			return convertView;
		}
	}
}
