package com.qualatia.notificationmediacontrols.alpha;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
