/*
 * Orders running-service records by activeSince, newest first, with null records after all
 * non-null ones; for example activeSince 500 sorts before 200.
 */
package com.qualatia.notificationmediacontrols;

import android.app.ActivityManager;

import java.util.Comparator;

public class MyServiceComparator implements Comparator<ActivityManager.RunningServiceInfo> {
    @Override
    public int compare(ActivityManager.RunningServiceInfo lhs, ActivityManager.RunningServiceInfo rhs) {
        return lhs == null && rhs == null ? 0 : lhs == null && rhs != null ? 1 : lhs != null && rhs == null? -1 : lhs.activeSince <= rhs.activeSince? (lhs.activeSince == rhs.activeSince ? 0 : 1) : -1;
    }
}
