/*
 * Describes an installed app by its icon, label, package name and whether it is a known app, set
 * once in the constructor with no setters. It also serves as a comparator that orders apps by
 * label.
 */
package com.qualatia.notificationmediacontrols.mediamanager.metadata;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class InstalledApp implements Comparator<InstalledApp> {
    
    private Drawable image           = null;
    private String   desc           = null;
    private String   packageName    = null;
    private boolean  knownApp       = false;

    public InstalledApp(Drawable image, String desc,  String packageName, boolean knownApp) {
        this.image = image;
        this.desc = desc;
        this.packageName = packageName;
        this.knownApp = knownApp;
    }
    
    public boolean isKnownApp() {
        return knownApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getImage() {
        return image;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return desc;
    }

    
    /**
     * Sorts null entries after non-null ones, then orders by label with case-sensitive
     * String.compareTo; both labels must be non-null, or the compareTo call throws.
     */
    @Override
    public int compare(InstalledApp o1, InstalledApp o2) {
        int ret = 0;
        if (o1 == null && o2 == null){
            ret = 0;
        }else if (o1 == null && o2 != null){
            ret = 1;
        }else if (o1 != null && o2 == null){
            ret = -1;
        }else if (o1 != null && o2 != null){
            ret = o1.getDesc().compareTo(o2.getDesc());
        }
        return ret;
    }


}
