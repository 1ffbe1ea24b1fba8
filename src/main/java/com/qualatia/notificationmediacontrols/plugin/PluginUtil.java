/*
 * Reads the current track, album, artist, play state, app name, package and cover art from a media
 * app service and packs them into a Bundle of string values under percent-prefixed keys; small
 * helpers substitute a default for missing or blank values.
 */
package com.qualatia.notificationmediacontrols.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.qualatia.notificationmediacontrols.mediamanager.MediaAppServiceInterface;

public class PluginUtil {

	public static Bundle getAllDataBundle(MediaAppServiceInterface mediaAppService,String defaultString)throws RemoteException {


		String newTrack = mediaAppService.getTrackName();
		String newAlbum = mediaAppService.getAlbumName();
		String newArtist = mediaAppService.getArtistName();
		boolean isPlaying = mediaAppService.isPlaying();
		String appName = mediaAppService.getCurrentAppName();
		String packageName = mediaAppService.getCurrentPackageName();
		Uri coverartUri = mediaAppService.getCoverArtUri();


		Bundle b = new Bundle();
		// Track, album and artist fall back to the caller's default, while app name and package
		// fall back to an empty string; for example, a track of "  " is stored as defaultString.
		b.putString("%track", safeString(newTrack, defaultString));
		b.putString("%album", safeString(newAlbum, defaultString));
		b.putString("%artist", safeString(newArtist, defaultString));
		b.putString("%appname", safeString(appName, ""));
		b.putString("%packagename", safeString(packageName, ""));
		b.putString("%coverart_uri",coverartUri == null ? "" : coverartUri.toString());
		// The play state is stored as the text "true" or "false", not as a boolean extra, so every
		// value in the bundle is a String.
		b.putString("%isplaying", isPlaying ? "true" : "false");

		return b;
	}

	public static String safeString(String string, String defaultString) {
		// Text made only of whitespace counts as missing, because trim() leaves it with length 0.
		return ((string == null) || (string.trim().length() <= 0)) ? defaultString : string;
	}

	public static String safeString(Number number, String defaultString) {
		return (number != null) ? number.toString() : defaultString;
	}

}
