/*
 * A broadcast receiver that, on each broadcast, asks an already bound MediaAppRemote service to
 * check the playing time, and logs how long the request took. When no such binding exists, the
 * broadcast only logs that it is being ignored.
 */
package com.qualatia.notificationmediacontrols.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualatia.notificationmediacontrols.mediamanager.MediaAppRemote;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppServiceInterface;
import com.qualatia.notificationmediacontrols.utilities.Duration;

public class PlayingProgressReceiver extends BroadcastReceiver {
	private static final String TAG = "PlayingProgressReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Duration duration = new Duration().start();
 		Log.d("PlayingProgressReceiver","Before peek");
		// peekService returns a binder only for a service that is already bound. It never starts
		// or binds one, so a receiver can call it without waiting.
		IBinder service = peekService(context, new Intent(context,MediaAppRemote.class));
		if (service == null) {
			Log.i("PlayingProgressReceiver","MediaAppService not active, don't handling media keys.");
		} else {
			MediaAppServiceInterface mediaAppService = MediaAppServiceInterface.Stub.asInterface(service);
			if (mediaAppService == null) {
				Log.i("PlayingProgressReceiver","MediaAppService interface null?? , don't handling media keys.");
			} else {
				try {
					// A RemoteException from the service is logged, and the timing is still logged
					// afterwards.
					mediaAppService.checkPlayingTime();
				} catch (RemoteException e) {
					Log.e("PlayingProgressReceiver","Error processing request",e);
				}

				Log.d("PlayingProgressReceiver","Total processing time = " + duration.stop().getTotalTime());
			}
		}
	}
}
