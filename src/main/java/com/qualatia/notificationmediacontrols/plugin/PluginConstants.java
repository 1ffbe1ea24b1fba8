package com.qualatia.notificationmediacontrols.plugin;

/**
 * Bundle keys and values shared by the query editor and the query receiver; both sides must use
 * the same strings.
 */
public class PluginConstants {

	/**
	 * Prefix for plugin Bundle Keys and Extras, to insure they are unique *.
	 * 
	 * <p>
	 * The value of this field is "{@value} *.
	 */	
	public static final String TAG_PREFIX = "com.qualatia.notificationmediacontrols.plugin";

	/**
	 * ALBUM tags.
	 */
	public static final String ALBUM_VAR = PluginConstants.VAR_PREFIX + "ALBUM";
	/**
	 * VAR_PREFIX is declared below, yet the constant expressions resolve at compile time, so
	 * ALBUM_VAR becomes "%MU_ALBUM".
	 */
	public static final String ALBUM_TAG = TAG_PREFIX + ".ALBUM";
	
	/**
	 * TRACK tags.
	 */
	public static final String TRACK_VAR = PluginConstants.VAR_PREFIX + "TRACK";	
	public static final String TRACK_TAG = TAG_PREFIX + ".TRACK";
	
	/**
	 * ARTIST tags.
	 */
	public static final String ARTIST_VAR = PluginConstants.VAR_PREFIX + "ARTIST";	
	public static final String ARTIST_TAG = TAG_PREFIX + ".ARTIST";
	
	/**
	 * MediaControl variable prefix.
	 */
	public static final String VAR_PREFIX = "%MU_";
	
	/**
	 * Key in the query bundle under which the selected QUERY_ACTION value is stored.
	 */
	public static final String QUERY_ACTION_TAG = "ACTION";
	public static final String QUERY_ACTION_IS_PLAYING = "IS_PLAYING";
	public static final String QUERY_ACTION_IS_NOT_PLAYING = "IS_NOT_PLAYING";
	public static final String QUERY_ACTION_METADATA_UPDATED = "METADATA_UPDATED";
	public static final String QUERY_ACTION_TRACK_UPDATED = "TRACK_UPDATED";
	public static final String QUERY_ACTION_APP_UPDATED = "APP_UPDATED";
	public static final String QUERY_ACTION_COVERART_UPDATED = "COVERART_UPDATED";
	public static final String QUERY_ACTION_PLAY_STATE_UPDATED = "PLAY_STATE_UPDATED";
	
}
