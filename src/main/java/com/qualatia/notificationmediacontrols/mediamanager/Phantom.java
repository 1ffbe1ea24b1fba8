/*
 * String constants naming a track-info intent action, its package, and the extra keys for play
 * state and label.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

public class Phantom {
    
    public static final String ACTION_TRACK_INFO = "cz.jhg.musiccontrolwidget.TRACK_INFO";

    public static final String PACKAGE_NAME = "cz.jhg.musiccontrolwidget";

    public static final String EXTRA_PLAYSTATE = "playing";

    public static final String EXTRA_LABEL = "label";

}
