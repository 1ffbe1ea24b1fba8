/*
 * Keeps an ongoing media-control notification in the status bar while the service lives. onCreate
 * binds to MediaAppService and listens for its local status broadcasts. Once the binding connects,
 * setupNotification builds the RemoteViews template one time. Each later status broadcast calls
 * updateNotificationPanel, which clones that template, fills in the play/pause state and the
 * active app's icon, and reposts it under a fixed tag and id. Button taps are wired to
 * PendingIntents that start MediaControlReciever or MediaIntentService, and onDestroy cancels the
 * notification and releases the registration and binding.
 */
package com.qualatia.notificationmediacontrols;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.qualatia.notificationmediacontrols.alpha.R;
import com.qualatia.notificationmediacontrols.config.ButtonImgEnum;
import com.qualatia.notificationmediacontrols.mediamanager.MediaApp;
import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;
import com.qualatia.notificationmediacontrols.mediamanager.MediaIntentService;
import com.qualatia.notificationmediacontrols.receivers.MediaControlReciever;

import java.util.Calendar;

public class NotificationViewService extends Service {

	private static final String TAG = "NotificationViewService";
	/**
	 * The tag and id pair identifies the single notification, so each notify replaces it in place,
	 * and the cancel in onDestroy removes that same entry.
	 */
	private static final int ONGOING_NOTIFICATION = 1;
	private static final String ONGOING_NOTIFICATION_TAG = "NotificationViewService";

	private Notification mNotification = null;
	/**
	 * Template holding the click actions and button images set in setupNotification;
	 * updateNotificationPanel clones it rather than changing it.
	 */
	private RemoteViews mContentView = null;
	private static Bitmap scaledBitmap = null;
	private MediaAppService mediaAppService;
	
	/**
	 * Set only from the connection callbacks; the broadcast receiver checks it so that no update
	 * runs while mediaAppService is unusable.
	 */
	private boolean mediaAppServiceIsBound = false;

	private ServiceConnection myConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			MediaAppService.MyMediaAppServiceBinder binder = (MediaAppService.MyMediaAppServiceBinder) service;
			mediaAppService = binder.getService();
			mediaAppServiceIsBound = true;
			// The notification can only be built after binding, because updateNotificationPanel
			// reads play state and the active app from mediaAppService.
			mediaAppServiceConnected();
		}

		public void onServiceDisconnected(ComponentName className) {
			mediaAppServiceIsBound = false;
			mediaAppServiceDisconnected();
		}
	};

	private MediaAppService getMediaAppService() {
		return mediaAppService;
	}

	protected void mediaAppServiceConnected() {
		setupNotification();
	}

	protected void mediaAppServiceDisconnected() {
	}

	/**
	 * Refreshes the notification when the media service reports a status
	 * change.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "Got message: "+intent.getAction()+"  :  "+mediaAppServiceIsBound);
			
			// Broadcasts that arrive before the bind completes, or after a disconnect, are
			// dropped; the next status update after reconnecting redraws the notification.
			if(!mediaAppServiceIsBound) {
				Log.d(TAG, "mediaAppServiceIsBound = FALSE !!!!");
				return;
			}
			
			if ("MediaAppService-MSG_MEDIA_STATUS_UPDATED".equals(intent.getAction())) {
				updateNotificationPanel();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to this service; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Intent intent = new Intent(this, MediaAppService.class);

		// BIND_AUTO_CREATE creates MediaAppService if it is not running. BIND_ABOVE_CLIENT marks
		// that service as more important than this one when memory is short.
		bindService(intent, myConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

		IntentFilter filter = new IntentFilter();
		filter.addAction("MediaAppService-MSG_MEDIA_STATUS_UPDATED");

		// The filter matches the same action string that the receiver checks, so only status
		// updates reach updateNotificationPanel.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, filter);

		grayScale = null;
	}

	private void setupNotification() {
		// The template is built only once per service instance; later calls after a reconnect skip
		// straight to the refresh below.
		if (mNotification == null) {

			SharedPreferences pref = getConfig();
			ButtonImgEnum buttonImgEnum = ButtonImgEnum.getFromName(pref.getString(
					"buttonImgForNotification", ButtonImgEnum.getDefault().getName()));
			
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.mediacontols_notification);
			mContentView = contentView;
			
			
			
			// The three media buttons get PendingIntents that differ only in the key code carried
			// in their data URI.
			contentView.setOnClickPendingIntent(R.id.playpauseButton,
					getMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
			contentView.setOnClickPendingIntent(R.id.nextButton,
					getMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_NEXT));
			contentView.setOnClickPendingIntent(R.id.prevButton,
					getMediaButtonPendingIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS));

			contentView.setImageViewResource(R.id.playpauseButton,
					buttonImgEnum.getPlay());
			contentView.setImageViewResource(R.id.nextButton,
					buttonImgEnum.getSkip());
			contentView.setImageViewResource(R.id.prevButton,
					buttonImgEnum.getBack());
			
			// Both buttons are optional. The previous button defaults to hidden and the settings
			// button defaults to shown when the preference keys are absent.
			SharedPreferences pp = getConfig();
			boolean backEnabled = pp.getBoolean("showPrevOnNotification", false);
			if(backEnabled) {
				contentView.setViewVisibility(R.id.prevButton, View.VISIBLE); 
			} else {
				contentView.setViewVisibility(R.id.prevButton, View.GONE); 
			}
			
			boolean showMuOnNotification = pp.getBoolean("showMUOnNotification", true);
			if(showMuOnNotification) {
				contentView.setViewVisibility(R.id.settingsButton, View.VISIBLE); 
				// On Jelly Bean and later, the settings button opens this app's own launcher
				// activity directly. Older versions go through MediaIntentService instead.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			        Intent musicIntent = getPackageManager().getLaunchIntentForPackage(
			        		this.getPackageName());
			        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			        contentView.setOnClickPendingIntent(R.id.settingsButton, pendingIntent);
				} else {
					contentView.setOnClickPendingIntent(R.id.settingsButton,
							getAppLaunchUMU());
				}
			} else {
				contentView.setViewVisibility(R.id.settingsButton, View.GONE); 
			}

			contentView.setOnClickPendingIntent(R.id.settingsClose,
					getNotificationExit());

			// Tapping the notification body or the reload button sends the same refresh request.
			contentView.setOnClickPendingIntent(R.id.notificationLayout,
					getMediaRefreshIntent());
			contentView.setOnClickPendingIntent(R.id.appReload,
					getMediaRefreshIntent());

			Notification.Builder builder = new Notification.Builder(this)
					.setSmallIcon(R.drawable.umu_icon_gray).setOngoing(true)
					.setWhen(Calendar.getInstance().getTimeInMillis())
					.setContent(contentView);

			// Below Ice Cream Sandwich neither branch runs, so mNotification stays null and every
			// updateNotificationPanel call returns at its null check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				builder.setPriority(Notification.PRIORITY_HIGH);
				mNotification = builder.build();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mNotification = builder.getNotification();
			}
		}

		// Runs on every connect, even when the template already exists, so a reconnect redraws
		// current state at once.
		updateNotificationPanel();
	}

	private SharedPreferences getConfig() {
		return getSharedPreferences("mainConfig",
				MODE_PRIVATE);
	}

	private PendingIntent getMediaButtonPendingIntent(int keyCode) {
		Intent startIntent = new Intent(
				"com.qualatia.notificationmediacontrols.MediaControlReciever.BROADCAST_MEDIA_BUTTON");
		startIntent.setClass(this, MediaControlReciever.class);
		startIntent.setData(Uri.parse("http://" + keyCode));
		return PendingIntent.getService(this, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void updateNotificationPanel() {
		
		// Null until setupNotification has run, which needs a bound MediaAppService and at least
		// Ice Cream Sandwich.
		if(mNotification == null) {
			Log.d(TAG, "updateNotificationPanel is NULL!!!!");
			return;
		}

		SharedPreferences pref = getConfig();
		ButtonImgEnum buttonImgEnum = ButtonImgEnum.getFromName(pref.getString(
				"buttonImgForNotification", ButtonImgEnum.getDefault()
						.getName()));
		
		// Each call fills a fresh copy of the views built in setupNotification, so the actions
		// set here do not pile up across calls.
		RemoteViews contentView = mNotification.contentView = mContentView.clone();

		// Shows the pause image while media is playing and the play image otherwise, so the one
		// button reflects what a tap will do.
		if (getMediaAppService().isPlaying()) {
			contentView.setImageViewResource(R.id.playpauseButton,
					buttonImgEnum.getPause());
		} else {
			contentView.setImageViewResource(R.id.playpauseButton,
					buttonImgEnum.getPlay());
		}
		
		MediaApp mediaApp = getMediaAppService().getActiveMediaApp();
		if(mediaApp != null) {
			// The icon is scaled to an 80 dp height, and grayed below when the app is not alive,
			// with the appIsAlive overlay shown.
			Bitmap bitmap = scaleDownBitmap(getMediaAppService().getActiveMediaAppIcon(), 80, NotificationViewService.this);
			if(mediaAppService.isMediaAppAlive(mediaApp)) {
				contentView.setViewVisibility(R.id.appIsAlive, View.INVISIBLE);
			} else {				
				contentView.setViewVisibility(R.id.appIsAlive, View.VISIBLE);
				bitmap = toGrayscale(bitmap);
			}
			contentView.setImageViewBitmap(R.id.appButton, bitmap);
			
			// Prefers a direct launch of the media app; when the app has no launcher intent, it
			// falls back to the PendingIntent supplied by MediaAppService.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
		                mediaApp.getPackageName());
		        if (launchIntent != null) {
		            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		            contentView.setOnClickPendingIntent(R.id.appButton, pendingIntent);
		        } else {
		        	contentView.setOnClickPendingIntent(R.id.appButton,
		        			getMediaAppService().getSelfPendingIntent());
		        }
			} else {
				contentView.setOnClickPendingIntent(R.id.appButton,
						getAppLaunchIntent(mediaApp.getPackageName()));
			}
		} else {
			Log.d(TAG, "No Active App"); 
			
			contentView.setViewVisibility(R.id.appIsAlive, View.INVISIBLE);
			contentView.setImageViewResource(R.id.appButton,
									R.drawable.question_icon);
		}

		// Refreshes the timestamp on every update so the notification's time reflects the latest
		// status change.
		mNotification.when = Calendar.getInstance().getTimeInMillis();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(ONGOING_NOTIFICATION_TAG,
				ONGOING_NOTIFICATION, mNotification);
	}
	
	/**
	 * Scales the passed Bitmap down to a given height
	 * 
	 * @param photo
	 *            The Bitmap to scale
	 * @param newHeight
	 *            The new height to scale to
	 * @param context
	 *            The Context in which this method is called
	 * @return Scaled version of the Bitmap
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight,
			Context context) {

		final float densityMultiplier = context.getResources()
				.getDisplayMetrics().density;

		// Converts dp to pixels and keeps the aspect ratio. For example, at density 2.0 the height
		// is 160 px, and a 100x50 icon gets width 160*100/50 = 320.
		int h = (int) (newHeight * densityMultiplier);
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

		// The filter flag asks for bilinear filtering, which smooths the downscaled icon.
		photo = Bitmap.createScaledBitmap(photo, w, h, true);
		
		if(scaledBitmap != null) {
			if(!photo.equals(scaledBitmap)) {
				scaledBitmap.recycle();
			    scaledBitmap = photo;
			}
		}

		return photo;
	}

	private Bitmap grayScale = null; 
	/**
	 * Draws the source into a new ARGB_8888 bitmap of the same size through a zero-saturation
	 * color matrix, which removes all color. The source bitmap is left unchanged.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal) {

		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);

		if(grayScale != null) {
			if(!bmpGrayscale.equals(grayScale)) {
				grayScale.recycle();
			    grayScale = bmpGrayscale;
			}
		}
		
		return bmpGrayscale;
	}

	/**
	 * MediaIntentService tells these requests apart by action string, which also keeps their
	 * request-code-0 PendingIntents distinct from one another.
	 */
	private PendingIntent getMediaRefreshIntent() {
		Intent startIntent = new Intent(
				"com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_REFRESH_VIEW");
		startIntent.setClass(this, MediaIntentService.class);
		return PendingIntent.getService(this, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The package name travels as an extra. Extras do not make PendingIntents distinct, so
	 * FLAG_UPDATE_CURRENT replaces it with the latest app on each update.
	 */
	private PendingIntent getAppLaunchIntent(String appname) {
		Intent startIntent = new Intent(
				"com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_APP");
		startIntent.setClass(this, MediaIntentService.class);
		startIntent.putExtra("com.qualatia.notificationmediacontrols.MediaIntentService.appname", appname);
		return PendingIntent.getService(this, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getAppLaunchUMU() {
		Intent startIntent = new Intent(
				"com.qualatia.notificationmediacontrols.MediaIntentService.BROADCAST_LAUNCH_UMU");
		startIntent.setClass(this, MediaIntentService.class);
		return PendingIntent.getService(this, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getNotificationExit() {
		Intent startIntent = new Intent(
				"com.qualatia.notificationmediacontrols.MediaIntentService.EXIT_NOTIFICATION");
		startIntent.setClass(this, MediaIntentService.class);
		return PendingIntent.getService(this, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");

		// START_STICKY asks the system to recreate the service after it is killed, which brings
		// back the binding and the notification through onCreate.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {

		// Teardown mirrors onCreate. The notification is cancelled before unbinding, so it does
		// not outlive the service that refreshes it.
		if(grayScale != null) {
			grayScale.recycle();
		    grayScale = null;
		}
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(ONGOING_NOTIFICATION_TAG,
				ONGOING_NOTIFICATION);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);

		unbindService(myConnection);

		// Clearing the notification makes any late updateNotificationPanel call return early
		// instead of posting again.
		mNotification = null;

		super.onDestroy();
	}

}
