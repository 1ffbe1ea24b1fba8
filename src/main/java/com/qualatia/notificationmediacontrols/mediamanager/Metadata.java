/*
 * Holds the now-playing track details (artist, titles, year, track number, duration, package,
 * broadcast class, collection mode and cover art) and records whether any of them changed. Each
 * update method compares the new value with the stored one through a null-aware compare helper,
 * stores it and returns true only on a real change. Every update except updateCollectionMode also
 * raises the dirty flag, which callers read with isDirty and clear with resetDirtyFlag. A
 * cover-art change also bumps bitmapId, so getCoverArt hands out an item tagged with the current
 * image's id.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class Metadata {
    
    private static final String   TAG             = "Metadata";

    private String                artist          = null;
    private String                trackTitle      = null;
    private String                albumTitle      = null;
    /**
     * Starts as LEGACY, and clearAll leaves it as it is.
     */
    private CollectionMode        collectionMode   = CollectionMode.LEGACY;

    private Bitmap                bitmap          = null;
    /**
     * Seeded from the clock at construction and incremented on each cover-art change, so a start
     * value of 5000 becomes 5002 after two different images; clearAll does not reset it.
     */
    private long                  bitmapId        = System.currentTimeMillis();

    private String                packageName     = null;
    private String                broadcastClass  = null;
    /**
     * Set when a value actually changes; only resetDirtyFlag clears it.
     */
    private boolean               dirty           = false;
    private String                year            = null;
    private Integer               trackNum        = null;
    private Long                  trackDuration   = null;

    @Override
    public String toString(){
        return "Metadata[artist=" + artist + " trackTitle=" + trackTitle + " albumTitle=" + albumTitle + "]";
    }

    public boolean isDirty(){
        return dirty;
    }

    public void resetDirtyFlag(){
        dirty = false;
    }

    /**
     * Nulls the track fields, bitmap and package name, but leaves broadcastClass, collectionMode,
     * bitmapId and the dirty flag as they are.
     */
    public void clearAll(){
        artist= null;
        trackTitle = null;
        albumTitle = null;
        bitmap = null;
        packageName = null;
        year = null;
        trackNum = null;
        trackDuration = null;

    }

    /**
     * Marks the object dirty and returns true only when the value differs, with two nulls counting
     * as equal; the other update methods below repeat this pattern.
     */
    public boolean updateArtist(String artist){
        boolean hasChanged = !compare(this.artist, artist);
        if (hasChanged){
            Log.d(TAG, "updateArtist  : " + this.artist + " : " + artist);
            this.artist = artist;
            dirty = true;
        }
        return hasChanged;
    }
    public String getArtist(){
        return artist;
    }



    public boolean updateYear(String year){
        boolean hasChanged = !compare(this.year, year);
        if (hasChanged){
            Log.d(TAG, "updateYear  : " + this.year + " : " + year);
            this.year = year;
            dirty = true;
        }
        return hasChanged;
    }
    public String getYear(){
        return year;
    }



    public boolean updateTrackNum(Integer trackNum){
        boolean hasChanged = !compare(this.trackNum, trackNum);
        if (hasChanged){
            Log.d(TAG, "updatetrackNum  : " + this.trackNum + " : " + trackNum);
            this.trackNum = trackNum;
            dirty = true;
        }
        return hasChanged;
    }
    public Integer getTrackNum(){
        return trackNum;
    }


    public boolean updateTrackDuration(Long trackDuration){
        boolean hasChanged = !compare(this.trackDuration, trackDuration);
        if (hasChanged){
            Log.d(TAG, "updatetrackDuration  : " + this.trackDuration + " : " + trackDuration);
            this.trackDuration = trackDuration;
            dirty = true;
        }
        return hasChanged;
    }
    public Long getTrackDuration(){
        return trackDuration;
    }

    public boolean updateTrackTitle(String trackTitle){
        boolean hasChanged = !compare(this.trackTitle, trackTitle);
        if (hasChanged){
            Log.d(TAG, "updateTrackTitle  : " + this.trackTitle + " : " + trackTitle);
            this.trackTitle = trackTitle;
            dirty = true;
        }
        return hasChanged;
    }
    public String getTrackTitle(){
        return trackTitle;
    }

    public boolean updateAlbumTitle(String albumTitle){
        boolean hasChanged = !compare(this.albumTitle, albumTitle);
        if (hasChanged){
            Log.d(TAG, "albumTitle  : " + this.albumTitle + " : " + albumTitle);
            this.albumTitle = albumTitle;
            dirty = true;
        }
        return hasChanged;
    }
    public String getAlbumTitle(){
        return albumTitle;
    }

    public boolean updatePackageName(String packageName){
        boolean hasChanged = !compare(this.packageName, packageName);
        if (hasChanged){
            Log.d(TAG, "updatePackageName  : " + this.packageName + " : " + packageName);
            this.packageName = packageName;
            dirty = true;
        }
        return hasChanged;
    }
    /**
     * Unlike the other updates, this one writes no log line.
     */
    public boolean updateBroadcastClass(String broadcastClass){
        boolean hasChanged = !compare(this.broadcastClass, broadcastClass);
        if (hasChanged){
            this.broadcastClass = broadcastClass;
            dirty = true;
        }
        return hasChanged;
    }
    public String getBroadCastClass(){
        return broadcastClass;
    }
    public String getPackageName(){
        return packageName;
    }


    /**
     * Uses the Bitmap overload of compare, so an image with equal pixels counts as unchanged even
     * if it is a different object. On a change the stored bitmap is recycled before being
     * replaced, and an immutable ARGB_8888 copy of the argument is kept. Passing null clears the
     * art and still bumps bitmapId.
     */
    public boolean updateBitmap(Context context, String album, Bitmap bitmap){
        boolean hasChanged = !compare(this.bitmap, bitmap);
        if (hasChanged){
            if (this.bitmap != null){
                this.bitmap.recycle();
            }
            if (bitmap == null){
                this.bitmap = null;
            }else{
                this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888,  false);
            }
            dirty = true;
            bitmapId++;
        }
        return hasChanged;
    }
    public long getBitmapId(){
        return bitmapId;
    }
    public Bitmap getBitmap(){
        return bitmap;
    }



    public CoverArtItem getCoverArt(){
        // Returns null when no art is stored, otherwise pairs the current bitmap with its id.
        return getBitmap() == null ? null : new CoverArtItem(getBitmap(), getBitmapId());
    }



    /**
     * Equality covers artist, titles, package name, cover pixels, collection mode, duration, track
     * number and year; broadcastClass, bitmapId and the dirty flag are not compared. Arguments
     * that are not Metadata fall back to Object identity.
     */
    @Override
    public boolean equals(Object o){
        boolean ret = false;
        if (o != null && o instanceof Metadata){
            Metadata m = (Metadata) o;
            ret = compare(artist, m.artist) && compare(trackTitle, m.trackTitle) && compare(albumTitle, m.albumTitle) && compare(packageName, m.packageName) && compare(bitmap, m.bitmap) && compare(collectionMode, m.collectionMode) && compare(trackDuration, m.trackDuration) && compare(trackNum, m.trackNum) && compare(year, m.year) ;
        }else{
            ret = super.equals(o);
        }
        return ret;
    }

    /**
     * Two nulls match and a single null never does; otherwise sameAs decides by pixel content.
     */
    private boolean compare(Bitmap o1, Bitmap o2){
        boolean ret = false;
        if (o1 == null && o2 == null){
            ret = true;
        }else if (o1 != null && o2 == null){
            ret = false;
        }else if (o1 == null && o2 != null){
            ret = false;
        }else{
            // The stored copy is ARGB_8888, so other formats are compared in that form.
            ret = o1.sameAs(o2.getConfig() == o1.getConfig() ? o2 : o2.copy(o1.getConfig(), false));
        }
        return ret;
    }

    /**
     * Null-safe equals used for the strings, numbers and collection mode.
     */
    private boolean compare(Object o1, Object o2){
        boolean ret = false;
        if (o1 == null && o2 == null){
            ret = true;
        }else if (o1 != null && o2 == null){
            ret = false;
        }else if (o1 == null && o2 != null){
            ret = false;
        }else{
            ret = o1.equals(o2);
        }
        return ret;
    }

    public CollectionMode getCollectionMode() {
        return collectionMode;
    }

    /**
     * Changes the mode and reports whether it differed, but neither sets the dirty flag nor logs.
     */
    public boolean updateCollectionMode(CollectionMode collectionMode){
        boolean hasChanged = !compare(this.collectionMode, collectionMode);
        if (hasChanged){
            this.collectionMode = collectionMode;
        }
        return hasChanged;
    }




}
