/*
 * Mutable set of options describing one home-screen widget variant. It holds the widget's
 * AppWidgetProvider class, its layout resource, and flags for the parts it shows: cover art and
 * its corners, the play, previous, next and app buttons, and the text lines. Each widget subclass
 * fills one in a static initializer and passes it to MediaAppBaseWidget.updateWidget.
 */
package com.qualatia.notificationmediacontrols.widget;

import android.appwidget.AppWidgetProvider;

public class MediaAppBaseWidgetConfig {

	public Class<? extends AppWidgetProvider> widgetClass;
	public boolean isConfigurable = false;
	public int layoutId;
	
	public boolean coverArt = false;
	/**
	 * Stays -1 when no size is given; the small variants set 85 or 75.
	 */
	public int coverArtSize = -1;
	public boolean coverArtBottomLeft = false;
	public boolean coverArtBottomRight = false;
	public boolean coverArtTopLeft = false;
	public boolean coverArtTopRight = false;
	
	public boolean playNext = false;
	public boolean playPrev = false;
	public boolean play = false;
	public boolean currentApp = false;
	public boolean myApp = false;
	public boolean textLine1 = false;
	public boolean textLine2 = false;
	public boolean textSize = false;
	public boolean canDisableButtons = false;
	public boolean controlsHidden = false;
	
	public boolean dimCoverArtIfPlaying = false;
	public boolean coverArtLinkToCurrent = false;
	
	
	/**
	 * The only flag that defaults to true; MediaAppSmallWidget10 turns it off.
	 */
	public boolean showArtist = true;

	/**
	 * @param widgetClass the widget's AppWidgetProvider class
	 * @param layoutId the widget's layout resource
	 */
	public MediaAppBaseWidgetConfig(Class<? extends AppWidgetProvider> widgetClass,int layoutId) {
		this.widgetClass = widgetClass;
		this.layoutId = layoutId;
	}
	
}
