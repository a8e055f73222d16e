/*
 * Shows the device's position on a map with speed, altitude, accuracy, an address and a heading
 * cone, fed by network and GPS fixes and by compass sensors. onResume registers the location and
 * sensor listeners, and onPause removes them. MyLocationListener rebuilds every map overlay on
 * each accepted fix and starts worker threads for an address lookup and a web elevation query;
 * those threads post their results back through mHandler into static fields. The sensor listeners
 * work out a screen-adjusted azimuth and replace only the heading overlay, so they depend on the
 * overlay order the location listener sets up.
 */
package com.dalrotor.androsensor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

public class Mapview extends MapActivity {

	/**
	 * Last drawn fix in microdegrees. It is null until the first accepted fix after onResume,
	 * which keeps the recenter menu item and the sensor redraws idle.
	 */
	private static GeoPoint mPoint;
	Context mContext;
	/**
	 * Set while onLocationChanged rebuilds the overlays; both sensor listeners skip their redraw
	 * while it is true.
	 */
	public static boolean isGettingLocation; 
	MapView map;
	private static ImageView ivMapCompass;
	private static FrameLayout mainMapFrameLayout;
	/**
	 * Gravity vector rounded to one decimal, paired with mGeomagnetic in getRotationMatrix. It
	 * comes from the gravity sensor, or from the accelerometer when the device has no gravity
	 * sensor.
	 */
	float[] mGravityV = new float[3];
	float[] mGeomagnetic = new float[3];
	private static SensorManager mSensorManager;

	/**
	 * Latest azimuth in degrees, kept so a fix that rebuilds all overlays draws the heading cone
	 * at the current direction.
	 */
	private static float orient = 0;
	private static Sensor mOrientation;
	private static Sensor mAccelerometer;
	private static Sensor mMagnetic;
	private static Sensor mGravity;
	private static String provider;
	private static TextView tvMapSpeed;
	private static TextView tvMapAlt;
	private static MySensorListener sensorListener;
	private static MySensorListenerLegacy sensorListenerLegacy;

	private static MyLocationListener locationListener;
	private static LocationManager locationManager;
	private MapController mapCtl;

	private static Bitmap locBmp;
	private static Bitmap arrowBmp;
	/**
	 * When true, each accepted fix pans the map to itself; touches in MapOverlay clear it and the
	 * recenter menu item sets it again.
	 */
	public static boolean follow;
	private static Bitmap lookBmp;
	private static Bitmap compBmp;
	public static String mAddr;
	public static String mAcc;
	public static boolean usefeet;
	public static String unit;
	public static String spunit;
	AdRequest request;
	private Geocoder mGeocoder;
	/**
	 * Makes the first live fix after onResume zoom to level 15 and center once.
	 */
	public static boolean alreadyScrolled;
	/**
	 * lastAddr and lastwebalt hold SystemClock.uptimeMillis stamps, while lastGPS holds a
	 * Location.getTime value, so each is only compared against its own clock.
	 */
	private static long lastAddr = 0;
	private static long lastwebalt = 0;
	private static long lastGPS = 0;
	/**
	 * Elevation from the web query, already in the display unit, or NaN when the last query failed
	 * or returned no elevation tag.
	 */
	public static double webaltitude = 0.0;
	private RotationGetter rget;
	public static long lastTap;
	private static float azimuth = 0;
	/**
	 * Surface rotation constant used to shift the azimuth; the listeners use 0 whenever rget is
	 * null.
	 */
	private static int displayrotation = 0;

	/**
	 * Built with the activity on the main thread, so runnables posted from the worker threads
	 * update the statics there.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mapview);

		mContext = getApplicationContext();

		mGeocoder = null;

		// If the constructor throws, mGeocoder stays null and the location listener skips every
		// address lookup.
		try
		{
			mGeocoder = new Geocoder(mContext);
		}
		catch(Exception e)
		{
		}	    

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Get best location provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		provider = locationManager.getBestProvider(criteria, false);

		map = (MapView) findViewById(R.id.mapview);
		map.setBuiltInZoomControls(false);

		tvMapSpeed = (TextView)findViewById(R.id.tvMapSpeed);
		tvMapAlt = (TextView)findViewById(R.id.tvMapAlt);
		ivMapCompass = (ImageView)findViewById(R.id.ivMapCompass);
		mainMapFrameLayout = (FrameLayout)findViewById(R.id.mainMapFrameLayout);

		follow = true;

		// The bitmaps are decoded in each onCreate and never drawn directly; RotateBitmap wraps or
		// rotates them for each draw.
		locBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.maploc);
		arrowBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.maparrow);
		lookBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.maplook);
		compBmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.mapcompass);
		
		boolean ispaid = false;
		try {
			ispaid = SensorActivity.ispaid;
		}catch(NullPointerException e)
		{
			this.finish();
		}
		
		// In the free version a banner is inserted as the first child of mainMapLayout, and only
		// when WebViewDatabase.getInstance returns non-null.
		if (ispaid == false)
		{
			try {
				WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);

				if (webViewDB != null)
				{
					LinearLayout layout = (LinearLayout) this.findViewById(R.id.mainMapLayout);

					AdView adView = new AdView(this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(getString(R.string.admobId));
					layout.addView(adView, 0);
					adView.setFocusable(false);
					request = new AdRequest.Builder()
					.build();
					adView.loadAd(request);
				}
			}catch(NullPointerException e)
			{	    	
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The menu is cleared and rebuilt, and onPrepareOptionsMenu repeats this each time the
		// menu opens, so the labels follow the current SensorActivity.lang. If lang is missing,
		// the NullPointerException ends the activity.
		menu.clear();

		try
		{
			MenuItem item1 = menu.add(SensorActivity.lang[10]);
			item1.setIcon(android.R.drawable.ic_menu_compass);
			item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Nothing happens before the first fix; afterwards the map pans to the last
					// point and following resumes.
					if (mPoint != null)
					{
						mapCtl.animateTo(mPoint);
						follow = true;
					}
					return false;
				}
			});


			MenuItem item2 = menu.add("MODE");
			item2.setIcon(android.R.drawable.ic_menu_mapmode);
			item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					map.setSatellite(!map.isSatellite());
					return false;
				}
			});

			MenuItem item3 = menu.add(SensorActivity.lang[25]);
			item3.setIcon(android.R.drawable.ic_menu_preferences);
			// No click listener is set, so choosing this item starts the Preferences activity
			// through its intent.
			item3.setIntent(new Intent(this, Preferences.class));
		}catch(NullPointerException e)
		{
			this.finish();
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Same three items and behavior as onCreateOptionsMenu, rebuilt on every opening.
		menu.clear();
		
		try
		{
			MenuItem item1 = menu.add(SensorActivity.lang[10]);
			item1.setIcon(android.R.drawable.ic_menu_compass);
			item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if (mPoint != null)
					{
						mapCtl.animateTo(mPoint);
						follow = true;
					}
					return false;
				}
			});

			MenuItem item2 = menu.add("MODE");
			item2.setIcon(android.R.drawable.ic_menu_mapmode);
			item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					map.setSatellite(!map.isSatellite());
					return false;
				}
			});
			MenuItem item3 = menu.add(SensorActivity.lang[25]);
			item3.setIcon(android.R.drawable.ic_menu_preferences);
			item3.setIntent(new Intent(this, Preferences.class));
		}catch(NullPointerException e)
		{
			this.finish();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Per-session display state is cleared. lastGPS at 0 makes the first network fix pass the
		// 15 s filter in onLocationChanged, since its time minus 0 is large.
		mAddr = "";
		mAcc = "";
		isGettingLocation = false;
		usefeet = false;
		lastGPS = 0;

		try {
			// Starts from the elevation SensorActivity last held, so the altitude line has a value
			// before the first web query returns.
			webaltitude = SensorActivity.webaltitude;

			if (Preferences.dunit.equalsIgnoreCase("i")) {
				usefeet = true;
			} 
		}catch(NullPointerException e)
		{
			this.finish();
		}

		if (Preferences.lockorient)
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);	
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// Display.getRotation exists from Froyo on, so rget is created only there; without it the
		// azimuth is never shifted for screen rotation.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
		{
			rget = new RotationGetter();
			
			displayrotation = rget.getRotation();
		}
		else
		{
			rget = null;
		}

		// Zero lets the first accepted fix start an elevation query at once.
		lastwebalt = 0;

		mainMapFrameLayout.setKeepScreenOn(Preferences.screenon);

		// A new listener is built on each resume because onPause drops the previous references.
		locationListener = new MyLocationListener();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Get best location provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		provider = locationManager.getBestProvider(criteria, false);

		// Get available sensors
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
		{
			sensorListenerLegacy = new MySensorListenerLegacy();
		}
		else
		{
			sensorListener = new MySensorListener();
		}
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);		
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

		// Request location updates if location providers are enabled
		try
		{
			// Network updates come at most every 3 s and GPS updates every 0.5 s, both with no
			// minimum distance. Each provider has its own try, so a disabled or failing one does
			// not stop the other.
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
			}
			else
			{
				Log.i("Androsensor","Network location provider is disabled...");
			}
		}catch(Exception e)
		{
			Log.w("Location error","Can't get network location provider:\n" + e.getStackTrace());
		}

		try
		{
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
			}
			else
			{
				Log.i("Androsensor","GPS location provider is disabled...");
			}
		}catch(Exception e)
		{
			Log.w("Location error","Can't get GPS location provider:\n" + e.getStackTrace());
		}

		// Get current location
		Location location = null; 

		try
		{
			// The best provider's last known fix centers the map at zoom 15 before live fixes
			// arrive; if the call fails, the map stays where it is.
			location = locationManager.getLastKnownLocation(provider);
		} catch (Exception e) {
			Log.w("Location error","Can't get " + provider + " location provider:\n" + e.getStackTrace());
		}

		mPoint = null;
		alreadyScrolled = false;

		mapCtl = map.getController();
		if (location != null) {
			mapCtl.setZoom(15);
			mapCtl.animateTo(Location2Point(location));
		}


		// A listener is registered only when its sensors appear in the device's sensor list.
		// Otherwise the compass image is removed, because nothing would ever rotate it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && 
				mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mOrientation)) {
			// Register sensor listeners
			mSensorManager.registerListener(sensorListenerLegacy,
					mOrientation, SensorManager.SENSOR_DELAY_UI);
		}
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD && 
				mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mMagnetic)
				&& (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGravity) ||
						mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mAccelerometer)	)) {
			// Register sensor listeners


			mSensorManager.registerListener(sensorListener,
					mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(sensorListener,
					mGravity, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(sensorListener,
					mMagnetic, SensorManager.SENSOR_DELAY_UI);
		}
		else
		{
			mainMapFrameLayout
			.removeView(ivMapCompass);
		}

		if (usefeet) {
			unit = " ft";
		} else {
			unit = " m";
		}
		
		// Speed units are 1 km/h, 2 mph, 3 m/s and 4 knots, matching the conversions in
		// onLocationChanged; any other value keeps the previous spunit.
		if(Preferences.speedunit == 1)
		{
			// Kph
			spunit = " " + SensorActivity.lang[108];
		}
		else if (Preferences.speedunit == 2)
		{
			// Mph
			spunit = " " + SensorActivity.lang[109];
		}
		else if (Preferences.speedunit == 3)
		{
			// M/s
			spunit = " " + SensorActivity.lang[110];
		}
		else if (Preferences.speedunit == 4)
		{
			// Knots
			spunit = " " + SensorActivity.lang[120];
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		rget = null;
		
		try{
			// Each release sits in its own try, so a failure in one step does not skip the rest.
			// This covers unregistering the listener that this Android version never created.
			locationManager.removeUpdates(locationListener);
		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}catch(RuntimeException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		try{
			mSensorManager.unregisterListener(sensorListener);
		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}catch(RuntimeException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		try{
			mSensorManager.unregisterListener(sensorListenerLegacy);
		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}catch(RuntimeException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		try{
			// Dropping these references makes the next onResume fetch the manager and build fresh
			// listeners.
			locationManager = null;
			locationListener = null;
		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}catch(RuntimeException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		try{
			mSensorManager = null;
			sensorListener = null;
			sensorListenerLegacy = null;
		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}catch(RuntimeException e)
		{
			e.printStackTrace();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These fields are static and outlive the activity, so they are reset here to keep a later
		// instance from starting with a stale point.
		mPoint = null;
		alreadyScrolled = false;

		isGettingLocation = false;
	}

	/**
	 * MapActivity requires this; the map never shows a route.
	 */
	protected boolean isRouteDisplayed() { return false; }

	/**
	 * Returns the bitmap as a drawable rotated around its center and cropped back to its own size,
	 * so the marker keeps its anchor. Angles within 1 degree of zero skip the rotation and wrap
	 * the original bitmap.
	 */
	private Drawable RotateBitmap(Bitmap bmp, float degrees) {
		Drawable rotatedDrawable;

		if (Math.abs(degrees) > 1)
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();

			Matrix mtx = new Matrix();
			mtx.preTranslate(0, 0);
			mtx.postRotate(degrees, w / 2, h / 2);

			// Rotating with a matrix enlarges the bitmap to the rotated bounding box. A 100×100
			// image at 45 degrees becomes about 141×141, so the crop below starts about 20 pixels
			// in on each side.
			Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);

			// Crop the rotated bitmap back to the original size, centered
			rotatedBMP = Bitmap.createBitmap(rotatedBMP, (rotatedBMP.getWidth() - w)/2, (rotatedBMP.getHeight() - h)/2, w, h);
			rotatedDrawable = new BitmapDrawable(getResources(), rotatedBMP).getCurrent();
		}
		else
		{
			rotatedDrawable = new BitmapDrawable(getResources(), bmp).getCurrent();
		}

		return rotatedDrawable;
	}

	/**
	 * Converts to the integer microdegrees GeoPoint expects, so latitude 51.5 becomes 51500000. A
	 * null location gives a null point.
	 */
	private GeoPoint Location2Point(Location location) {
		GeoPoint mpoint = null;

		if (location != null)
			mpoint = new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
					(int) Math.round(location.getLongitude() * 1E6));

		return mpoint;
	}

	/**
	 * Runs the elevation query on a new thread and posts the outcome to mHandler, which sets
	 * webaltitude and lastwebalt on the main thread. The altitude line uses that value only when a
	 * fix carries no altitude of its own.
	 */
	public void getElevationFromGoogleMaps(double latitud, double longitud) {
		final double latitude = latitud;
		final double longitude = longitud;

		Thread thr = new Thread() {
			@Override
			public void run() {
				try {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Create a URL to the web service
					URL updateURL = new URL(
							"http://maps.googleapis.com/maps/api/elevation/xml?locations="
									+ String.valueOf(latitude) + ","
									+ String.valueOf(longitude) + "&sensor=true");

					// Get a connection to the service using the URL
					URLConnection conn = updateURL.openConnection();

					// Get an inputstream to the message body
					InputStream is = conn.getInputStream();

					// Read the message body
					StringBuffer respStr = new StringBuffer();
					// Each byte is appended as one char, and only the text between the first
					// elevation tags is used afterwards.
					int r;
					while ((r = is.read()) != -1)
						respStr.append((char) r);
					is.close();

					// Parse the message
					String tagOpen = "<elevation>";
					String tagClose = "</elevation>";
					double result = java.lang.Double.NaN;
					// A missing tag leaves NaN. For feet the value is multiplied by 3.2808399, so
					// 100 m becomes about 328.08 ft.
					if (respStr.indexOf(tagOpen) != -1) {

						int start = respStr.indexOf(tagOpen) + tagOpen.length();
						int end = respStr.indexOf(tagClose);

						String value = respStr.substring(start, end);

						if (usefeet) {
							result = (java.lang.Double.parseDouble(value)) * 3.28083990d;
						} else {
							result = (java.lang.Double.parseDouble(value));
						}
					}

					final double googlealt = result;

					// Success and failure both post a runnable that stamps lastwebalt, so the next
					// query waits 15 s from the moment a result arrives.
					mHandler.sendMessage(Message.obtain(mHandler, new Runnable() {
						public void run() {
							webaltitude = googlealt;
							lastwebalt = SystemClock.uptimeMillis();
						}
					}));
				} catch (Exception e) {
					// Any failure, network or parsing, records NaN, so the altitude line falls
					// back to the lang[9] text.
					mHandler.sendMessage(Message.obtain(mHandler, new Runnable() {
						public void run() {
							webaltitude = java.lang.Double.NaN;
							lastwebalt = SystemClock.uptimeMillis();
						}
					}));
				}
			}
		};
		thr.start();
	}

	/**
	 * Added again on every accepted fix as the second overlay; it only watches touches.
	 */
	class MapOverlay extends com.google.android.maps.Overlay {
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			// Any press or drag stops following. Returning false leaves the gesture to the map so
			// it still pans.
			if (event.getAction() == MotionEvent.ACTION_MOVE
					|| event.getAction() == MotionEvent.ACTION_DOWN) {
				follow = false;
			}

			return false;
		}

	}

	/**
	 * Handles each network or GPS fix. It filters and throttles fixes, refreshes the address,
	 * elevation, altitude and speed text, and rebuilds all map overlays around the new point.
	 */
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {

			isGettingLocation = true;

			if (!alreadyScrolled) {
				mapCtl.setZoom(15);
				mapCtl.animateTo(Location2Point(location));
				alreadyScrolled = true;
			}

			// Non-network fixes always pass, while a network fix passes only when its time is at
			// least 15 s after the last GPS fix drawn. For example, with a GPS fix at 100000 ms, a
			// network fix at 110000 is dropped and one at 116000 is drawn.
			if (!location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) || location.getTime() - lastGPS >= 15000) {

				final Location flocation = location;

				// The address lookup runs at most every 10 s. lastAddr is also set when a lookup
				// starts, so a slow or failed lookup does not start another one on the next fix.
				if (SystemClock.uptimeMillis() - lastAddr > 10000) {
					Thread GeoThr = new Thread() {
						@Override
						public void run() {
							try {
								if (mGeocoder != null)
								{
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									List<Address> Addr = mGeocoder.getFromLocation(
											flocation.getLatitude(),
											flocation.getLongitude(), 1);

									if (!Addr.isEmpty()) {
										String address = "";

										if (Addr.get(0).getAddressLine(0) != null)
											address += Addr.get(0).getAddressLine(0);

										if (Addr.get(0).getPostalCode() != null)
											address += " / " + Addr.get(0).getPostalCode();

										final String faddress = address;

										mHandler.sendMessage(Message.obtain(mHandler, new Runnable() {
											public void run() {
												// Stamped again when the address arrives, so the
												// next lookup waits 10 s from then.
												lastAddr = SystemClock.uptimeMillis();
												mAddr = faddress;
											}
										}));
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}catch(NullPointerException e)
							{
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					};
					GeoThr.start();
					lastAddr = SystemClock.uptimeMillis();
				}

				// An elevation query starts only once 15 s have passed since the last result was
				// posted.
				if (SystemClock.uptimeMillis() - lastwebalt > 15000) {
					getElevationFromGoogleMaps(location.getLatitude(), location.getLongitude());
				}

				// For feet, values are divided by 0.3048 m per foot: an accuracy of 12.5 m becomes
				// 41.01 ft and is shown as 41.0 after rounding to one decimal.
				double altitud = location.getAltitude();
				double precision = location.getAccuracy();

				if (usefeet) {
					precision = precision / (0.3048d);
					altitud = altitud / (0.3048d);
				}
				try
				{
					mAcc = "( " + SensorActivity.lang[14] + ": " + Math.round(precision * 10) / 10.0f + unit + " )";

					// The fix's own altitude is preferred; otherwise the web elevation is shown
					// with its own label. A NullPointerException here returns early with the flag
					// cleared and skips the speed and overlay updates.
					if (location.hasAltitude()) {
						tvMapAlt.setText(SensorActivity.lang[13] + ": " + Math.round(altitud * 10) / 10.0f + unit);
					} else {
						try
						{
							if (Double.isNaN(webaltitude)) {
								tvMapAlt.setText(SensorActivity.lang[13] + ": " + SensorActivity.lang[9]);
							} else {
								tvMapAlt.setText(SensorActivity.lang[13] + " (google): " + Math.round(webaltitude * 10) / 10.0f + unit);
							}
						}catch(NullPointerException e)
						{
							isGettingLocation = false;
							return;
						}catch(Exception e)
						{
							tvMapAlt.setText(SensorActivity.lang[13] + ": " + SensorActivity.lang[9]);
						}
					}
				}catch(NullPointerException e)
				{
					isGettingLocation = false;
					return;
				}

				// Speed arrives in m/s and is shown as a whole number: 10 m/s is shown as 36 km/h,
				// 22 mph or 19 knots, and unit 3 keeps the m/s value.
				if (location.hasSpeed()) {
					float splocation = location.getSpeed();
					if(Preferences.speedunit == 1)
					{
						// Kph
						splocation = splocation * 3.6f;
					}
					else if (Preferences.speedunit == 2)
					{
						// Mph
						splocation = splocation * 2.2374145507812f;
					}
					else if (Preferences.speedunit == 4)
					{
						// Knots
						splocation = splocation * 1.9438443756104f;
					}

					tvMapSpeed.setText(Integer.toString(Math.round(splocation * 10 / 10)) + spunit);
				} else {
					try
					{
						tvMapSpeed.setText(SensorActivity.lang[111] + ": " + SensorActivity.lang[9]);
					}catch(NullPointerException e)
					{
						isGettingLocation = false;
						return;
					}
				}

				try
				{
					// All overlays are removed and re-added in a fixed order: accuracy circle
					// (index 0), touch watcher (1), position marker (2) and heading cone (3). The
					// sensor listeners rely on index 3 being the heading cone.
					List<Overlay> mapOverlays = map.getOverlays();

					if (mapOverlays.size() > 0) {
						Iterator<Overlay> iterator = mapOverlays.iterator();
						while (iterator.hasNext()) {
							iterator.next();
							iterator.remove();

						}
					}

					Drawable locDrawable;

					// The arrow is turned to the bearing only when the fix has both speed and
					// bearing; otherwise the unrotated location bitmap is used.
					if (location.hasSpeed() && location.hasBearing()) {
						locDrawable = RotateBitmap(arrowBmp, location.getBearing());
					} else {
						locDrawable = RotateBitmap(locBmp, 0);
					}

					circleOverlay circleAcc = new circleOverlay(mContext, location.getLatitude(), location.getLongitude(), location.getAccuracy());
					mapOverlays.add(circleAcc);

					MapOverlay mOverlay = new MapOverlay();
					mapOverlays.add(mOverlay);

					GeoPoint point = Location2Point(location);

					Overlayitem itemizedoverlay = new Overlayitem(mContext, locDrawable);
					OverlayItem overlayitem = new OverlayItem(point, mAddr, mAcc);
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);

					// mPoint is set before the heading cone is built, which is drawn at the
					// current orient value.
					mPoint = point;

					Overlayitem lookoverlay = new Overlayitem(mContext, RotateBitmap(lookBmp, orient));
					OverlayItem lookoverlayitem = new OverlayItem(point, mAddr, mAcc);
					lookoverlay.addOverlay(lookoverlayitem);
					mapOverlays.add(lookoverlay);

					map.postInvalidate();

					if (follow) {
						mapCtl.animateTo(mPoint);
					}
					// Only GPS fixes update lastGPS, which drives the network-fix filter above.
					if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
						lastGPS = location.getTime();
					}

					isGettingLocation = false;
				}catch(NullPointerException e)
				{
					isGettingLocation = false;
				}
			}else
			{
				isGettingLocation = false;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * From Gingerbread on, accelerometer or gravity readings fill mGravityV. Each magnetic
	 * reading, at most every 100 ms, combines both vectors into an azimuth and may redraw the
	 * heading cone and the compass. Separate timestamps throttle each sensor.
	 */
	public class MySensorListener implements SensorEventListener {
		private long lastAccel = 0;
		private long lastOrient = 0;
		private long lastMagnet = 0;
		private long lastGrav = 0;
		private float draworient = 0;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			
			long now = SystemClock.uptimeMillis();
			switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:

				if (now - lastMagnet < 100)
				{
					break;
				}

				// Magnetic values are rounded to whole units before use.
				for (int i = 0; i < 3; i++) {
					mGeomagnetic[i] = Math.round(event.values[i]);
				}

				if (mGravityV != null && mGeomagnetic != null) {

					float[] rotationMatrix = new float[9];
					// When getRotationMatrix reports failure, nothing is updated for this reading.
					boolean success = SensorManager.getRotationMatrix(rotationMatrix, null, mGravityV,
							mGeomagnetic);
					if (success) {
						float[] orientation = new float[3];
						SensorManager.getOrientation(rotationMatrix, orientation);
						// Radians become degrees, and negatives wrap into 0 to 360, so -90 becomes
						// 270.
						orientation[0] = (float) ((orientation[0] * 180) / Math.PI);
						if (orientation[0] < 0) {
							orientation[0] = 360 + orientation[0];
						}
						azimuth = orientation[0];

						if (rget != null)
						{
							displayrotation = rget.getRotation();
						}
						else
						{
							displayrotation = 0;
						}

						// Shifts the azimuth for the screen rotation and keeps it within 0 to 360.
						// ROTATION_90 adds 90 (300 becomes 30), ROTATION_180 adds 180 (100 becomes
						// 280) and ROTATION_270 adds 270 (30 becomes 300).
						switch (displayrotation) {
						case Surface.ROTATION_0:
							break;
						case Surface.ROTATION_90:

							if (azimuth >= 270)
							{
								azimuth = azimuth - 270;
							}
							else
							{
								azimuth = azimuth + 90;
							}

							break;
						case Surface.ROTATION_180:
							if (azimuth >= 180)
							{
								azimuth = azimuth - 180;
							}
							else
							{
								azimuth = azimuth + 180;
							}


							break;
						case Surface.ROTATION_270:

							if (azimuth >= 90)
							{
								azimuth = azimuth - 90;
							}
							else
							{
								azimuth = azimuth + 270;
							}

							break;
						}

						// Redraws only with no fix in progress, a point present, at least 180 ms
						// since the last redraw, and a change of more than 4 but less than 356
						// degrees. From a drawn 10 degrees, 12 is skipped and 20 redraws; 359
						// against 1 differs by 358, so it counts as a small change across north.
						if (!isGettingLocation && mPoint != null && Math.abs(azimuth - draworient) > 4 && Math.abs(azimuth - draworient) < 356
								&& (now - lastOrient > 180))  {

							List<Overlay> mapOverlays = map.getOverlays();

							// Removes the heading cone at index 3 and appends the new one; with
							// fewer than four overlays nothing is removed.
							if (mapOverlays.size() > 3) {
								mapOverlays.remove(3);
							}

							Overlayitem lookoverlay = new Overlayitem(mContext, RotateBitmap(lookBmp, azimuth));
							OverlayItem lookoverlayitem = new OverlayItem(mPoint, mAddr, mAcc);
							lookoverlay.addOverlay(lookoverlayitem);
							mapOverlays.add(lookoverlay);

							map.postInvalidate();
							draworient = azimuth;

							// The compass image is turned by the negative heading, the opposite
							// way to the cone.
							ivMapCompass.setBackgroundDrawable(RotateBitmap(compBmp, -draworient));

							lastOrient = now;
						}

						// orient is updated on every computed reading, even without a redraw, so
						// the next fix draws the cone at the latest direction.
						orient = azimuth;
					}
				}

				lastMagnet = SystemClock.uptimeMillis();
				break;
				
			case Sensor.TYPE_ACCELEROMETER:
				if (now - lastAccel < 100)
				{
					break;
				}

				// Accelerometer values feed mGravityV only when there is no gravity sensor;
				// otherwise the gravity case below fills it, at most every 300 ms.
				if (mGravity == null) {
					for (int i = 0; i < 3; i++) {
						mGravityV[i] = Math.round((event.values[i] * 10)) / 10.0f;
					}
				}

				lastAccel = SystemClock.uptimeMillis();
				break;
				
			case Sensor.TYPE_GRAVITY:
				if (now - lastGrav < 300)
				{
					break;
				}

				for (int i = 0; i < 3; i++) {
					mGravityV[i] = Math.round((event.values[i] * 10)) / 10.0f;
				}

				lastGrav = SystemClock.uptimeMillis();
				break;
			}

		}
	}

	/**
	 * Before Gingerbread, takes the azimuth directly from the orientation sensor's first value.
	 * The screen-rotation shift, the redraw rules and the orient update are the same as in
	 * MySensorListener, with only the 180 ms redraw limit as throttling.
	 */
	public class MySensorListenerLegacy implements SensorEventListener {
		private long lastOrient = 0;
		private float draworient = 0;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			
			switch (event.sensor.getType()) 
			{
			case Sensor.TYPE_ORIENTATION:

				long now = SystemClock.uptimeMillis();

				azimuth = event.values[0];

				if (rget != null)
				{
					displayrotation = rget.getRotation();
				}
				else
				{
					displayrotation = 0;
				}

				switch (displayrotation) {
				case Surface.ROTATION_0:
					break;
				case Surface.ROTATION_90:

					if (azimuth >= 270)
					{
						azimuth = azimuth - 270;
					}
					else
					{
						azimuth = azimuth + 90;
					}

					break;
				case Surface.ROTATION_180:
					if (azimuth >= 180)
					{
						azimuth = azimuth - 180;
					}
					else
					{
						azimuth = azimuth + 180;
					}


					break;
				case Surface.ROTATION_270:

					if (azimuth >= 90)
					{
						azimuth = azimuth - 90;
					}
					else
					{
						azimuth = azimuth + 270;
					}

					break;
				}

				if (!isGettingLocation && mPoint != null && Math.abs(azimuth - draworient) > 4 && Math.abs(azimuth - draworient) < 356
						&& (now - lastOrient > 180))  {

					List<Overlay> mapOverlays = map.getOverlays();

					if (mapOverlays.size() > 3) {
						mapOverlays.remove(3);
					}

					Overlayitem lookoverlay = new Overlayitem(mContext, RotateBitmap(lookBmp, azimuth));
					OverlayItem lookoverlayitem = new OverlayItem(mPoint, mAddr, mAcc);
					lookoverlay.addOverlay(lookoverlayitem);
					mapOverlays.add(lookoverlay);

					map.postInvalidate();
					draworient = azimuth;

					ivMapCompass.setBackgroundDrawable(RotateBitmap(compBmp, -draworient));

					lastOrient = now;
				}

				orient = azimuth;
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Created only on Froyo and later, so getRotation is never called where Display.getRotation is
	 * missing.
	 */
	class RotationGetter {
		public int getRotation() {
			return getWindowManager().getDefaultDisplay().getRotation();
		}
	}

}
