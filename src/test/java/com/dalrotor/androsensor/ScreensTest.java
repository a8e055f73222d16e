/*
 * Robolectric tests that reach the app's secondary screens from the main SensorActivity and check
 * what each one shows, stores, writes and sends. Most tests follow the same path. They seed
 * preferences through the Phone helper and launch the main screen. They tap an options-menu item
 * or a view, take the intent the shadow activity recorded, and build the target screen with
 * open(). Then they assert on its views, the stored preferences, files under the AndroSensor
 * folder and outgoing intents. setUp gives the app's own package the KEY signature, so that checks
 * against helper packages installed later have something to match or miss.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 to 25: the app's screens reached from the main screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * KEY is the signature setUp gives to the app's own package, so a helper package installed
	 * with KEY matches the app and one installed with OTHER does not.
	 */
	static final Signature KEY = new Signature("0a1b2c3d"), OTHER = new Signature("0f0f0f0f");
	/**
	 * Controller of the latest main-screen launch; tests pause, stop or destroy it to move the
	 * main screen through its lifecycle.
	 */
	ActivityController<SensorActivity> app;
	SensorActivity main;
	/**
	 * The AndroSensor directory under external storage, where settings files, snapshots,
	 * recordings and mail attachments are expected to appear.
	 */
	File folder;

	@Before
	public void setUp() throws Exception {
		// Phone.setUp comes first in every test and Phone.tearDown closes it in tearDown.
		Phone.setUp();
		folder = new File(Environment.getExternalStorageDirectory(), "AndroSensor");
		// Replaces the signatures of the app's package in Robolectric's package manager, so any
		// comparison with the app's own signature sees KEY.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.dalrotor.androsensor").signatures = new Signature[] {KEY};
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}


	/**
	 * Returns a whole translated string array; for example, lang(R.array.english)[10] is the
	 * English text at index 10, so assertions follow the translation rather than a literal.
	 */
	private static String[] lang(int array) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(array);
	}

	private void launch() {
		app = Phone.launch();
		main = app.get();
	}

	/**
	 * Registers a fake installed package whose single signature is the one given, so code that
	 * looks the package up finds it with that signature.
	 */
	private static void install(String pkg, Signature signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.signatures = new Signature[] {signature};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The item with that title in a screen's options menu, or null. */
	private static RoboMenuItem item(Activity activity, String title) {
		// The menu is filled through onPrepareOptionsMenu, so items a screen adds or leaves out at
		// prepare time decide the result; this is how the log-view item can be missing.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as strings, so a CharSequence title matches a plain String title
			// with the same characters.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return (RoboMenuItem) menu.getItem(i);
		}
		return null;
	}

	/** Taps the menu item with that title; returns the activity intent it started, if any. */
	private static Intent menu(Activity activity, String title) {
		RoboMenuItem item = item(activity, title);
		assertNotNull("menu item " + title, item);
		// Some screens handle an item in onOptionsItemSelected and others attach behaviour to the
		// item itself, so both routes are covered.
		if (!activity.onOptionsItemSelected(item)) item.click(); // its listener, else its intent
		Phone.idle();
		// Null when the tap started no activity, as with the map's MODE item.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the screen the intent names, as Android would. */
	private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// Fails at once if the intent targets another class; the intent must name an explicit
		// component, or getComponent() returns null.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, post-create, resume and visible, so the returned screen is
		// fully shown before the test touches it.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		Phone.idle();
		return controller;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}


	/** Taps a preference in the settings list. */
	private static void tap(PreferenceActivity screen, String key) {
		// The preference is found in the list adapter by identity and clicked at its position; a
		// key that is not listed produces no click.
		ListView list = screen.getListView();
		Preference pref = screen.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) list.performItemClick(null, i, list.getAdapter().getItemId(i));
		}
		Phone.idle();
	}

	/** Launches the main screen and opens a screen from its options menu item lang[item]. */
	private <T extends Activity> ActivityController<T> openFromMenu(Class<T> screen, int item) {
		launch();
		Intent intent = menu(main, SensorActivity.lang[item]);
		// The main screen is paused before the next screen opens, as Android does when another
		// activity comes to the front.
		app.pause();
		return open(screen, intent);
	}

	/** Job 15: every preference is listed, summaries follow values, the sensor multi-select and the int interval are stored. */
	@Test
	public void settingsScreen() throws Exception {
		// Language "8" makes the screen German (the assertions use R.array.german), and "0" is the
		// interval value the screen is expected to replace.
		Phone.prefs().edit().putString("languages", "8").putString("update_interval", "0").commit();
		SensorRecorderService.avgeventtime = 50; // sensor events are handled slowly
		// With slow event handling set above, opening the settings is expected to store "3" in
		// place of "0" and announce it in the German toast at index 36.
		Preferences screen = openFromMenu(Preferences.class, 25).get();
		assertEquals("3", Phone.prefs().getString("update_interval", ""));
		assertEquals(lang(R.array.german)[36], ShadowToast.getTextOfLatestToast());
		assertEquals(lang(R.array.update_interval_text_de)[2], screen.findPreference("update_interval").getSummary()); // Fast
		int shown = 0;
		for (int i = 0; i < screen.getListView().getAdapter().getCount(); i++) {
			if (screen.getListView().getAdapter().getItem(i) instanceof Preference) shown++;
		}
		// Categories count because PreferenceCategory extends Preference, so the instanceof check
		// counts them along with the settings.
		assertEquals(32, shown); // res/xml/preferences.xml: 3 categories, 29 settings
		ListPreference speed = (ListPreference) screen.findPreference("spunit");
		speed.setValue("mph");
		assertEquals(speed.getEntry(), speed.getSummary());
		((EditTextPreference) screen.findPreference("recordinterval")).setText("1500");
		assertEquals(1500, Phone.prefs().getInt("recordinterval", 0));
		assertTrue(screen.findPreference("recordinterval").getSummary().toString().endsWith("(1.5 s)"));
		// Each refused value lies outside the accepted range, below or above it, and leaves the
		// earlier 1500 in place.
		for (String refused : new String[] {"0", "49", "3600001"}) {
			((EditTextPreference) screen.findPreference("recordinterval")).setText(refused);
			assertEquals(1500, Phone.prefs().getInt("recordinterval", 0));
		}

		// Tapping opens the multi-choice dialog; each click toggles one entry, so "acc" is dropped
		// and "nmea" is added, as the stored value shows.
		tap(screen, "active_sensors");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		List<CharSequence> values = Arrays.asList(((ListPreference) screen.findPreference("active_sensors")).getEntryValues());
		choices.performItemClick(null, values.indexOf("acc"), 0);
		choices.performItemClick(null, values.indexOf("nmea"), 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// The chosen sensor keys are stored as one string joined by "XXX".
		assertEquals("locXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXtemXXXsouXXXnmeaXXXtim",
				Phone.prefs().getString("active_sensors", ""));
	}

	/** Job 16 and rule: save writes AndroSensorSettings.xml; load reads every written tag back to the same key and type. */
	@Test
	public void settingsSavedAndLoadedBack() throws Exception {
		// Every setting gets a value that differs from its default, in String, int and boolean
		// types, so a round trip that fell back to defaults would fail.
		Phone.prefs().edit().putString("update_interval", "10").putString("gyro_units", "deg").putString("temperature_units", "C")
				.putString("distance_units", "m").putString("pressure_units", "mmHg").putString("light_units", "fc")
				.putString("graphheight", "220").putString("graphvalues", "300").putBoolean("striped", true)
				.putString("csvformat", ",").putString("accelerometercoord", "2").putString("locationunit", "2")
				.putInt("recordinterval", 1500).putBoolean("screenon", true).putBoolean("lockorient", true)
				.putBoolean("showhelp", true).putString("readsoundinit", "80").putString("active_sensors", "accXXXsouXXXtim")
				.putString("languages", "3").putString("fontsize", "17").putString("decimalpoints", "2").putString("spunit", "kn")
				.putBoolean("emailsizelimit", true).putString("baraltitude", "1013").putBoolean("sendemail", true)
				.putString("useremail", "me@home.example").commit();
		ActivityController<Preferences> control = openFromMenu(Preferences.class, 25);
		tap(control.get(), "savefile");
		String xml = Phone.read(new File(folder, "AndroSensorSettings.xml"));
		// Spot checks that the file holds one element per key with the value as its text.
		for (String tag : new String[] {"<spunit>kn</spunit>", "<graphheight>220</graphheight>", "<graphvalues>300</graphvalues>", "<languages>3</languages>"}) {
			assertTrue(tag, xml.contains(tag));
		}
		// Copy of every preference before clearing, which is compared against the loaded values
		// later.
		Map<String, ?> saved = new HashMap<String, Object>(Phone.prefs().getAll());
		// Pausing, clearing and resuming lets the screen see empty preferences before loadfile
		// runs, so every value checked afterwards must come from the file.
		control.pause();
		Phone.prefs().edit().clear().commit();
		control.resume();
		Phone.idle();
		tap(control.get(), "loadfile");
		// Matches flat elements whose closing tag repeats the opening name through the \1
		// backreference; elements with attributes or nested elements are not matched.
		Matcher tags = Pattern.compile("<(\\w+)>[^<]*</\\1>").matcher(xml);
		int count = 0;
		while (tags.find()) {
			if (!saved.containsKey(tags.group(1))) continue; // readsound is a derived value, not a stored setting
			// Compares with equals on the boxed values, so a value loaded back as another type,
			// such as a String in place of an Integer, fails.
			assertEquals(tags.group(1), saved.get(tags.group(1)), Phone.prefs().getAll().get(tags.group(1)));
			count++;
		}
		// Counts only tags that are also stored keys; any other tag is skipped above.
		assertEquals(26, count);
		ListPreference speed = (ListPreference) control.get().findPreference("spunit");
		assertEquals("kn", speed.getValue());
		assertEquals(speed.getEntry(), speed.getSummary());
	}

	/** Job 17: the language chosen in Preferences is used by the settings, the main rows and About. */
	@Test
	public void languageChosenInPreferences() throws Exception {
		ActivityController<Preferences> control = openFromMenu(Preferences.class, 25);
		String[] it = lang(R.array.italian);
		ListPreference languages = (ListPreference) control.get().findPreference("languages");
		// Value "3" selects Italian (the checks use R.array.italian), and the fontsize title is
		// expected to change at once, without reopening the screen.
		languages.setValue("3");
		assertEquals(languages.getEntry(), languages.getSummary());
		assertEquals(it[48], control.get().findPreference("fontsize").getTitle());
		// Preferences is destroyed and the main screen resumed, so the main rows must pick up the
		// new language on resume.
		control.pause().stop().destroy();
		app.resume();
		Phone.idle();
		assertTrue(text(main, R.id.tvLocation).startsWith(it[10] + ":"));
		// About is found by its Italian menu title, which also proves the main menu was
		// relabelled.
		About about = open(About.class, menu(main, it[26])).get();
		assertEquals(it[37] + " v1.0", text(about, R.id.headtext));
		assertEquals(it[38], text(about, R.id.abouttext));
		assertEquals(it[112], text(about, R.id.mailmebutton));
	}

	/** Rule: language code 0 or an unknown code falls back to English. */
	@Test
	public void unknownLanguageFallsBackToEnglish() throws Exception {
		String[] en = lang(R.array.english);
		// Each code relaunches and destroys the main screen, so the language is read again for
		// every case.
		for (String code : new String[] {"0", "42"}) {
			Phone.prefs().edit().putString("languages", code).commit();
			launch();
			assertTrue(text(main, R.id.tvLocation).startsWith(en[10] + ":"));
			About about = open(About.class, menu(main, en[26])).get();
			assertEquals(en[38], text(about, R.id.abouttext));
			app.pause().stop().destroy();
		}
	}

	/** Job 18: device info rows; a tap copies a row, snapshot writes the rows, refresh refills them, font -/+. */
	@Test
	public void deviceInfo() throws Exception {
		DeviceInfo info = openFromMenu(DeviceInfo.class, 55).get();
		String[] en = lang(R.array.english);
		TextView row = (TextView) info.findViewById(R.id.tvHardware1);
		// Each row is its label, ": " and the value, here the device manufacturer from Build.
		assertEquals(en[66] + ": " + Build.MANUFACTURER, row.getText().toString());
		assertEquals(en[76] + ": " + System.getProperty("os.version"), text(info, R.id.tvSoftware1));
		// A tap copies the whole row text, label included, to the primary clip.
		row.performClick();
		ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals(row.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		info.findViewById(R.id.ivSnapshot2).performClick();
		File[] snapshots = folder.listFiles((d, n) -> n.startsWith("Androsensor_DeviceInfo_"));
		assertEquals(1, snapshots.length);
		// Rows are written one per line, and the Wi-Fi heading stands on its own line.
		assertTrue(Phone.read(snapshots[0]).contains(row.getText() + "\n"));
		assertEquals("Wi-Fi", text(info, R.id.tvWifi));
		assertTrue(Phone.read(snapshots[0]).contains("\nWi-Fi\n"));
		((TextView) info.findViewById(R.id.tvSoftware1)).setText("");
		info.findViewById(R.id.ivRefresh).performClick();
		Phone.idle();
		assertEquals(en[76] + ": " + System.getProperty("os.version"), text(info, R.id.tvSoftware1));
		// Text size in pixels is the stored sp value times scaledDensity; at a density of 2, for
		// example, "17" gives 34 px.
		float sp = info.getResources().getDisplayMetrics().scaledDensity;
		info.findViewById(R.id.ivInFont2).performClick();
		assertEquals("17", Phone.prefs().getString("fontsize", ""));
		assertEquals(17 * sp, row.getTextSize(), 0.01);
		// Two decreases after the one increase leave "12" stored.
		info.findViewById(R.id.ivDeFont2).performClick();
		info.findViewById(R.id.ivDeFont2).performClick();
		assertEquals("12", Phone.prefs().getString("fontsize", ""));
		assertEquals(12 * sp, row.getTextSize(), 0.01);
	}

	/**
	 * Builds a finger event with pointers 0 to fingers-1 at x = 50, 110, 170 and so on (60 px
	 * apart) and y = 300.
	 */
	private static MotionEvent touch(int action, int fingers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 50 + 60 * i;
			coords[i].y = 300;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, fingers, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Job 19: the multitouch test counts fingers and hands back the maximum, which DeviceInfo stores and shows. */
	@Test
	public void multitouchMaximumStoredAndShown() throws Exception {
		// The maximum is read and reset by reflection because the field is private.
		Field max = MultitouchTest.class.getDeclaredField("maxfingers");
		max.setAccessible(true);
		max.setInt(null, 0); // static: a maximum from an earlier test would survive
		ActivityController<DeviceInfo> control = openFromMenu(DeviceInfo.class, 55);
		DeviceInfo info = control.get();
		info.findViewById(R.id.MultiTouchTestButton).performClick();
		// DeviceInfo starts the test for a result, and the result is returned to it by hand below.
		ShadowActivity.IntentForResult request = shadowOf(info).getNextStartedActivityForResult();
		MultitouchTest test = open(MultitouchTest.class, request.intent).get();
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		// The pointer index is shifted into the action bits: 1 << ACTION_POINTER_INDEX_SHIFT,
		// which is 1 << 8, combined with ACTION_POINTER_DOWN (5) gives 0x105.
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3));
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3));
		// After three fingers the text shows the current count and the maximum, both 3.
		assertEquals(SensorActivity.lang[143] + " 3 (max:3)", text(test, R.id.tvFingers));
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3));
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
		test.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
		// After every finger lifts, the current count drops to 0 but the maximum stays 3.
		assertEquals(SensorActivity.lang[143] + " 0 (max:3)", text(test, R.id.tvFingers));
		// Back is expected to finish the test screen with its result set.
		test.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(test.isFinishing());
		// Hands the code and data the test screen set to DeviceInfo with the original request
		// intent, which makes it store and show the maximum.
		shadowOf(info).receiveResult(request.intent, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
		assertEquals("3", Phone.prefs().getString("maxmultitouch", ""));
		assertEquals(SensorActivity.lang[140] + ": 3", text(info, R.id.tvDisplay9));
	}

	/**
	 * A single-pointer event at the given point.
	 */
	private static MotionEvent touch(int action, Point at) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, at.x, at.y, 0);
	}

	/** Job 20: tapping the location row opens the map; a fix draws its overlays and texts; a tap on the marker
	 * shows the address; the heading marker turns with the phone; follow and satellite menu. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the heading marker's pixels
	public void mapOfLocation() throws Exception {
		launch();
		// Tapping the location row's third container is what starts the map screen.
		main.findViewById(R.id.tvLocationcont3).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		app.pause();
		ActivityController<Mapview> control = open(Mapview.class, intent);
		Mapview map = control.get();
		// The private Geocoder is fetched so that its shadow can return canned addresses without
		// any network lookup.
		Field geocoder = Mapview.class.getDeclaredField("mGeocoder");
		geocoder.setAccessible(true);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Champ de Mars");
		address.setPostalCode("75007");
		shadowOf((Geocoder) geocoder.get(map)).setFromLocation(Collections.singletonList(address));
		ShadowSystemClock.advanceBy(Duration.ofHours(2)); // the address lookup waits 10 s after any earlier one
		Phone.fix("gps", 48.8584, 2.2945, 31.0, 12f, 5f, 90f);
		Phone.idle();
		MapView view = (MapView) map.findViewById(R.id.mapview);
		List<Overlay> overlays = view.getOverlays();
		// Four overlays in this order: the circle, MapOverlay and two Overlayitem markers; the
		// last one is the heading marker checked at the end.
		assertEquals(4, overlays.size());
		assertTrue(overlays.get(0) instanceof circleOverlay);
		assertTrue(overlays.get(1) instanceof Mapview.MapOverlay);
		assertTrue(overlays.get(2) instanceof Overlayitem);
		assertTrue(overlays.get(3) instanceof Overlayitem);
		String[] en = lang(R.array.english);
		// 31 m / 0.3048 = 101.706 ft; multiplied by 10, rounded and divided by 10 it reads 101.7
		// ft.
		assertEquals(en[13] + ": " + Math.round(31.0 / 0.3048 * 10) / 10.0f + " ft", text(map, R.id.tvMapAlt));
		assertEquals("18 " + en[108], text(map, R.id.tvMapSpeed));
		// The lookup finishes asynchronously, so the test polls up to 50 times at 100 ms each.
		for (int i = 0; i < 50 && Mapview.mAddr.isEmpty(); i++) Phone.run(100);
		assertEquals("Champ de Mars / 75007", Mapview.mAddr);
		// walking on, a fix every 2 s: the address is looked up again after 10 s
		Address next = new Address(Locale.US);
		next.setAddressLine(0, "Pont d'Iena");
		next.setPostalCode("75007");
		shadowOf((Geocoder) geocoder.get(map)).setFromLocation(Collections.singletonList(next));
		// Each pass moves 0.0002 degrees north and spaces fixes 600 + 1400 = 2000 ms apart; six
		// passes span 12 s, which passes the 10 s wait before another lookup.
		for (int i = 1; i <= 6; i++) {
			Phone.run(600); // fixes are taken 0.5 s apart
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
			Phone.fix("gps", 48.8584 + i * 0.0002, 2.2945, 31.0, 12f, 5f, 90f);
			Phone.idle();
		}
		for (int i = 0; i < 50 && Mapview.mAddr.startsWith("Champ"); i++) Phone.run(100);
		assertEquals("Pont d'Iena / 75007", Mapview.mAddr);

		// Toggles satellite mode; no activity is started, so the returned null is ignored.
		menu(map, "MODE");
		assertTrue(view.isSatellite());
		// A touch on the map is expected to stop following, so the next fix leaves the view off
		// centre until the en[10] item centres it again.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		Phone.run(600); // GPS fixes are asked for every 0.5 s
		Phone.fix("gps", 48.86, 2.30, 31.0, 12f, 5f, 90f);
		Phone.idle();
		Point centre = new Point(view.getWidth() / 2, view.getHeight() / 2);
		// GeoPoint takes microdegrees: 48.86 × 1e6 = 48860000 and 2.30 × 1e6 = 2300000.
		GeoPoint here = new GeoPoint(48860000, 2300000);
		assertNotEquals(centre, view.getProjection().toPixels(here, null));
		menu(map, en[10]);
		assertEquals(centre, view.getProjection().toPixels(here, null));

		// The marker sits at the centre after recentring, so a tap there opens the address dialog.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, centre));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, centre));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pont d'Iena / 75007", shadowOf(dialog).getTitle().toString());
		// The message gives 12 m in feet the same way as the altitude: 12 / 0.3048 = 39.37, shown
		// as 39.4.
		assertEquals("( " + en[14] + ": 39.4 ft )", shadowOf(dialog).getMessage().toString());

		// Types 9 and 2 are Android's gravity and magnetic-field sensor types.
		Phone.sensor(9, 0f, 0f, 9.81f); // the phone lies flat and turns to the east
		Phone.sensor(2, -20f, 0f, -40f);
		Field marker = Overlayitem.class.getDeclaredField("marker");
		marker.setAccessible(true);
		// The heading marker's bitmap is read through its private field to inspect its pixels.
		Bitmap look = ((BitmapDrawable) marker.get(view.getOverlays().get(3))).getBitmap();
		assertTrue(Color.alpha(look.getPixel(26, 16)) > 0); // the triangle's tip points right
		assertEquals(0, Color.alpha(look.getPixel(16, 6)));
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s, and returns the text either way, so a failed
	 * assertion shows what was there.
	 */
	private static String waitText(TextView view, String part) throws InterruptedException {
		for (int i = 0; i < 100 && !view.getText().toString().contains(part); i++) Phone.run(100);
		return view.getText().toString();
	}

	/** Job 21 (and job 22 from LogView): the log view, offered with the signed log collector; refresh, save, mail the log. */
	@Test
	public void logView() throws Exception {
		String[] en = lang(R.array.english);
		// With OTHER as the collector's signature, the menu is expected to have no log-view item;
		// after a reinstall with KEY and a relaunch it does.
		install("com.dalrotor.androsensor_logcollector", OTHER);
		launch();
		assertNull(item(main, en[49]));
		app.pause().stop().destroy();
		install("com.dalrotor.androsensor_logcollector", KEY);
		launch();
		// nanoTime makes each marker unique, so log lines from earlier runs cannot satisfy the
		// checks.
		String first = "first-" + System.nanoTime(), second = "second-" + System.nanoTime();
		Log.i("ScreensTest", first);
		Intent intent = menu(main, en[49]);
		app.pause();
		LogView logs = open(LogView.class, intent).get();
		assertFalse(logs.isFinishing());
		TextView text = (TextView) logs.findViewById(R.id.logtextview);
		assertTrue(waitText(text, first).contains(first));
		Log.i("ScreensTest", second);
		// The second line is logged after the view loaded, so it shows up only after refresh
		// (en[64]).
		menu(logs, en[64]);
		assertTrue(waitText(text, second).contains(second));
		menu(logs, en[114]);
		// The saved log goes to the root of external storage, not the AndroSensor folder, with a
		// "log" prefix and an "_androsensor.txt" suffix.
		File[] saved = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("log") && n.endsWith("_androsensor.txt"));
		assertEquals(1, saved.length);
		assertTrue(Phone.read(saved[0]).contains(second));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(en[115]));

		Intent mail = menu(logs, en[113]);
		assertEquals("log", mail.getStringExtra("purpose"));
		Emailer emailer = open(Emailer.class, mail).get();
		TextView preview = (TextView) emailer.findViewById(R.id.emailtext);
		// Sending waits until the preview holds the loaded log text.
		for (int i = 0; i < 100 && preview.length() == 0; i++) Phone.run(100); // the log is loading
		((TextView) emailer.findViewById(R.id.emailaddress)).setText("me@home.example");
		emailer.findViewById(R.id.emailsendbutton).performClick();
		Intent send = chosen(emailer);
		assertArrayEquals(new String[] {"me@home.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is written to the AndroSensor folder and holds the log, including the
		// line added before refresh.
		assertEquals(folder, attached.getParentFile());
		assertTrue(Phone.read(attached).contains(second));
	}

	/** The ACTION_SEND intent a screen handed to the chooser. */
	private static Intent chosen(Activity activity) {
		// The screen hands an ACTION_SEND intent with the message/rfc822 type to a chooser; this
		// returns the wrapped intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		return send;
	}

	/** Job 22: About "mail me" composes the support e-mail through a chooser. */
	@Test
	public void mailMeComposesSupportMail() throws Exception {
		launch();
		About about = open(About.class, menu(main, SensorActivity.lang[26])).get();
		about.findViewById(R.id.mailmebutton).performClick();
		Intent intent = shadowOf(about).getNextStartedActivity();
		// The "purpose" extra decides what Emailer prepares; "contact" yields the support address
		// and subject checked below.
		assertEquals("contact", intent.getStringExtra("purpose"));
		Emailer emailer = open(Emailer.class, intent).get();
		((TextView) emailer.findViewById(R.id.emailtext)).setText("The light row is dark.");
		emailer.findViewById(R.id.emailsendbutton).performClick();
		Intent send = chosen(emailer);
		assertArrayEquals(new String[] {"support@maker.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("AndroSensor Support", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body typed into the preview is passed on unchanged as EXTRA_TEXT.
		assertEquals("The light row is dark.", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	/** Job 23: About shows its texts in the chosen language and opens its links. */
	@Test
	public void aboutTextsAndLinks() throws Exception {
		// Language "8" is German, so every About text is checked against R.array.german.
		Phone.prefs().edit().putString("languages", "8").commit();
		launch();
		String[] de = lang(R.array.german);
		About about = open(About.class, menu(main, de[26])).get();
		assertEquals(de[37] + " v1.0", text(about, R.id.headtext));
		assertEquals(de[38], text(about, R.id.abouttext));
		assertEquals(de[39], text(about, R.id.mailmetext));
		assertEquals(de[40], text(about, R.id.thankyoutext));
		assertEquals(de[41], text(about, R.id.moreappstext));
		assertEquals(de[149], text(about, R.id.handsterbutton));
		about.findViewById(R.id.mypage).performClick();
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.maker.example/androsensor.html", link.getDataString());
		about.findViewById(R.id.moreappsbutton).performClick();
		link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The more-apps link opens a market search for the publisher.
		assertTrue(link.getDataString().startsWith("market://search?q=pub:"));
	}

	/** Job 24: quit stops the recording, unbinds and stops the service, then calls System.exit(0). */
	@Test
	public void quitStopsRecordingAndService() throws Exception {
		launch();
		// Starts recording, and 1200 ms of running lets the recorder service report that it is
		// recording.
		SensorActivity.ivRecord.performClick();
		Phone.run(1200);
		assertTrue(SensorRecorderService.srvisrec);
		SecurityManager before = System.getSecurityManager();
		final List<Object> atExit = new ArrayList<Object>(); // the status, the recording flag, the CSVs written
		// Every permission is granted except exit, which records the status, the isrecording flag
		// and the number of recording CSVs, then throws so the JVM keeps running.
		System.setSecurityManager(new SecurityManager() { // System.exit would end the test JVM
			@Override public void checkPermission(Permission p) { }
			@Override public void checkPermission(Permission p, Object context) { }
			@Override public void checkExit(int status) {
				// The flag defaults to true, so a missing key would not pass as a cleared flag.
				atExit.addAll(Arrays.asList(status, Phone.prefs().getBoolean("isrecording", true),
						folder.listFiles((d, n) -> n.startsWith("Sensor_record_")).length));
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			// The exception thrown by checkExit comes back out of the menu tap.
			assertThrows(SecurityException.class, () -> menu(main, SensorActivity.lang[148]));
		} finally {
			// Restored in finally, so later tests run under the previous manager even if the
			// assertion fails.
			System.setSecurityManager(before);
		}
		// Exit status 0, recording flag cleared before exit, and exactly one recording file
		// written.
		assertEquals(Arrays.asList(0, false, 1), atExit);
		Phone.idle();
		assertTrue(main.isFinishing());
		// After idling, the main screen is finishing and HostContextShadow is expected to report
		// no service.
		assertNull(HostContextShadow.service());
	}

	/**
	 * Looks only at direct children of the layout, so a banner nested deeper is not found.
	 */
	private static boolean hasAd(Activity activity, int layout) {
		ViewGroup group = (ViewGroup) activity.findViewById(layout);
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof AdView) return true;
		}
		return false;
	}

	/** Job 25: the banner is added unless the donate package is installed with the app's signature. */
	@Test
	public void adsUnlessDonated() throws Exception {
		// Three cases: no donate package, one signed with OTHER, and one signed with KEY; only the
		// last should remove the banner.
		for (Signature donate : new Signature[] {null, OTHER, KEY}) {
			if (donate != null) install("com.dalrotor.androsensordonate", donate);
			DeviceInfo info = openFromMenu(DeviceInfo.class, 55).get();
			assertEquals(donate != KEY, hasAd(main, R.id.mainframeLayout));
			assertEquals(donate != KEY, hasAd(info, R.id.devinfoframeLayout));
			// The main screen is destroyed each round, so the next launch checks the installed
			// package again.
			app.stop().destroy();
		}
	}
}
