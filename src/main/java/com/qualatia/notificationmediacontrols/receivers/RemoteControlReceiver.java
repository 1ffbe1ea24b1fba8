/*
 * Forwards hardware media-button broadcasts to the MediaAppRemote service, but only while that
 * service is already bound. peekService returns the existing binder without starting the service,
 * and the binder is wrapped in the MediaAppServiceInterface proxy. Only key-release events reach
 * handleMediaKeyEvent, and the time spent is logged.
 */
package com.qualatia.notificationmediacontrols.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.qualatia.notificationmediacontrols.mediamanager.MediaAppRemote;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppServiceInterface;
import com.qualatia.notificationmediacontrols.utilities.Duration;

public class RemoteControlReceiver extends BroadcastReceiver {
    private final static String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        //ONLY RETURN IF SERVICE NOT STARTED
    	Duration d = new Duration().start();
    	Log.d(TAG,"Before peek");
    	// peekService never starts the service, so a null binder means no running instance is
    	// available and the key is ignored.
    	IBinder binder = peekService(context, new Intent(context, MediaAppRemote.class));
    	if (binder == null) {
    		Log.i(TAG,"MediaAppService not active, don't handling media keys.");
    		return;
    	}
    	
    	MediaAppServiceInterface _service = MediaAppServiceInterface.Stub.asInterface(binder);
    	if (_service == null)
    	{
    		Log.i(TAG,"MediaAppService interface null?? , don't handling media keys.");
    		return;
    	}
    	
    	try {
	        // Handle key event
	        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
	        {
	        	KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	        	Log.d(TAG,"Got keycode " + event.getKeyCode() + " : " + KeyEvent.keyCodeToString(event.getKeyCode()));
	        	// Press and release arrive as separate broadcasts, so acting only on ACTION_UP
	        	// keeps one button press from being handled twice.
	        	if (KeyEvent.ACTION_UP == event.getAction()) { // act on key release only
		            _service.handleMediaKeyEvent(event.getKeyCode());
	        	}
	        }
    	} catch (Exception e) {
    		// Any failure, including a RemoteException from the cross-process call, is logged and
    		// swallowed so the receiver still returns normally.
    		Log.e(TAG,"Error processing request",e);
    	}
    	// stop() has to come before getTotalTime(), which throws on a Duration that has not been
    	// stopped.
    	Log.d(TAG,"Total processing time = "+d.stop().getTotalTime());
    }
}
