/*
 * Imitates Android's service lifecycle for SensorRecorderService alone and passes every other
 * intent to the default shadow. Starts and bindings are posted to the main looper, so nothing
 * happens until the test lets it run. All of them share one instance held in static fields: create
 * makes it when there is none, and destroyIfUnused ends it once it is neither started nor bound. A
 * binding made while starts are still pending waits until the last of them has run.
 */
package com.dalrotor.androsensor;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part: what Android does when the app starts, binds, unbinds or stops SensorRecorderService.
 * The service is created on the main looper, started with the app's intent, its binder handed to
 * each binding, and destroyed once it is neither started nor bound; getRunningServices reports it.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextShadow extends ShadowContextImpl {
	/**
	 * Null while no instance exists; service() reads it.
	 */
	static ServiceController<SensorRecorderService> controller;
	static final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
	static boolean started;
	/**
	 * Counts starts since reset, so the first start command gets the id 1.
	 */
	static int startId;
	/** Bindings made while a start is on its way connect after it, as on Android. */
	static final List<Runnable> afterStart = new ArrayList<Runnable>();
	/**
	 * Starts that have been posted but have not yet run.
	 */
	static int pendingStarts;

	/**
	 * Intents without an explicit component are never treated as this service.
	 */
	private static boolean ours(Intent intent) {
		return intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(SensorRecorderService.class.getName());
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Does nothing when an instance already exists, so every start and binding shares one service;
	 * it also reports that service as the only running one.
	 */
	private static void create(Intent intent) {
		if (controller != null) return;
		controller = Robolectric.buildService(SensorRecorderService.class, intent).create();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = intent.getComponent();
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
	}

	static void destroyIfUnused() {
		if (controller == null || started || !connections.isEmpty()) return;
		// The field is cleared first, so service() already returns null while onDestroy runs.
		ServiceController<SensorRecorderService> c = controller;
		controller = null;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		c.destroy();
	}

	static SensorRecorderService service() {
		return controller == null ? null : controller.get();
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		if (!ours(intent)) return super.startService(intent);
		// Counted before posting, so a binding made before this start runs still waits behind it.
		pendingStarts++;
		post(() -> {
			create(intent);
			started = true;
			controller.withIntent(intent).startCommand(0, ++startId);
			// Only the last pending start releases the waiting bindings, and they are posted again
			// rather than run inline.
			if (--pendingStarts == 0) {
				for (Runnable r : afterStart) post(r);
				afterStart.clear();
			}
		});
		return intent.getComponent();
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		if (!ours(intent)) return super.stopService(intent);
		// Reports whether an instance exists; destruction is posted and does not happen while a
		// connection remains.
		boolean running = controller != null;
		started = false;
		post(HostContextShadow::destroyIfUnused);
		return running;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		if (!ours(intent)) return super.bindService(intent, connection, flags);
		connections.add(connection);
		Runnable connect = () -> {
			// A connection removed before this runs gets no callback.
			if (!connections.contains(connection)) return;
			create(intent);
			connection.onServiceConnected(intent.getComponent(), controller.get().onBind(intent));
		};
		if (pendingStarts > 0) {
			afterStart.add(connect);
		} else {
			post(connect);
		}
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		// Connections not recorded here belong to other services.
		if (!connections.remove(connection)) {
			super.unbindService(connection);
			return;
		}
		post(HostContextShadow::destroyIfUnused);
	}

	@Resetter
	public static void reset() {
		controller = null;
		connections.clear();
		started = false;
		startId = 0;
		afterStart.clear();
		pendingStarts = 0;
	}
}
