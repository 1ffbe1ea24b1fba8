/*
 * Receives remote-control display callbacks as an AIDL stub and forwards each one as a message to
 * a Handler, so the work runs on that handler's thread rather than the binder thread. The handler
 * is held only through a WeakReference, so callbacks arriving after it has been collected are
 * dropped. Each message carries the generation id in arg1 and a second value in arg2 or obj.
 */
package com.qualatia.notificationmediacontrols.mediamanager;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.IRemoteControlDisplay;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;

public class IRemoteControlDisplayWeak extends IRemoteControlDisplay.Stub
{
	private final static String TAG = "IRemoteControlDisplayWeak";

	/**
	 * Message codes the receiving Handler must switch on; metadata from both setMetadata and
	 * setAllMetadata arrives as MSG_SET_METADATA.
	 */
	private final static int MSG_UPDATE_STATE = 100;

	private final static int MSG_SET_METADATA = 101;

	private final static int MSG_SET_TRANSPORT_CONTROLS = 102;

	private final static int MSG_SET_ARTWORK = 103;

	private final static int MSG_SET_GENERATION_ID = 104;

	private final static int MSG_SET_TRANSPORT_ID = 105;

	/**
	 * Weak so that this binder object, which the remote side can keep referenced, does not keep
	 * the handler from being collected.
	 */
	private WeakReference<Handler> mLocalHandler;

	IRemoteControlDisplayWeak(Handler handler)
	{
		mLocalHandler = new WeakReference<Handler>(handler);
	}

	/**
	 * Sends generationId as arg1 and state as arg2; the time argument is not forwarded.
	 */
	public void setPlaybackState(int generationId, int state,
			long stateChangeTimeMs)
	{
		Log.d(TAG, "setPlaybackState ");
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			h.obtainMessage(MSG_UPDATE_STATE, generationId, state)
					.sendToTarget();
		}
	}

	@Override
	public void setPlaybackState(int generationId, int state, long stateChangeTimeMs, long timeInMs, float rate) {
		Log.d(TAG, "setPlaybackState2 state = "+state+" , stateChangeTimeMs = "+stateChangeTimeMs+" , timeInMs= "+timeInMs+" , rate = "+rate);
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			h.obtainMessage(MSG_UPDATE_STATE, generationId, state)
					.sendToTarget();
		}
	}



	@Override
	public void setMetadata(int generationId, Bundle metadata)
	{
		StringBuffer keys = new StringBuffer();
		// Builds the key list only for the debug log.
		for(String key : metadata.keySet()){
			if(keys.length()>=0)keys.append(" , ");
			keys.append(key);
		}
		Log.d(TAG, "setMetadata keys = "+keys);
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			h.obtainMessage(MSG_SET_METADATA, generationId, 0, metadata).sendToTarget();
		}
	}


	@Override
	public void setTransportControlFlags(int generationId, int flags)
	{
		Log.d(TAG, "setTransportControlFlags ");
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			h.obtainMessage(MSG_SET_TRANSPORT_CONTROLS, generationId, flags).sendToTarget();
		}
	}

	@Override
	public void setArtwork(int generationId, Bitmap bitmap)
	{
		Log.d(TAG, "setArtwork ");
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			// Null or zero-height bitmaps are not sent, so the handler only receives artwork with
			// a height above zero.
			if(bitmap != null && bitmap.getHeight()>0)h.obtainMessage(MSG_SET_ARTWORK, generationId, 0, bitmap).sendToTarget();
		}
	}

	@Override
	public void setAllMetadata(int generationId, Bundle metadata, Bitmap bitmap)
	{
		Log.d(TAG, "setAllMetadata ");
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			h.obtainMessage(MSG_SET_METADATA, generationId, 0, metadata).sendToTarget();
			if(bitmap != null && bitmap.getHeight()>0)h.obtainMessage(MSG_SET_ARTWORK, generationId, 0, bitmap).sendToTarget();
		}
	}

	@Override
	public void setCurrentClientId(int clientGeneration, PendingIntent mediaIntent, boolean clearing)
			throws RemoteException {
		Log.d(TAG, "setCurrentClientId ");
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			// clearing is packed into arg2 as 1 or 0, and the PendingIntent travels in obj.
			h.obtainMessage(MSG_SET_GENERATION_ID, clientGeneration, clearing ? 1:0, mediaIntent).sendToTarget();
		}

	}

	public void setTransportControlInfo(int generationId, int flags, int posCap)
			throws RemoteException {
		Log.d(TAG, "setTransportControlInfo ");
		Handler h = mLocalHandler.get();
		if (h != null)
		{
			// posCap is boxed into obj because arg1 and arg2 already carry the generation id and
			// flags.
			h.obtainMessage(MSG_SET_TRANSPORT_ID, generationId, flags, Integer.valueOf(posCap)).sendToTarget();
		}

	}
}
