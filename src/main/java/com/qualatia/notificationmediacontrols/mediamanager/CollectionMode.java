package com.qualatia.notificationmediacontrols.mediamanager;

/**
 * Collection mode used for collecting info
 */
public enum CollectionMode {
	UNKNOWN,
	LEGACY,
	ADVANCED;
}
