package com.qualatia.notificationmediacontrols.mediamanager;

import android.net.Uri;

/** What MediaAppRemote serves to the receivers and to other apps that bind it. */
interface MediaAppServiceInterface {
    String getArtistName();
    String getAlbumName();
    String getTrackName();
    boolean isPlaying();
    String getCurrentAppName();
    String getCurrentPackageName();
    boolean isReady();
    void notifyLocale();
    Uri getCoverArtUri();
    void handleMediaKeyEvent(int key);
    void checkPlayingTime();
    void updateExtraMetaData(long trackDuration, String year, int trackNum);
}
