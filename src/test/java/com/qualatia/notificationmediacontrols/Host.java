package com.qualatia.notificationmediacontrols;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.qualatia.notificationmediacontrols.mediamanager.MediaAppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays the parts of the Android system that Robolectric leaves out (see shared/ANDROID.md):
 * started services handed to real service instances, peekService answered from the real bound
 * services, media sessions that handle transport controls, and installed players. The shadows are
 * named in src/test/resources/robolectric.properties, so every test and the launcher get them.
 */
public final class Host {

	/**
	 * Only services started through this host, by class; bound ones are found through
	 * Robolectric's records.
	 */
	private static final Map<Class<?>, Service> started = new HashMap<>();

	private Host() {
	}

	/** peekService returns the binder of a running bound service, null when it is not running. */
	@Implements(BroadcastReceiver.class)
	public static class PeekingBroadcastReceiver extends ShadowBroadcastReceiver {
		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			Object record = record(service.getComponent());
			if (record == null) {
				return null;
			}
			// Reads Robolectric's private record fields by name. An empty binders map means
			// nothing is bound yet, so null.
			Map<?, IBinder> binders = ReflectionHelpers.getField(record, "binders");
			return binders.isEmpty() ? null : binders.values().iterator().next();
		}

		/** A broadcast for another app (its component or package) reaches none of this app's receivers. */
		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			// A broadcast with neither component nor package reaches every receiver.
			String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
			if (target == null || target.equals(context.getPackageName())) {
				super.onReceive(context, intent, abort);
			}
		}
	}

	/** A player's session says it handles transport controls, so RemoteController follows it. */
	@Implements(MediaController.class)
	public static class TransportMediaController extends ShadowMediaController {
		@Implementation
		protected long getFlags() {
			// Always reported, whatever flags the session was built with.
			return MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
		}
	}

	private static Object record(ComponentName component) {
		// Fields read by name from Robolectric's instrumentation; the names must match the
		// Robolectric in use.
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Object bound = ReflectionHelpers.getField(instrumentation, "realBoundServices");
		Map<ComponentName, ?> records = ReflectionHelpers.getField(bound, "records");
		return records.get(component);
	}

	/** The running instance of a service: bound by the app, or started through this host. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T running(Class<T> cls) {
		Object record = record(new ComponentName(RuntimeEnvironment.getApplication(), cls));
		Service service = record == null ? null : ReflectionHelpers.getField(record, "service");
		// A bound instance wins over one started through this host.
		return (T) (service != null ? service : started.get(cls));
	}

	/**
	 * Runs the main looper and every service start and stop the app asked for, until nothing is
	 * left: a started service gets a real instance (or the running one) and its onStartCommand, an
	 * IntentService its onHandleIntent.
	 */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		// A service that keeps starting services fails the test after 500 rounds instead of
		// hanging it.
		for (int round = 0; round < 500; round++) {
			// Idling first lets posted work queue the starts and stops it causes.
			shadowOf(Looper.getMainLooper()).idle();
			Intent stop;
			// Stops are handled before the next start, so a start after a stop builds a fresh
			// instance.
			while ((stop = shadowOf(app).getNextStoppedService()) != null) {
				Service service = started.remove(classOf(stop));
				if (service != null) {
					service.onDestroy();
				}
			}
			// One start per round; the loop idles again before the next, so work the start posted
			// runs first.
			Intent start = shadowOf(app).getNextStartedService();
			if (start == null) {
				return;
			}
			deliver(start);
		}
		throw new AssertionError("services never settle");
	}

	/**
	 * Forgets the services started in an earlier test and the receivers its activities left with
	 * LocalBroadcastManager, a singleton Robolectric does not reset (it resets everything else),
	 * and stops the widget redraws the app's MediaAppService still has scheduled.
	 */
	public static void reset() {
		MediaAppService service = running(MediaAppService.class);
		// Cancelled so scheduled widget redraws do not fire during the next test.
		if (service != null) {
			((Timer) ReflectionHelpers.getField(service, "notifyTimer")).cancel();
		}
		started.clear();
		// A null instance makes the next getInstance build a fresh manager.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private static Class<? extends Service> classOf(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		try {
			// The service class must be on the test classpath; otherwise the test fails here.
			return Class.forName(component.getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void deliver(Intent intent) {
		Class<? extends Service> cls = classOf(intent);
		Service service = running(cls);
		if (service == null) {
			// onCreate may post work; idling runs it before the intent arrives.
			service = Robolectric.buildService(cls, intent).create().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// onHandleIntent runs at once on this thread, not on a worker thread. getDeclaredMethod
		// finds it only when cls itself declares it.
		if (service instanceof IntentService) {
			try {
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				// Unwraps the invocation wrapper so the service's own exception is reported.
				throw new AssertionError(e.getCause() != null ? e.getCause() : e);
			}
			// An instance built only for this intent is destroyed when done; a bound one is kept.
			if (service != running(cls)) {
				service.onDestroy();
			}
		} else {
			started.put(cls, service);
			// Every start gets flags 0 and start id 1.
			service.onStartCommand(intent, 0, 1);
		}
	}

	/**
	 * Installs a player: a launcher activity, a green icon, a MEDIA_BUTTON receiver named
	 * packageName + ".MediaButtonReceiver", and a service, so the app can list, launch and reach it.
	 */
	public static void installPlayer(String packageName, String label) {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.packageName = packageName;
		// Set as both name and label so the app shows this label for the player.
		appInfo.name = label;
		appInfo.nonLocalizedLabel = label;
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = appInfo;
		ServiceInfo serviceInfo = new ServiceInfo();
		serviceInfo.packageName = packageName;
		serviceInfo.name = packageName + ".PlaybackService";
		serviceInfo.processName = packageName;
		serviceInfo.applicationInfo = appInfo;
		packageInfo.services = new ServiceInfo[] {serviceInfo};
		shadowOf(app.getPackageManager()).installPackage(packageInfo);
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.GREEN);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new BitmapDrawable(app.getResources(), icon));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(packageName, ".MainActivity", appInfo));
		Intent info = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage(packageName);
		// CATEGORY_INFO resolves to nothing, so a launch lookup that tries it first falls back to
		// the launcher activity.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(info, Collections.emptyList());
		// Registered for the bare MEDIA_BUTTON intent, so a query with no package finds this
		// receiver.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON),
				resolveInfo(packageName, ".MediaButtonReceiver", appInfo));
	}

	/** An update of the player takes its launcher activity away; it stays listed. */
	public static void dropLauncher(String packageName) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(launcher, packageName);
	}

	private static ResolveInfo resolveInfo(String packageName, String name, ApplicationInfo appInfo) {
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = packageName;
		// E.g. "com.google.android.music" with ".MediaButtonReceiver" gives
		// "com.google.android.music.MediaButtonReceiver".
		resolveInfo.activityInfo.name = packageName + name;
		resolveInfo.activityInfo.applicationInfo = appInfo;
		return resolveInfo;
	}

	/** Puts the player on top of the running tasks, where getCurrentApplication looks. */
	public static void onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
		task.baseActivity = task.topActivity;
		task.numRunning = 1;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the whole task list with this one task.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Installs the player on top of the tasks, starts the main screen (which binds MediaAppService) and shows the player's session. */
	public static MediaController startPlaying(String packageName, String label) {
		installPlayer(packageName, label);
		onTop(packageName);
		// setup runs create, start and resume; settle then lets the bound MediaAppService start.
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return session(packageName);
	}

	/** A media session of the player, shown to the session manager that RemoteController follows. */
	public static MediaController session(String packageName) {
		Application app = RuntimeEnvironment.getApplication();
		MediaSession session = new MediaSession(app, packageName);
		MediaController controller = new MediaController(app, session.getSessionToken());
		// Makes the controller report the player's package.
		shadowOf(controller).setPackageName(packageName);
		MediaSessionManager manager = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
		shadowOf(manager).addController(controller);
		// The app handles the new session before the caller acts.
		settle();
		return controller;
	}
}
