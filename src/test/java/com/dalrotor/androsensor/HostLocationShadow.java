package com.dalrotor.androsensor;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part: the legacy GpsStatus and NMEA listener API that the app uses, which Robolectric's
 * LocationManager rejects or ignores under SDK 35. Listeners are kept so that the phone can deliver
 * satellite status and NMEA sentences.
 */
@Implements(LocationManager.class)
@SuppressWarnings("deprecation")
public class HostLocationShadow extends ShadowLocationManager {
	static final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
	static final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<GpsStatus.NmeaListener>();
	static GnssStatus satellites = new GnssStatus.Builder().build();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(satellites, 0);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	@Resetter
	public static synchronized void reset() {
		ShadowLocationManager.reset();
		gpsListeners.clear();
		nmeaListeners.clear();
		satellites = new GnssStatus.Builder().build();
	}
}
