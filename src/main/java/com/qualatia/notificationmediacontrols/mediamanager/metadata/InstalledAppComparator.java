/*
 * Orders installed apps for display: nulls last, known apps before unknown ones, then by label
 * ignoring case and surrounding spaces.
 */
package com.qualatia.notificationmediacontrols.mediamanager.metadata;

import java.util.Comparator;

public class InstalledAppComparator implements Comparator<InstalledApp> {
    
    @Override
    public int compare(InstalledApp o1, InstalledApp o2) {
        int ret = 0;
        if (o1 == null && o2 == null){
            ret = 0;
        }else if (o1 == null && o2 != null){
            ret = 1;
        }else if (o1 != null && o2 == null){
            ret = -1;
        }else if (o1.isKnownApp() && !o2.isKnownApp()){
            ret = -1;
        }else if (!o1.isKnownApp() && o2.isKnownApp()){
            ret = 1;
        }else if (o1 != null && o2 != null){
            // For example, " beta" and "Alpha" become "beta" and "alpha", so Alpha sorts first.
            ret = o1.getDesc().toLowerCase().trim().compareTo(o2.getDesc().toLowerCase().trim());
        }
        return ret;
    }


}
