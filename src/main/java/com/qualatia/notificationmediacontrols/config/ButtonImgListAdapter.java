/*
 * Adapter that renders each ButtonImgEnum as a row of its four button images inflated from
 * control_list_row. Recycled rows keep their looked-up views in a tagged holder, so findViewById
 * runs only once per row view.
 */
package com.qualatia.notificationmediacontrols.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.qualatia.notificationmediacontrols.alpha.R;

import java.util.List;

public class ButtonImgListAdapter extends ArrayAdapter<ButtonImgEnum> {

	  Context context;

	  public ButtonImgListAdapter(Context context, int resourceId,
	      List<ButtonImgEnum> items) {
	    super(context, resourceId, items);
	    this.context = context;
	  }

	  /*private view holder class*/
	  private class ViewHolder {
	    /**
	     * Cached references to the row's four image views, stored in the row view's tag.
	     */
	    ImageView play;
	    ImageView pause;
	    ImageView next;
	    ImageView back;
	 
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder = null;
	    ButtonImgEnum rowItem = getItem(position);

	    LayoutInflater mInflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Without a recycled row, the layout is inflated and its views cached; otherwise the
	    // holder saved in the tag is reused.
	    if (convertView == null) {
	      convertView = mInflater.inflate(R.layout.control_list_row, null);
	      holder = new ViewHolder();
	      holder.play = (ImageView) convertView.findViewById(R.id.mediaAppSmallPlay);
	      holder.pause = (ImageView) convertView.findViewById(R.id.mediaAppSmallPause);
	      holder.next = (ImageView) convertView.findViewById(R.id.mediaAppSmallNext);
	      holder.back = (ImageView) convertView.findViewById(R.id.mediaAppSmallPrev);
	      convertView.setTag(holder);
	    } else
	      holder = (ViewHolder) convertView.getTag();

	    // All four images are set on every call because a recycled row still shows the previous
	    // skin's images.
	    holder.play.setImageResource(rowItem.getPlay());
	    holder.pause.setImageResource(rowItem.getPause());
	    holder.next.setImageResource(rowItem.getSkip());
	    holder.back.setImageResource(rowItem.getBack());
	    
	    return convertView;
	  }

	  

	}
