/*
 * Defines the button skins, each pairing a stored name with four drawable ids for back, skip, play
 * and pause. getFromName maps a stored name back to a skin, falling back to WHITE when nothing
 * matches. updateButtonsForActivity applies a skin's images to an activity's play, next and
 * previous views.
 */
package com.qualatia.notificationmediacontrols.config;

import android.app.Activity;
import android.widget.ImageView;

import com.qualatia.notificationmediacontrols.alpha.R;

public enum ButtonImgEnum {
	

	/**
	 * The first argument is the key getFromName compares against, case-sensitively; "White" and
	 * "whiteBasic" are distinct keys, so renaming one makes getFromName stop matching the old
	 * string and return the default.
	 */
	BLACK_BASIC("blackBasic", R.drawable.black_basic_back , R.drawable.black_basic_skip,R.drawable.black_basic_play, R.drawable.black_basic_pause),
	WHITE_BASIC("whiteBasic", R.drawable.white_basic_back , R.drawable.white_basic_skip,R.drawable.white_basic_play, R.drawable.white_basic_pause),
	BLACK_WHITE_EDGE("blackWhiteEdge", R.drawable.black_white_edge_back , R.drawable.black_white_edge_skip,R.drawable.black_white_edge_play, R.drawable.black_white_edge_pause),
	FIRE("fire", R.drawable.fire_back , R.drawable.fire_skip,R.drawable.fire_play, R.drawable.fire_pause),
	SKY("sky", R.drawable.sky_back , R.drawable.sky_skip,R.drawable.sky_play, R.drawable.sky_pause),	
	WHITE("White", R.drawable.white_back , R.drawable.white_skip,R.drawable.white_play, R.drawable.white_pause),
	DARK_RND("DarkRnd", R.drawable.dark_rnd_back , R.drawable.dark_rnd_skip,R.drawable.dark_rnd_play, R.drawable.dark_rnd_pause),
	LIGHT("Light", R.drawable.light_back , R.drawable.light_skip,R.drawable.light_play, R.drawable.light_pause),
	DARK("dark", R.drawable.dark_back , R.drawable.dark_skip,R.drawable.dark_play, R.drawable.dark_pause),
	HOLO_DARK("holoDark", R.drawable.holo_dark_back, R.drawable.holo_dark_next, R.drawable.holo_dark_play, R.drawable.holo_dark_pause),
	HOLO_LIGHT("holoLight", R.drawable.holo_light_back , R.drawable.holo_light_next,R.drawable.holo_light_play, R.drawable.holo_light_pause),
	CARBON_ROUND("carbonRnd", R.drawable.carbon_round_back , R.drawable.carbon_round_next,R.drawable.carbon_round_play, R.drawable.carbon_round_pause);

	/**
	 * Argument order is back, skip, play, pause, which differs from the order the fields are
	 * declared in below.
	 */
	private ButtonImgEnum(final String name, final int backId, final int skipId, final int playId, final int pauseId){
		this.backId = backId;
		this.skipId = skipId;
		this.playId = playId;
		this.pauseId = pauseId;
		this.name = name;
	}
	
	private int playId;
	private int pauseId;
	private int skipId;
	private int backId;
	private String name;
	
	public int getPlay(){
		return playId;
	}
	
	public int getPause(){
		return pauseId;
	}
	
	public int getSkip(){
		return skipId;
	}

	public int getBack(){
		return backId;
	}
	
	public String getName(){
		return name;
	}

	/**
	 * The activity's layout must contain all three view ids, because the looked-up views are used
	 * without a null check.
	 */
	public void updateButtonsForActivity(final Activity activity, final boolean isPlaying){
		final ImageView play = (ImageView) activity.findViewById(R.id.mediaAppSmallPlay);
		final ImageView next = (ImageView) activity.findViewById(R.id.mediaAppSmallNext);
		final ImageView back = (ImageView) activity.findViewById(R.id.mediaAppSmallPrev);

		play.setImageResource(this.getPlay());
		next.setImageResource(this.getSkip());
		back.setImageResource(this.getBack());

	}
	
	public static ButtonImgEnum getDefault(){
		return WHITE;
	}
	
	/**
	 * Linear scan comparing each stored name with equals; a null or unknown name matches nothing
	 * and returns getDefault(), so callers always get a skin. For example "fire" gives FIRE, while
	 * "Fire" gives WHITE.
	 */
	public static ButtonImgEnum getFromName(String name){
		for(ButtonImgEnum buttonImgEnum:ButtonImgEnum.values()){
			if(buttonImgEnum.getName().equals(name))return buttonImgEnum;
		}
		
		return getDefault();
	}
}
