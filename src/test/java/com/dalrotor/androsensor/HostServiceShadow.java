package com.dalrotor.androsensor;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/** Host part: a service's stopSelf ends its started state, as on Android. */
@Implements(Service.class)
public class HostServiceShadow extends ShadowService {

	@Implementation
	@Override
	protected void stopSelf() {
		super.stopSelf();
		HostContextShadow.started = false;
		new Handler(Looper.getMainLooper()).post(HostContextShadow::destroyIfUnused);
	}
}
