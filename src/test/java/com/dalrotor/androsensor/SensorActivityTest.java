/*
 * Robolectric tests that drive SensorActivity through its views, menu and toolbar and check what
 * its rows, dialogs, snapshot files and CSV recordings show. Each test sets preferences first,
 * then calls launch, then feeds readings, battery broadcasts, fixes and NMEA sentences through the
 * Phone helper and polls rows with waitRow until the service's values arrive. Numeric expectations
 * are unit conversions of the fed values. For example, 22.5 °C shows as +72.5 °F, and a 28 m
 * altitude shows as 91.86 ft. tearDown closes the activity first and then any service still
 * recording, so files and state do not leak into the next test.
 */
package com.dalrotor.androsensor;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-12 of JOBS.md on SensorActivity and SensorRecorderService, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {
	/**
	 * Sensor keys joined by "XXX", used as the active_sensors preference; tests append "XXXnmea"
	 * or "XXXbat" to turn on the NMEA and battery parts.
	 */
	private static final String SENSORS = "accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXtemXXXlocXXXtim";
	/**
	 * A fixed GGA sentence; tests compare it verbatim to the NMEA row and to the quoted CSV cell.
	 */
	private static final String GGA = "$GPGGA,123519,3725.320,N,12205.046,W,1,07,0.9,28.0,M,-32.0,M,,*47";
	/**
	 * Set by launch or by a test building the activity itself; tearDown only closes it when it is
	 * non-null.
	 */
	private ActivityController<SensorActivity> app;
	private SensorActivity a;
	private SharedPreferences prefs;
	/**
	 * The app folder under external storage where snapshots and CSV recordings are expected to
	 * appear.
	 */
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Phone.setUp runs before the prefs are read, so every test starts from the preferences
		// Phone provides and then adds its own.
		Phone.setUp();
		prefs = Phone.prefs();
		dir = new File(Environment.getExternalStorageDirectory(), "AndroSensor");
	}

	@After
	public void tearDown() {
		// The activity goes through pause, stop and destroy in lifecycle order before the
		// remaining work is idled.
		if (app != null) app.pause().stop().destroy();
		Phone.idle();
		if (HostContextShadow.controller != null) HostContextShadow.controller.destroy(); // a recording left running
		// Runs last, after both the activity and any leftover service are gone.
		Phone.tearDown();
	}

	private void launch() throws Exception {
		// Waiting 300 ms after the launch lets the service connect and deliver its first updates
		// before any row is read.
		app = Phone.launch();
		a = app.get();
		Phone.run(300);
	}

	/** The user leaves for the settings, changes them and comes back. */
	private void resumeWith(String... keyValues) throws Exception {
		// Pausing and idling first means the new values are only read on resume, as they would be
		// after a trip to the settings screen.
		app.pause();
		Phone.idle();
		SharedPreferences.Editor e = prefs.edit();
		// Arguments come in key/value pairs, and every value is stored as a string; an odd count
		// throws on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
		e.commit();
		app.resume();
		Phone.run(300);
	}

	private String row(int id) {
		// Returns the whole text of the row, label included, so callers match substrings rather
		// than the exact text.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Polls until the row shows every part (the service, its threads and the web take time). */
	private String waitRow(int id, String... parts) throws Exception {
		// Up to 100 polls 100 ms apart, about ten seconds, before giving up.
		for (int i = 0; i < 100; i++) {
			String text = row(id);
			boolean all = true;
			for (String p : parts) all &= text.contains(p);
			if (all) return text;
			Phone.run(100);
		}
		// After the last poll each part is asserted on its own, so a failure names the first
		// missing part and prints the row.
		String text = row(id);
		for (String p : parts) assertTrue("row lacks <" + p + ">:\n" + text, text.contains(p));
		return text;
	}

	private void feedSensors() throws Exception {
		// Each value is chosen so the asserted rows can be worked out by hand. For the
		// accelerometer, sqrt(0.12² + 9.78² + 0.35²) = 9.7870.
		Phone.sensor(1, 0.12f, 9.78f, 0.35f);
		Phone.sensor(9, 0.1f, 9.7f, 0.3f);
		Phone.sensor(10, 0.02f, 0.08f, 0.05f);
		Phone.sensor(4, 0.01f, -0.02f, 0.03f);
		Phone.sensor(5, 312f);
		Phone.sensor(2, 21.5f, -8.25f, -40.75f);
		Phone.sensor(6, 1000f);
		Phone.sensor(8, 5f);
		Phone.sensor(13, 22.5f);
		Phone.sensor(12, 45.5f);
		// 200 ms gives the service time to pass the readings on; callers still use waitRow.
		Phone.run(200);
	}

	private void clickMenu(String title) {
		// Menu items are matched by title rather than id, and the item is invoked directly; a
		// missing title fails the test.
		Menu menu = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				((MenuItemImpl) menu.getItem(i)).invoke();
				return;
			}
		}
		fail("no menu item " + title);
	}

	private String dialogMessage() {
		// Only the most recent dialog is checked, so each click is read before the next one opens
		// another dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog shown", dialog);
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	private File onlyFile(String regex) {
		// listFiles returns null when the folder does not exist, which assertNotNull reports.
		// Exactly one match is required, so a second snapshot or recording would fail the test.
		File[] files = dir.listFiles((d, name) -> name.matches(regex));
		assertNotNull(files);
		assertEquals("files matching " + regex, 1, files.length);
		return files[0];
	}

	private void swipe(float dx) {
		View list = a.findViewById(R.id.scrollview);
		long t = SystemClock.uptimeMillis();
		// For a left swipe the touch starts at 10 - dx so that it ends at x = 10 and never goes
		// below zero. For example, dx = -(threshold + 40) runs from threshold + 50 down to 10.
		float x = dx > 0 ? 10 : 10 - dx;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		// The up event is 100 ms after the down event and only 5 px lower, so the gesture is
		// mostly horizontal.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 205, 0));
	}

	/**
	 * Converts a size in sp to pixels with the app's display metrics, because getTextSize reports
	 * pixels.
	 */
	private static float sp(float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void liveSensorRowsShowTheServiceValues() throws Exception {
		launch();
		feedSensors();
		// The Σ value is the vector length of the three axes fed in feedSensors.
		waitRow(R.id.tvAccelerometer, "Accelerometer:", "x:+0.1200 m/s²", "y:+9.7800 m/s²", "z:+0.3500 m/s²", "Σ:+9.7870 m/s²");
		waitRow(R.id.tvGravity, "Gravity:", "x:+0.1000 m/s²", "y:+9.7000 m/s²", "Σ:+9.7052 m/s²");
		waitRow(R.id.tvLinearAcceleration, "Linear acceleration:", "x:+0.0200 m/s²", "z:+0.0500 m/s²", "Σ:+0.0964 m/s²");
		waitRow(R.id.tvGyroskope, "Gyroscope:", "X:+0.0100 rad/s", "Y:-0.0200 rad/s", "Z:+0.0300 rad/s");
		waitRow(R.id.tvLight, "Light:", " 312.0000 lux");
		// The Σ value is sqrt(21.5² + 8.25² + 40.75²) = sqrt(2190.875) = 46.81.
		waitRow(R.id.tvMagnetic, "Magnetic field:", "X:+21.50 μT", "Y:-8.25 μT", "Z:-40.75 μT", "Σ:+46.81 μT");
		// No orientation reading is fed, so these angles must come from the gravity and magnetic
		// field values.
		waitRow(R.id.tvOrientation, "Orientation:", "Azimuth:+313.10°", "Pitch:-88.13°", "Roll:-18.43°");
		waitRow(R.id.tvPressure, "Pressure:", "1000.0 hPa");
		// The fed proximity of 5 cm shows in inches by default: 5 / 2.54 = 1.97, which rounds to
		// 2.0.
		waitRow(R.id.tvProximity, "Proximity:", " 2.0 in");
		// The 22.5 °C reading shows as 22.5 × 9/5 + 32 = 72.5 °F.
		waitRow(R.id.tvTemperature, "Temperature:", "+72.5 °F");
		waitRow(R.id.tvHumidity, "Relative humidity:", " 45.5%");
		// without "nmea" in the active sensors the NMEA row stays collapsed
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tvGpsNmeacont).getVisibility());
	}

	/** Rule: at an update interval above 50 ms, orientation computed from the magnetic field still reaches its row. */
	@Test
	public void orientationRowAtASetUpdateInterval() throws Exception {
		// The interval is stored before launch so the service starts with it.
		prefs.edit().putString("update_interval", "100").commit();
		launch();
		// Ten rounds 50 ms apart cover several 100 ms update periods.
		for (int i = 0; i < 10; i++) {
			Phone.sensor(9, 0.1f, 9.7f, 0.3f);
			Phone.sensor(2, 21.5f, -8.25f, -40.75f);
			Phone.run(50);
		}
		waitRow(R.id.tvOrientation, "Orientation:", "Azimuth:+313.10°");
		for (int i = 0; i < 20; i++) { // the phone is laid flat and turned
			// With gravity straight along z and the field of (-20, 0, -40), pitch reads 0 and
			// azimuth reads 90°.
			Phone.sensor(9, 0f, 0f, 9.81f);
			Phone.sensor(2, -20f, 0f, -40f);
			Phone.run(50);
		}
		waitRow(R.id.tvOrientation, "Azimuth:+90.00°", "Pitch:+0.00°");
	}

	@Test
	public void absentSensorsAreListedAsUnsupported() throws Exception {
		for (int type : new int[] {Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY}) {
			// The sensors are removed before launch, so the activity never builds their rows.
			shadowOf(Phone.sensorManager()).removeSensor(Phone.sensorManager().getDefaultSensor(type));
		}
		launch();
		// The whole container of a missing sensor is absent from the layout, not just hidden.
		assertNull(a.findViewById(R.id.tvLightcont));
		assertNull(a.findViewById(R.id.tvPressurecont));
		assertNull(a.findViewById(R.id.tvHumiditycont));
		assertNotNull(a.findViewById(R.id.tvAccelerometercont));
		clickMenu("Unsupported sensors");
		// The dialog lists the missing sensors one per line in this order, each followed by a
		// newline.
		assertEquals("Sensors not supported by this device:\nLight\nPressure\nRelative humidity\n", dialogMessage());
	}

	@Test
	public void batteryRowFollowsTheBatteryBroadcast() throws Exception {
		launch();
		// A temperature of 285 is tenths of a degree: 28.5 °C shows as 83.3 °F. A voltage of 4123
		// mV shows as 4.123 Volt, and status 3 and health 3 show as Discharging and Overheat.
		Phone.battery(57, 285, 4123, 3, 3, "Li-poly");
		waitRow(R.id.tvBattery, "Battery:", "Temperature: 83.3 °F", "Level: 57.0%", "Voltage: 4.123 Volt",
				"Status: Discharging", "Health: Overheat", "Technology: Li-poly");
	}

	@Test
	public void clockRowTicksWithTheTime() throws Exception {
		launch();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
		String before = row(R.id.tvClock);
		// The time follows "Time: " plus a newline and a tab, eight characters that substring(8)
		// removes before parsing.
		assertTrue(before, before.startsWith("Time: \n\t"));
		long start = System.currentTimeMillis(); // the row shows the real time
		Phone.run(1000);
		long real = System.currentTimeMillis() - start;
		String after = row(R.id.tvClock);
		long passed = f.parse(after.substring(8)).getTime() - f.parse(before.substring(8)).getTime();
		// The shown clock must advance at least 700 ms in the 1000 ms run, and no more than the
		// wall time that really passed plus 200 ms slack.
		assertTrue(before + " -> " + after, passed >= 700 && passed <= real + 200);
	}

	@Test
	public void soundRowShowsTheMicrophoneLevel() throws Exception {
		launch();
		// 20 log10(rms / 2e-6) minus the 120 dB offset: amplitude 1000 (rms 707) gives 50.97 dB
		assertEquals(50.97, soundDb(), 0.3);
		// Ten times the amplitude adds 20 dB, so the row should reach about 70.97 dB.
		Phone.soundAmplitude = 10000;
		// Polls up to 50 × 100 ms for the level to rise, because the reading is pooled over time.
		for (int i = 0; i < 50 && soundDb() < 70; i++) Phone.run(100);
		assertEquals(70.97, soundDb(), 0.3);
	}

	private double soundDb() throws Exception {
		String text = waitRow(R.id.tvSound, " dB");
		// an update that reaches the row before the first reading shows the empty pool's -9999
		for (int i = 0; i < 50 && text.contains("-9999"); i++) {
			Phone.run(100);
			text = row(R.id.tvSound);
		}
		// The number sits between the tab and " dB".
		return Double.parseDouble(text.substring(text.indexOf('\t') + 1, text.indexOf(" dB")).trim());
	}

	@Test
	public void locationRowAndNmeaRowShowTheFix() throws Exception {
		// Appending the nmea key shows the NMEA row, which is collapsed in the default set.
		prefs.edit().putString("active_sensors", SENSORS + "XXXnmea").commit();
		// The elevation service answers 31.5 m for this position, which the row shows as "Altitude
		// (google)" 103.35 ft.
		Phone.web.elevation(37.5, -122.25, 31.5);
		launch();
		Phone.fix("gps", 37.515625, -122.25, 28.0, 6.0f, 1.5f, 90f);
		Phone.satellites(9, 7);
		Phone.nmea("$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74");
		// The GSV sentence is sent first and then the GGA one, so the NMEA row is expected to hold
		// only the later GGA sentence.
		Phone.nmea(GGA);
		// 37.515625 and -122.25 are printed to six decimals. 28 m shows as 91.86 ft and 6 m as
		// 19.69 ft, 1.5 m/s as 5.40 km/h, and 9 satellites with 7 in use as "9 (7)".
		waitRow(R.id.tvLocation, "Location:", "Latitude:  37.515625", "Longitude: -122.250000", "Altitude:  91.86 ft",
				"orientation (GPS):  90.00°", "Altitude (google):  103.35 ft", "Accuracy:  19.69 ft", "Provider: gps",
				"Speed:  5.40 km/h", "Satellites: 9 (7)");
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvGpsNmeacont).getVisibility());
		assertEquals("GPS NMEA:\n" + GGA + "\n", waitRow(R.id.tvGpsNmea, GGA));
	}

	@Test
	public void barometricAltitudeFromTheSeaLevelPreference() throws Exception {
		// A number here is used as the sea-level pressure in hPa; the string "api" instead takes
		// it from the weather service.
		prefs.edit().putString("baraltitude", "1013").commit();
		launch();
		Phone.sensor(6, 990f);
		// 1013 * 100 / 11.865986 * ln(1013 / 990) m = 643.26 ft
		waitRow(R.id.tvPressure, "990.0 hPa\nAltitude (bar): 643.26  ft");
	}

	@Test
	public void barometricAltitudeFromTheWeatherService() throws Exception {
		prefs.edit().putString("baraltitude", "api").commit();
		Phone.web.weather(1012.5, 1020.0);
		launch();
		Phone.fix("gps", 37.5, -122.25, 28.0, 6.0f, 1.5f, 90f); // the fix asks for the weather
		// The pressure is fed again every 200 ms, up to 50 times, because the altitude only
		// appears once the weather answer has arrived after the fix.
		for (int i = 0; i < 50 && !row(R.id.tvPressure).contains("(bar)"); i++) {
			Phone.sensor(6, 990f);
			Phone.run(200);
		}
		// sea level 1020 hPa from the service: 1020 * 100 / 11.865986 * ln(1020 / 990) m = 841.92 ft
		assertTrue(row(R.id.tvPressure), row(R.id.tvPressure).endsWith("990.0 hPa\nAltitude (bar): 841.92  ft"));
		// the fetched sea level stays when a recording starts and the user comes back to the app
		shadowOf(a).clickMenuItem(R.id.ab_toolbartoggle);
		a.findViewById(R.id.ivRecord).performClick();
		// With no arguments this only pauses and resumes the activity, changing no setting.
		resumeWith();
		Phone.sensor(6, 1000f);
		// 1020 * 100 / 11.865986 * ln(1020 / 1000) m = 558.48 ft
		waitRow(R.id.tvPressure, "1000.0 hPa\nAltitude (bar): 558.48  ft");
	}

	@Test
	public void graphIconSwitchesTheRowToItsGraphAndCloseSwitchesBack() throws Exception {
		launch();
		GraphView graph = (GraphView) a.findViewById(R.id.tvAccelerometerGraph);
		View text = a.findViewById(R.id.flAccelerometer);
		assertEquals(View.INVISIBLE, graph.getVisibility());
		// The graph icon swaps the text frame for the graph and marks the graph active, so it
		// takes readings.
		a.findViewById(R.id.ivAccelerometerGraphicon).performClick();
		assertEquals(View.VISIBLE, graph.getVisibility());
		assertEquals(View.INVISIBLE, text.getVisibility());
		assertTrue(graph.active);
		Phone.sensor(1, 0.5f, 3f, 4f);
		Phone.run(200);
		// The graph keeps the three axes plus their length: sqrt(0.5² + 3² + 4²) = 5.0249.
		assertArrayEquals(new float[] {0.5f, 3f, 4f, 5.0249376f}, graph.fifo.getLast(), 1e-4f);
		a.findViewById(R.id.ivAccelerometerCloseGraph).performClick();
		assertEquals(View.INVISIBLE, graph.getVisibility());
		assertEquals(View.VISIBLE, text.getVisibility());
		assertFalse(graph.active);
		// the row image opens it as well
		a.findViewById(R.id.tvAccelerometerImg).performClick();
		assertEquals(View.VISIBLE, graph.getVisibility());
	}

	/** The graph's lines as drawn in its next frame, each checked to lie inside its plot (the white area). */
	private static void assertLinesInsidePlot(GraphView graph) {
		RectF plot = new RectF();
		List<float[]> lines = new ArrayList<float[]>();
		// The graph draws on a Canvas subclass that records instead of painting. The last white
		// rectangle is taken as the plot area, and every line is collected.
		graph.onDraw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getMyHeight(), Bitmap.Config.ARGB_8888)) {
			@Override public void drawRect(float l, float t, float r, float b, Paint p) {
				if (p.getColor() == Color.WHITE) plot.set(l, t, r, b);
			}
			@Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
				lines.add(new float[] {x0, y0, x1, y1});
			}
		});
		assertFalse(lines.isEmpty());
		for (float[] l : lines) {
			for (int i = 0; i < 4; i += 2) {
				// Both endpoints of every line must fall inside the plot, with 0.01 px tolerance
				// for float rounding.
				assertTrue(Arrays.toString(l) + " outside " + plot, l[i] >= plot.left - 0.01f && l[i] <= plot.right + 0.01f
						&& l[i + 1] >= plot.top - 0.01f && l[i + 1] <= plot.bottom + 0.01f);
			}
		}
	}

	/** Rule: a graph's lines stay inside its plot with a steady reading, a full window and a new peak in a mirrored graph. */
	@Test
	public void graphLinesStayInsideThePlot() throws Exception {
		launch();
		a.findViewById(R.id.ivTemperatureGraphicon).performClick();
		a.findViewById(R.id.ivLinearAccelerationGraphicon).performClick();
		Phone.run(100);
		GraphView steady = (GraphView) a.findViewById(R.id.tvTemperatureGraph);
		// 150 equal values give a flat series with no range, and they also fill the graph's
		// window.
		for (int i = 0; i < 150; i++) steady.putVal(22.5f);
		assertLinesInsidePlot(steady);
		GraphView mirrored = (GraphView) a.findViewById(R.id.tvLinearAccelerationGraph);
		// The fourth argument is the length of the three axes, as the graph's own entries show;
		// for (0.5, -0.2, 0.1) it is 0.548, passed as 0.55.
		mirrored.putVal(0f, 0f, 0f, 0); // at rest
		mirrored.onDraw(new Canvas()); // the grid's zero line takes its place from the frame before
		assertLinesInsidePlot(mirrored);
		mirrored.putVal(0.5f, -0.2f, 0.1f, 0.55);
		mirrored.putVal(3f, 0f, 0f, 3); // a jolt beyond all before
		assertLinesInsidePlot(mirrored);
	}

	@Test
	public void helpIconShowsTheSensorDescription() throws Exception {
		// Help icons appear only when showhelp is on, so it is set before launch.
		prefs.edit().putBoolean("showhelp", true).commit();
		launch();
		View help = a.findViewById(R.id.ivAccelerometerHelp);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		String message = dialogMessage();
		assertTrue(message, message.startsWith("Measures the acceleration of the device along its X, Y and Z axes"));
		// The description is followed by the sensor's name and a "Max: " figure.
		assertTrue(message, message.contains("\n\n\nAccelerometer:\n\n") && message.contains("Max: "));
		a.findViewById(R.id.ivGravityHelp).performClick();
		assertTrue(dialogMessage().contains("\n\n\nGravity:\n\n"));
		a.findViewById(R.id.ivLinearAccelerationHelp).performClick();
		assertTrue(dialogMessage().contains("\n\n\nLinear acceleration:\n\n"));
	}

	@Test
	public void toolbarShowsAndHidesAndItsButtonsChangeTheRows() throws Exception {
		launch();
		View toolbar = a.findViewById(R.id.toolbarSVContainer);
		// The toolbar starts hidden, and the menu toggle shows and hides it.
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		shadowOf(a).clickMenuItem(R.id.ab_toolbartoggle);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivRecord).getVisibility());
		shadowOf(a).clickMenuItem(R.id.ab_toolbartoggle);
		Phone.run(500); // the shrink animation hides the icons when it ends
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ivSnapshot).getVisibility());
		// A swipe right longer than the scroll view's threshold shows the toolbar, and a swipe
		// left of the same length hides it again.
		swipe(androsensorMainScrollView.threshold + 40);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivInFont).getVisibility());

		TextView accel = (TextView) a.findViewById(R.id.tvAccelerometer);
		// The default font size is 15 sp. One step up gives 17, and two steps down from there give
		// 12.
		assertEquals(sp(15), accel.getTextSize(), 0.01);
		a.findViewById(R.id.ivInFont).performClick();
		assertEquals(sp(17), accel.getTextSize(), 0.01);
		assertEquals(sp(17), ((TextView) a.findViewById(R.id.tvBattery)).getTextSize(), 0.01);
		// Font size and decimal places are saved as strings in the preferences.
		assertEquals("17", prefs.getString("fontsize", null));
		a.findViewById(R.id.ivDeFont).performClick();
		a.findViewById(R.id.ivDeFont).performClick();
		assertEquals(sp(12), accel.getTextSize(), 0.01);

		// The default is four decimals, so one step up gives five, as in 0.12000.
		a.findViewById(R.id.ivInDecimal).performClick();
		Phone.idle();
		// A fresh reading is fed after each change because the row only shows the new format on
		// its next update.
		Phone.sensor(1, 0.12f, 9.78f, 0.35f);
		waitRow(R.id.tvAccelerometer, "x:+0.12000 m/s²");
		assertEquals("5", prefs.getString("decimalpoints", null));
		a.findViewById(R.id.ivDeDecimal).performClick();
		a.findViewById(R.id.ivDeDecimal).performClick();
		Phone.run(200);
		Phone.sensor(1, 0.12f, 9.78f, 0.35f);
		waitRow(R.id.tvAccelerometer, "x:+0.120 m/s²");

		swipe(-(androsensorMainScrollView.threshold + 40));
		Phone.run(500);
		assertEquals(View.INVISIBLE, toolbar.getVisibility());
	}

	@Test
	public void snapshotWritesTheShownRowsToTheAppFolder() throws Exception {
		launch();
		feedSensors();
		Phone.battery(76, 281, 4012, 2, 2, "Li-ion");
		waitRow(R.id.tvBattery, "Li-ion");
		shadowOf(a).clickMenuItem(R.id.ab_toolbartoggle);
		a.findViewById(R.id.ivSnapshot).performClick();
		// The file name carries an eight-digit date and a six-digit time; the text is read as
		// UTF-8 because units such as μT and ° appear.
		String text = new String(Files.readAllBytes(onlyFile("Androsensor_Snapshot_\\d{8}_\\d{6}\\.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("Androsensor Sensor Snapshot\n"));
		for (int id : new int[] {R.id.tvLocation, R.id.tvAccelerometer, R.id.tvMagnetic, R.id.tvPressure, R.id.tvHumidity,
				R.id.tvBattery, R.id.tvSound, R.id.tvClock}) {
			// Every shown row appears in the file verbatim, followed by a blank line.
			assertTrue(row(id) + "\nnot in\n" + text, text.contains(row(id) + "\n\n"));
		}
		assertTrue(text, text.contains("x:+0.1200 m/s²") && text.contains("Level: 76.0%"));
		// The NMEA part is not in the default active sensors, so its row is left out of the
		// snapshot.
		assertFalse("NMEA row is off", text.contains("GPS NMEA"));
	}

	/** Also the rule that each CSV value sits under its own header column, with every column on. */
	@Test
	public void recordIconRecordsEveryIntervalIntoCsvAndStopWritesIt() throws Exception {
		// With the battery and NMEA parts added, every column is on. The sea level of 1013 hPa
		// also fills the Altitude-pressure column.
		prefs.edit().putString("active_sensors", SENSORS + "XXXbatXXXnmea").putString("baraltitude", "1013").commit();
		Phone.web.elevation(37.5, -122.25, 31.5);
		launch();
		feedSensors();
		Phone.battery(76, 281, 4012, 2, 2, "Li-ion");
		Phone.fix("gps", 37.515625, -122.25, 28.0, 6.0f, 1.5f, 90f);
		Phone.satellites(9, 7);
		Phone.nmea(GGA);
		waitRow(R.id.tvLocation, "Altitude (google):  103.35 ft");
		shadowOf(a).clickMenuItem(R.id.ab_toolbartoggle);
		a.findViewById(R.id.ivRecord).performClick();
		Phone.run(1800);
		// While the recording runs no CSV exists; the file only appears after the second click
		// stops it.
		assertEquals(0, dir.list((d, name) -> name.endsWith(".csv")).length);
		a.findViewById(R.id.ivRecord).performClick();
		Phone.idle();
		List<String> lines = Files.readAllLines(onlyFile("Sensor_record_\\d{8}_\\d{6}_AndroSensor\\.csv").toPath(), StandardCharsets.UTF_8);
		assertEquals("sep=;", lines.get(0));
		// About 1800 ms at a 500 ms interval gives a few data rows after the sep line and the
		// header; the range allows for timing.
		assertTrue("rows: " + lines, lines.size() >= 4 && lines.size() <= 12);
		String[] head = lines.get(1).split(";");
		// Pairs of a header prefix and the expected value; null means any non-empty value, as for
		// the sound level and the two time columns. Altitude-pressure is 1013 × 100 / 11.865986 ×
		// ln(1013 / 1000) m = 110.27 m = 361.765 ft. The battery's 281 is 28.1 °C, or 82.6 °F.
		String[] expected = {
				"Accelerometer X (", "0.12", "Accelerometer Y (", "9.78", "Accelerometer Z (", "0.35",
				"Gravity X (", "0.1", "Gravity Y (", "9.7", "Gravity Z (", "0.3",
				"Linear acceleration X (", "0.02", "Linear acceleration Y (", "0.08", "Linear acceleration Z (", "0.05",
				"Gyroscope X (rad/s)", "0.01", "Gyroscope Y (rad/s)", "-0.02", "Gyroscope Z (rad/s)", "0.03",
				"Light ( lux)", "312.0", "Magnetic field X (μT)", "21.5", "Magnetic field Y (μT)", "-8.25", "Magnetic field Z (μT)", "-40.75",
				"Orientation Z (azimuth °)", "313.1", "Orientation X (pitch °)", "-88.13", "Orientation Y (roll °)", "-18.43",
				"Proximity ( in)", "2.0", "Pressure (hPa)", "1000.0", "Temperature ( °F)", "72.5", "Relative humidity (%)", "45.5",
				"Sound level (dB)", null, "Location Latitude", "37.515625", "Location Longitude", "-122.25",
				"Location Altitude ( ft)", "91.86", "Location Altitude-google ( ft)", "103.346", "Location Altitude-pressure ( ft)", "361.765",
				"Location Speed ( km/h)", "5.4", "Location Accuracy ( ft)", "19.685", "Location Orientation (°)", "90.0",
				"Satellites", "7 / 9", "GPS NMEA", "\"" + GGA + "\"",
				"Temperature ( °F)", "82.6", "Level (%)", "76.0", "Voltage (Volt)", "4.012",
				"Time since start (ms)", null, "YYYY-MO-DD HH-MI-SS_SSS", null};
		// Two entries per column, so the header must have expected.length / 2 cells.
		assertEquals(String.join(";", head), expected.length / 2, head.length);
		for (int r = 2; r < lines.size(); r++) {
			// A limit of -1 keeps trailing empty cells, so every row must have as many cells as
			// the header.
			String[] cells = lines.get(r).split(";", -1);
			assertEquals(lines.get(r), head.length, cells.length);
			for (int c = 0; c < head.length; c++) {
				assertTrue(head[c], head[c].startsWith(expected[2 * c]));
				String want = expected[2 * c + 1];
				if (want == null) {
					assertFalse(head[c], cells[c].isEmpty());
					continue;
				}
				// Numbers are compared within 0.001. Text that does not parse, such as "7 / 9" or
				// the quoted sentence, is compared exactly.
				try {
					assertEquals(head[c], Double.parseDouble(want), Double.parseDouble(cells[c]), 0.001);
				} catch (NumberFormatException e) {
					assertEquals(head[c], want, cells[c]);
				}
			}
			assertTrue(cells[head.length - 1], cells[head.length - 1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
		}
		// The second-to-last column holds the milliseconds since the recording started;
		// consecutive rows should be about 500 ms apart.
		long t1 = Long.parseLong(lines.get(2).split(";")[head.length - 2]);
		long t2 = Long.parseLong(lines.get(3).split(";")[head.length - 2]);
		assertTrue("record interval 500 ms: " + (t2 - t1), t2 - t1 >= 300 && t2 - t1 <= 650);
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void unitConversionsAndFormats() throws Exception {
		// locationunit "2" selects degrees, minutes and seconds, and distance_units "m" selects
		// meters. The other keys pick Celsius, m/s, mmHg, foot-candles and degrees per second.
		prefs.edit().putString("temperature_units", "C").putString("distance_units", "m").putString("spunit", "ms")
				.putString("pressure_units", "mmHg").putString("locationunit", "2").putString("light_units", "fc")
				.putString("gyro_units", "deg").commit();
		Phone.web.elevation(37.5, -122.25, 31.5);
		launch();
		// 107.64 lux shows as 10.0 fc, since one foot-candle is about 10.764 lux.
		Phone.sensor(5, 107.64f);
		Phone.sensor(4, 0.01f, -0.02f, 0.03f);
		Phone.sensor(6, 1000f);
		Phone.sensor(8, 5f);
		Phone.sensor(13, 22.5f);
		Phone.battery(76, 281, 4012, 2, 2, "Li-ion");
		Phone.fix("gps", 37.515625, -122.25, 28.0, 6.0f, 1.5f, 90f);
		waitRow(R.id.tvTemperature, "+22.5 °C");
		waitRow(R.id.tvBattery, "Temperature: 28.1 °C");
		waitRow(R.id.tvProximity, " 5.0 cm");
		waitRow(R.id.tvLight, " 10.0000 fc");
		// 0.01 rad/s is 0.57 °/s.
		waitRow(R.id.tvGyroskope, "X:+0.57 °/s", "Y:-1.15 °/s");
		// 1000 hPa is 750.06 mmHg.
		waitRow(R.id.tvPressure, "750.06 mmHg");
		// dec2sex: degrees, minutes and seconds; the sign stays on every part
		waitRow(R.id.tvLocation, "Latitude: 37° 30‘  56.2500‘‘ N", "Longitude: -122° -15‘  0.0000‘‘ W",
				"Altitude:  28.00 m", "Altitude (google):  31.50 m", "Accuracy:  6.00 m", "Speed:  1.50 m/s");

		// Each entry holds a pressure unit with its text for 1000 hPa, and a speed unit with its
		// text for 1.5 m/s. For example, 1.5 m/s is 2.92 kn and 3.36 mph.
		String[][] units = {{"atm", "0.98692 atm", "kn", " 2.92 kn"}, {"inHg", "29.5301 inHg", "mph", " 3.36 mph"},
				{"kPa", "100.0 kPa", "kmh", " 5.40 km/h"}, {"Pascal", "100000.0 Pascal", "ms", " 1.50 m/s"},
				{"Torr", "750.06 Torr", "ms", " 1.50 m/s"}, {"mb", "1000.0 mb", "ms", " 1.50 m/s"}};
		for (String[] u : units) {
			// Each pass also switches back to decimal degrees and feet, so the location checks
			// match the default format.
			resumeWith("pressure_units", u[0], "spunit", u[2], "locationunit", "1", "distance_units", "i");
			Phone.sensor(6, 1000f);
			Phone.fix("gps", 37.515625, -122.25, 28.0, 6.0f, 1.5f, 90f);
			waitRow(R.id.tvPressure, "\t" + u[1]);
			waitRow(R.id.tvLocation, "Latitude:  37.515625", "Speed: " + u[3], "Altitude (google):  103.35 ft");
		}
	}

	/** The last known fix, shown until the service sends one, is labelled in the chosen unit. */
	@Test
	public void lastKnownFixTakesTheChosenUnit() throws Exception {
		// A fix given before launch is the one the activity shows until the service sends its own.
		Phone.fix("gps", 37.5, -122.25, 28.0, 6.0f, 1.5f, 90f); // a recent fix the phone knows
		launch();
		// The same 28 m and 6 m show as 91.86 ft and 19.69 ft.
		assertTrue(row(R.id.tvLocation), row(R.id.tvLocation).contains("Altitude:  91.86 ft \n\tAccuracy:  19.69 ft"));
		resumeWith("distance_units", "m");
		assertTrue(row(R.id.tvLocation), row(R.id.tvLocation).contains("Altitude:  28.00 m \n\tAccuracy:  6.00 m"));
	}

	/** In the CSV a missing web altitude is an empty cell; degrees/minutes/seconds take the hemisphere from the sign. */
	@Test
	public void csvCellsOfAFixNearTheEquator() throws Exception {
		// Only the location and time parts are active, which keeps the CSV short; coordinates are
		// in degrees, minutes and seconds.
		prefs.edit().putString("active_sensors", "locXXXtim").putString("locationunit", "2").commit();
		launch();
		Phone.fix("gps", 0.34375, 0.5, 28.0, 6.0f, 1.5f, 90f); // the elevation service knows no altitude here
		// 0.34375° is 20.625′, which is 20′ and 37.5″. East and north come from the positive
		// signs.
		waitRow(R.id.tvLocation, "Latitude: 0° 20‘  37.5000‘‘ N", "Longitude: 0° 30‘  0.0000‘‘ E");
		shadowOf(a).clickMenuItem(R.id.ab_toolbartoggle);
		a.findViewById(R.id.ivRecord).performClick();
		Phone.run(1200);
		a.findViewById(R.id.ivRecord).performClick();
		Phone.idle();
		List<String> lines = Files.readAllLines(onlyFile("Sensor_record_.*\\.csv").toPath(), StandardCharsets.UTF_8);
		List<String> head = Arrays.asList(lines.get(1).split(";"));
		String[] cells = lines.get(2).split(";", -1);
		// The header cell is matched exactly, including its trailing " : ".
		int latitude = head.indexOf("Location Latitude : ");
		assertEquals("Location Altitude-google ( ft)", head.get(latitude + 3));
		assertEquals("0° 20‘  37.5000‘‘ N;0° 30‘  0.0000‘‘ E;",
				cells[latitude] + ";" + cells[latitude + 1] + ";" + cells[latitude + 3]);
		// For a negative value, minutes and seconds carry the minus sign, while zero degrees show
		// as 0 without a sign.
		assertEquals("0° -20‘ -37.5000‘‘ S", SensorRecorderService.dec2sex(4, -0.34375f, true));
	}

	@Test
	public void fontAndDecimalStepsStopAtBothEnds() throws Exception {
		prefs.edit().putString("fontsize", "12").putString("decimalpoints", "1").commit();
		// The activity is created and started but not resumed, so the click below happens before
		// the service is connected.
		app = Robolectric.buildActivity(SensorActivity.class).create().start();
		a = app.get();
		a.findViewById(R.id.ivDeDecimal).performClick(); // before the service is connected
		app.postCreate(null).resume().visible();
		Phone.run(300);
		// Stepping down from one decimal still lowers the saved value to 0, even with no service
		// connected.
		assertEquals("0", prefs.getString("decimalpoints", null));
		TextView accel = (TextView) a.findViewById(R.id.tvAccelerometer);
		a.findViewById(R.id.ivDeFont).performClick();
		// At the lower limit of 12 a further decrease changes neither the size nor the saved
		// value.
		assertEquals(sp(12), accel.getTextSize(), 0.01);
		assertEquals("12", prefs.getString("fontsize", null));
		for (int i = 0; i < 4; i++) a.findViewById(R.id.ivInFont).performClick();
		// Four steps up from 12 stop at 20, the upper limit.
		assertEquals(sp(20), accel.getTextSize(), 0.01);
		assertEquals("20", prefs.getString("fontsize", null));

		a.findViewById(R.id.ivDeDecimal).performClick();
		Phone.idle();
		assertEquals("0", prefs.getString("decimalpoints", null));
		Phone.sensor(1, 0.12f, 9.78f, 0.35f);
		// With no decimals, 0.12 rounds to 0 and 9.78 rounds to 10.
		waitRow(R.id.tvAccelerometer, "x:+0 m/s²", "y:+10 m/s²");
		// Seven steps up from 0 stop at 6, the upper limit for decimal places.
		for (int i = 0; i < 7; i++) a.findViewById(R.id.ivInDecimal).performClick();
		Phone.run(200);
		assertEquals("6", prefs.getString("decimalpoints", null));
		Phone.sensor(1, 0.12f, 9.78f, 0.35f);
		String text = waitRow(R.id.tvAccelerometer, "x:+0.120000 m/s²");
		assertFalse(text, text.contains("x:+0.1200000"));
	}

	@Test
	public void updatesWhileNoActivityIsRegisteredAreReplayedOnRegister() throws Exception {
		launch();
		// Recording starts without the toolbar being opened; the icon's click works while hidden.
		a.findViewById(R.id.ivRecord).performClick(); // a recording keeps the service running in the background
		Phone.idle();
		app.pause();
		Phone.idle();
		// The service is still alive while no activity is registered, so the updates below are
		// held for replay.
		assertNotNull(HostContextShadow.service());
		for (int level = 30; level < 55; level++) Phone.battery(level, 281, 4012, 2, 2, "Li-ion");
		Phone.idle(); // 25 battery updates take one slot of 20, so later ones still find room
		Phone.sensor(1, 0.12f, 9.78f, 0.35f);
		Phone.idle();
		app.resume();
		Phone.idle();
		// The held updates are replayed on resume: the battery row shows the last level, 54, and
		// the accelerometer row the reading sent while paused.
		assertTrue(row(R.id.tvBattery), row(R.id.tvBattery).contains("Level: 54.0%"));
		assertTrue(row(R.id.tvAccelerometer), row(R.id.tvAccelerometer).contains("x:+0.1200 m/s²"));
	}
}
