/*
 * Stand-in for the hidden platform interface android.media.IRemoteControlDisplay, which SDK 35 no
 * longer has. It holds only the methods IRemoteControlDisplayWeak overrides and its Stub, so the
 * app's pre-KitKat remote-control path compiles; nothing on SDK 19+ calls it.
 */
package android.media;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteControlDisplay extends IInterface {

	void setCurrentClientId(int clientGeneration, PendingIntent clientMediaIntent, boolean clearing)
			throws RemoteException;

	void setPlaybackState(int generationId, int state, long stateChangeTimeMs, long currentPosMs,
			float speed) throws RemoteException;

	void setTransportControlFlags(int generationId, int transportControlFlags) throws RemoteException;

	void setMetadata(int generationId, Bundle metadata) throws RemoteException;

	void setArtwork(int generationId, Bitmap artwork) throws RemoteException;

	void setAllMetadata(int generationId, Bundle metadata, Bitmap artwork) throws RemoteException;

	/**
	 * Lacks the platform Stub's onTransact, so binder calls never reach these methods.
	 */
	abstract class Stub extends Binder implements IRemoteControlDisplay {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
