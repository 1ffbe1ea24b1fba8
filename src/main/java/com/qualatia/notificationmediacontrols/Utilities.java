/*
 * Static helpers: checking whether a service class is among the running services, null-safe
 * equality, and formatting a length in milliseconds as minutes:seconds.
 */
package com.qualatia.notificationmediacontrols;

import android.app.ActivityManager;
import android.app.Service;

public class Utilities {

	public static boolean isServiceRunning(ActivityManager manager,
			Class<? extends Service> service) {
		// Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
		// name.
		for (ActivityManager.RunningServiceInfo svc : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(svc.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two nulls count as equal and one null never does; otherwise the first object's equals
	 * decides.
	 */
	public static boolean compare(Object obj1, Object obj2) {
		return obj1 == null && obj2 == null ? true
				: obj1 == null && obj2 != null ? false
						: obj1 != null && obj2 == null ? false : obj1
								.equals(obj2);
	}

	public static String songLengthString(Long len) {

		String str = "";

		// Long division truncates first. For example, 125000 gives 2 minutes and 5 seconds, shown
		// as 2:05 through the zero padding below. len is unboxed, so it must not be null.
		double minutes = Math.floor(len / 1000 / 60);
		double seconds = len / 1000 % 60;

		if (seconds >= 10) {
			str = String.valueOf((int) minutes) + ":"
					+ String.valueOf((int) seconds);
		} else {
			str = String.valueOf((int) minutes) + ":0"
					+ String.valueOf((int) seconds);
		}

		return str;
	}

}
