package com.dalrotor.androsensor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import standin.WebServices;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part: the phone the app runs on. Its sensors, GPS and network providers, battery,
 * microphone, SMS and external storage, fed with the input a run gives; the installed Google Maps
 * (whose add-on is the map stand-in); the web services' stand-in as the HTTP proxy.
 */
@SuppressWarnings("deprecation")
public final class Phone {
	/** Accelerometer, magnetic field, orientation, gyroscope, light, pressure, proximity, gravity,
	 * linear acceleration, relative humidity, ambient temperature. */
	static final int[] SENSORS = {1, 2, 3, 4, 5, 6, 8, 9, 10, 12, 13};
	static WebServices web;
	static File mails;
	static volatile int soundAmplitude = 1000;

	private Phone() {
	}

	/** Sets the phone up before the app starts. */
	public static void setUp() throws IOException {
		HostContextShadow.reset(); // custom shadows' resetters are not run between tests
		HostLocationShadow.reset();
		// the app's static fields start as in a new process
		SensorValuesPool.me = null;
		SensorRecorderService.messagesForLater = new int[20][2];
		SensorRecorderService.srvisrec = false;
		SensorRecorderService.imdying = false;
		SensorRecorderService.avgeventtime = 0;
		SensorActivity.isrecording = false;
		Preferences.language = 0;
		soundAmplitude = 1000;
		Application app = RuntimeEnvironment.getApplication();
		for (int type : SENSORS) {
			shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
		}
		ShadowLocationManager location = shadowOf(locationManager());
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(app.getPackageManager()).installPackage(maps);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					buffer[offset + i] = (short) (soundAmplitude * Math.sin(i * 0.3));
				}
				return size;
			}
		});
		ShadowSystemClock.advanceBy(java.time.Duration.ofHours(1)); // the phone has been on a while
		mails = Files.createTempDirectory("mails").toFile();
		web = new WebServices(mails);
	}

	public static void tearDown() {
		web.stop();
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The user taps the app's icon: the launcher starts SensorActivity. */
	public static ActivityController<SensorActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dalrotor.androsensor", SensorActivity.class.getName());
		ActivityController<SensorActivity> app = Robolectric.buildActivity(SensorActivity.class, launcher).setup();
		idle();
		return app;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Lets the main looper run what is due now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass, in real time too, so the app's own threads (sound, web) keep pace. */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
	}

	public static void sensor(int type, float... values) {
		Sensor sensor = sensorManager().getDefaultSensor(type);
		shadowOf(sensorManager()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
						.setTimestamp(System.nanoTime()).build(), sensor);
	}

	public static void battery(int level, int temperatureTenths, int voltage, int status, int health, String technology) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperatureTenths);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, health);
		intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
		intent.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
	}

	public static void fix(String provider, double latitude, double longitude, double altitude, float accuracy, float speed, float bearing) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(System.nanoTime());
		shadowOf(locationManager()).simulateLocation(location);
	}

	public static void satellites(int visible, int used) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 1; i <= visible; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, i <= used, false, 0f, false, 0f);
		}
		HostLocationShadow.satellites = builder.build();
		for (GpsStatus.Listener listener : HostLocationShadow.gpsListeners.toArray(new GpsStatus.Listener[0])) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	public static void nmea(String sentence) {
		for (GpsStatus.NmeaListener listener : HostLocationShadow.nmeaListeners.toArray(new GpsStatus.NmeaListener[0])) {
			listener.onNmeaReceived(System.currentTimeMillis(), sentence);
		}
	}

	/** An incoming SMS, broadcast with its GSM deliver PDU as Android does. */
	public static void sms(String from, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {deliverPdu(from, text)});
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	private static byte[] deliverPdu(String from, String text) {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(from.length());
		pdu.write(0x81); // unknown type, ISDN numbering
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // GSM 7-bit default alphabet
		for (int b : new int[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}) pdu.write(b); // timestamp
		pdu.write(text.length());
		int bits = 0, count = 0;
		for (char c : text.toCharArray()) { // ASCII letters, digits, space and .,: are the same septets
			bits |= (c & 0x7f) << count;
			count += 7;
			while (count >= 8) {
				pdu.write(bits & 0xff);
				bits >>>= 8;
				count -= 8;
			}
		}
		if (count > 0) pdu.write(bits & 0xff);
		return pdu.toByteArray();
	}

	/**
	 * Plays a data file: one input per line, "sensor TYPE v1 v2 v3", "battery LEVEL TEMP VOLT
	 * STATUS HEALTH TECH", "fix PROVIDER LAT LON ALT ACC SPEED BEARING", "satellites VISIBLE USED",
	 * "nmea SENTENCE", "sound AMPLITUDE", "elevation LAT LON METRES", "weather PRESSURE SEALEVEL",
	 * "wait MILLIS".
	 */
	public static void play(String resource) throws IOException, InterruptedException {
		BufferedReader in = new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream(resource), "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] f = line.trim().split("\\s+");
			switch (f[0]) {
			case "sensor":
				float[] values = new float[f.length - 2];
				for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(f[i + 2]);
				sensor(Integer.parseInt(f[1]), values);
				break;
			case "battery":
				battery(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), f[6]);
				break;
			case "fix":
				fix(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4]), Float.parseFloat(f[5]), Float.parseFloat(f[6]), Float.parseFloat(f[7]));
				break;
			case "satellites":
				satellites(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
				break;
			case "nmea":
				nmea(f[1]);
				break;
			case "sound":
				soundAmplitude = Integer.parseInt(f[1]);
				break;
			case "elevation":
				web.elevation(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
				break;
			case "weather":
				web.weather(Double.parseDouble(f[1]), Double.parseDouble(f[2]));
				break;
			case "wait":
				run(Long.parseLong(f[1]));
				break;
			default:
				break;
			}
		}
		in.close();
	}
}
