/*
 * Settings screen that copies stored preference values into public static fields and relabels
 * every entry in the chosen language. onResume calls updatePreferences to fill the fields, then
 * updateLanguage to build titles, summaries and the list of sensors this device offers, and then
 * registers the screen as a change listener. onSharedPreferenceChanged keeps summaries and enabled
 * states current while the screen is open. onPause refreshes the fields, points
 * SensorActivity.lang at the chosen string array and unregisters the listener. Settings can also
 * be saved to and loaded from a fixed tagged text file under external storage; a load rebuilds the
 * whole screen.
 */
package com.dalrotor.androsensor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The static fields can be read without a reference to this activity. Each holds whatever the last
 * updatePreferences call read, so their values only change when that method runs.
 */
public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Values 1 to 19 pick a language string array in every switch below. 0, the value before
	 * anything is read, and any other value fall back to English.
	 */
	public static int language = 0;
	/**
	 * Stored as a string and parsed as an int, so it only ever holds whole numbers, e.g. "5"
	 * becomes 5.0.
	 */
	public static float update_interval;
	/**
	 * Each holds the raw list value from the stored preferences, e.g. "F" by default for
	 * temperature and "hPa" for pressure.
	 */
	public static String tunit, dunit, bunit, lunit, gyrounit;
	/**
	 * After updatePreferences this is only "," or ";".
	 */
	public static String csvformat;
	/**
	 * recordinterval is in milliseconds; summaries divide it by 1000 to show seconds. The other
	 * three are parsed from list value strings.
	 */
	public static int locationunit, recordinterval, accelerometercoord,
			graphheight, graphvalues;
	/**
	 * Filled from lang[139] each time updateLanguage runs.
	 */
	public static String secondsword = "";
	public static boolean screenon, lockorient, showhelp, emailsizelimit;
	public static boolean striped, unavailable, sendemail;
	/**
	 * These defaults apply only until updatePreferences first reads the stored values.
	 */
	public static String useremail = "", baraltitudepref = "disabled";
	/**
	 * The defaults join three-letter sensor codes with "XXX". The code here only tests this string
	 * with contains.
	 */
	public static String active_sensors;
	/**
	 * readsound is 2 when active_sensors contains "sou" and 1 otherwise. speedunit maps kmh, mph,
	 * ms and kn to 1 to 4.
	 */
	public static int readsound, readsoundinit, fontsize, decimalpoints,
			speedunit;
	/**
	 * Number of sensor kinds found on the device plus one for location, computed in updateLanguage
	 * and used to size the sensor list.
	 */
	public static int ssize;
	/**
	 * updatePreferences always sets this to true.
	 */
	public static boolean debugmode;
	public static boolean recordbutton, snapshotbutton;
	/**
	 * Localized prefix for the record interval summary. It is kept so the change listener can
	 * rebuild the summary with the seconds value appended.
	 */
	String recordintervalSummary = "";
	/**
	 * Text of the toast shown when the update interval is raised. Set from lang[36] by
	 * updateLanguage.
	 */
	String toasttext = "";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be inflated before any findPreference call, or those calls return null.
		addPreferencesFromResource(R.xml.preferences);

		// Returning true marks the click as handled. The same two listeners are attached again
		// after a load, because the load replaces the whole screen.
		Preference savepref = getPreferenceScreen().findPreference("savefile");
		savepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				savePrefsToFile("AndroSensorSettings.xml");
				return true;
			}
		});

		Preference loadpref = getPreferenceScreen().findPreference("loadfile");
		loadpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				loadPrefsFromFile("AndroSensorSettings.xml");
				return true;
			}
		});

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// Stays false unless SensorActivity reports a pressure sensor, so the barometric altitude
		// entry is disabled by default.
		boolean barometer = false;
		// SensorActivity's static state is read here. If that read throws, finish only requests
		// that the screen close, and the rest of onResume still runs.
		try {
			float avgeventtime = SensorActivity.avgeventtime;
			language = SensorActivity.language;
			barometer = SensorActivity.pressure;

			// A pressureunit of 0 disables the pressure units list; any other value enables it.
			if (SensorActivity.pressureunit == 0)
				getPreferenceScreen().findPreference("pressure_units")
						.setEnabled(false);
			else
				getPreferenceScreen().findPreference("pressure_units")
						.setEnabled(true);

		} catch (NullPointerException npe) { // SensorActivity state not
												// available: close this screen
			finish();
		}
		// updatePreferences must run before updateLanguage, because the record interval summary
		// built there reads recordinterval. It also uses the language copied from SensorActivity
		// just above as the default for the stored "languages" key.
		updatePreferences();
		updateLanguage(language);

		// Barometric altitude is offered only when SensorActivity reports pressure. The change
		// listener later bases the same switch on "pre" in active_sensors.
		if (barometer)
			getPreferenceScreen().findPreference("baraltitude")
					.setEnabled(true);
		else
			getPreferenceScreen().findPreference("baraltitude").setEnabled(
					false);

		// The sound start value only matters when sound is among the active sensors, which
		// updatePreferences reports as readsound 2.
		if (readsound == 2)
			getPreferenceScreen().findPreference("readsoundinit").setEnabled(
					true);
		else
			getPreferenceScreen().findPreference("readsoundinit").setEnabled(
					false);

		getPreferenceScreen().findPreference("useremail").setEnabled(sendemail);

		// Registered only after the fields are fresh, and paired with the unregister in onPause,
		// so changes made while this screen is hidden do not reach the listener.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Captures any change the user made before the screen goes away, including a new language
		// index used by the switch below.
		updatePreferences();

		// Same index-to-array mapping as updateLanguage. The main screen's text array is swapped
		// here so it shows the new language once the user returns. For example, language 8 selects
		// R.array.german, and 0 or 25 select English.
		switch (language) {
		case 1:
			SensorActivity.lang = getResources().getStringArray(R.array.english);
			break;
		case 2:
			SensorActivity.lang = getResources().getStringArray(R.array.greek);
			break;
		case 3:
			SensorActivity.lang = getResources()
					.getStringArray(R.array.italian);
			break;
		case 4:
			SensorActivity.lang = getResources().getStringArray(R.array.russian);
			break;
		case 5:
			SensorActivity.lang = getResources()
					.getStringArray(R.array.spanish);
			break;
		case 6:
			SensorActivity.lang = getResources()
					.getStringArray(R.array.french);
			break;
		case 7:
			SensorActivity.lang = getResources().getStringArray(
					R.array.hungarian);
			break;
		case 8:
			SensorActivity.lang = getResources().getStringArray(R.array.german);
			break;
		case 9:
			SensorActivity.lang = getResources().getStringArray(
					R.array.portuguese);
			break;
		case 10:
			SensorActivity.lang = getResources()
					.getStringArray(R.array.romanian);
			break;
		case 11:
			SensorActivity.lang = getResources().getStringArray(R.array.chinese);
			break;
		case 12:
			SensorActivity.lang = getResources().getStringArray(
					R.array.nederlands);
			break;
		case 13:
			SensorActivity.lang = getResources().getStringArray(R.array.swedish);
			break;
		case 14:
			SensorActivity.lang = getResources().getStringArray(R.array.turkish);
			break;
		case 15:
			SensorActivity.lang = getResources().getStringArray(R.array.korean);
			break;
		case 16:
			SensorActivity.lang = getResources().getStringArray(R.array.czech);
			break;
		case 17:
			SensorActivity.lang = getResources().getStringArray(R.array.polish);
			break;
		case 18:
			SensorActivity.lang = getResources().getStringArray(
					R.array.vietnamese);
			break;
		case 19:
			SensorActivity.lang = getResources().getStringArray(
					R.array.ukrainian);
			break;

		default:
			SensorActivity.lang = getResources().getStringArray(R.array.english);
			break;
		}

		// Matches the registration in onResume, so the listener is active only while the screen is
		// visible.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	public void updatePreferences() {
		// Every Integer.parseInt below throws NumberFormatException if a stored string is not a
		// whole number, for example one copied from a loaded file, and that ends this method
		// early.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Example: stored "3" gives update_interval 3.0; with nothing stored the default "5" gives
		// 5.0.
		update_interval = Integer.parseInt(sp.getString("update_interval",
				"5"));
		unavailable = sp.getBoolean("show_unavailable", true);
		tunit = sp.getString("temperature_units", "F");
		dunit = sp.getString("distance_units", "i");
		bunit = sp.getString("pressure_units", "hPa");
		lunit = sp.getString("light_units", "lux");
		gyrounit = sp.getString("gyro_units", "rad");
		striped = sp.getBoolean("striped", false);
		csvformat = sp.getString("csvformat", ";");

		// Example: a stored "\t" or "," with spaces becomes ";", because only an exact comma,
		// ignoring case, survives.
		if (csvformat.equalsIgnoreCase(","))
			csvformat = ",";
		else
			csvformat = ";";

		// Read with getInt, so this key must be stored as an int. loadPrefsFromFile keeps to that.
		recordinterval = sp.getInt("recordinterval", 500);
		screenon = sp.getBoolean("screenon", false);
		lockorient = sp.getBoolean("lockorient", false);
		showhelp = sp.getBoolean("showhelp", false);
		emailsizelimit = sp.getBoolean("emailsizelimit", false);
		graphvalues = Integer.parseInt(sp.getString("graphvalues",
				"100"));
		graphheight = Integer.parseInt(sp.getString("graphheight",
				"160"));
		accelerometercoord = Integer.parseInt(sp.getString(
				"accelerometercoord", "1"));
		locationunit = Integer.parseInt(sp.getString("locationunit", "1"));

		// Stored as a string and only copied into the file on save.
		baraltitudepref = sp.getString("baraltitude", "disabled");
		debugmode = true;
		// Reset to 1 here and raised to 2 below when sound is active, so the value always follows
		// the current active_sensors.
		readsound = 1;
		readsoundinit = Integer.parseInt(sp.getString("readsoundinit",
				"120"));

		// This default applies only when the key has never been stored. Before GINGERBREAD the
		// list has no "gra" or "lin" codes. Before HONEYCOMB_MR1 it has no "tem" code. Later
		// versions list every code.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			active_sensors = sp.getString("active_sensors",
					"accXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXlocXXXtimXXXbat");
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
			active_sensors = sp
					.getString("active_sensors",
							"accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXlocXXXtimXXXbat");
		else
			active_sensors = sp
					.getString("active_sensors",
							"accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXtemXXXlocXXXtimXXXbat");

		// contains matches the code anywhere in the string, so "sou" in any position counts.
		if (active_sensors.contains("sou"))
			readsound = 2;

		// The stored language wins. When none is stored, the current language is used if it is at
		// least 1, else "1". Example: language 4 and no stored key gives "4", so the result stays
		// 4.
		String langs = "1";
		if (language >= 1)
			langs = Integer.toString(language);
		language = Integer
				.parseInt(sp.getString("languages", langs));
		// Defaults are 15 for font size and 4 for decimal points.
		fontsize = Integer.parseInt(sp.getString("fontsize", "15"));
		decimalpoints = Integer.parseInt(sp.getString("decimalpoints",
				"4"));
		String spunit = sp.getString("spunit", "kmh");

		// Only these four values set speedunit. Any other stored value leaves it at its previous
		// value, or at 0 before the first call.
		if (spunit.equalsIgnoreCase("kmh"))
			speedunit = 1;
		else if (spunit.equalsIgnoreCase("mph"))
			speedunit = 2;
		else if (spunit.equalsIgnoreCase("ms"))
			speedunit = 3;
		else if (spunit.equalsIgnoreCase("kn"))
			speedunit = 4;

		useremail = sp.getString("useremail", "");
		sendemail = sp.getBoolean("sendemail", false);

		// Writes the resolved string back, so a default chosen by API level becomes the stored
		// value and later reads see the same list.
		if (active_sensors != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("active_sensors", active_sensors);
			editor.commit();
		}

		// Raise the update interval when sensor events arrive slowly
		boolean showtoast = false;
		// These steps only raise update_interval, never lower it, and each one sees the value the
		// previous step set. Example: avgeventtime 50 with a stored interval of 0 passes the first
		// two steps and ends at 3. The stored string and the screen's list are updated too, so the
		// list shows the new value.
		if (SensorRecorderService.avgeventtime > 20 && update_interval < 1) {
			// commit writes synchronously, so the new "1" is already stored when the list value is
			// refreshed below.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("update_interval", "1");
			editor.commit();
			showtoast = true;
			update_interval = 1;
		}
		if (SensorRecorderService.avgeventtime > 40 && update_interval < 3) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("update_interval", "3");
			editor.commit();
			showtoast = true;
			update_interval = 3;
		}
		if (SensorRecorderService.avgeventtime > 60 && update_interval < 5) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("update_interval", "5");
			editor.commit();
			showtoast = true;
			update_interval = 5;
		}
		if (SensorRecorderService.avgeventtime > 80 && update_interval < 10) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("update_interval", "10");
			editor.commit();
			showtoast = true;
			update_interval = 10;
		}

		// Only one toast is shown, however many steps fired. Its text is toasttext, which
		// updateLanguage fills from lang[36] of the chosen language.
		if (showtoast) {
			((ListPreference) getPreferenceScreen().findPreference("update_interval"))
					.setValue(sp.getString("update_interval", "0"));
			// Running updateLanguage again refreshes the list's summary to the raised value and
			// makes sure toasttext is filled in the current language.
			updateLanguage(language);
			Toast.makeText(getApplicationContext(), toasttext,
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Relabels the screen at once with the newly chosen index; "1" (English) is used if the
		// key is absent.
		if (key.equals("languages")) {
			updateLanguage(Integer.parseInt(sharedPreferences.getString(
					"languages", "1")));
		} else if (key.equals("active_sensors")) {
			// The fallback string is used only when the key is absent. It contains both "sou" and
			// "pre", so a missing key enables both dependent entries.
			if (sharedPreferences
					.getString("active_sensors",
							"accXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXtemXXXsouXXXlocXXXbat")
					.contains("sou")) {
				// readsound is updated here as well as in updatePreferences, so a save made before
				// the next refresh writes the new value.
				readsound = 2;
				getPreferenceScreen().findPreference("readsoundinit")
						.setEnabled(true);
			} else {
				readsound = 1;
				getPreferenceScreen().findPreference("readsoundinit")
						.setEnabled(false);
			}

			// Here barometric altitude follows whether pressure is selected, while onResume bases
			// it on SensorActivity.pressure.
			if (sharedPreferences
					.getString("active_sensors",
							"accXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXtemXXXsouXXXlocXXXbat")
					.contains("pre")) {
				getPreferenceScreen().findPreference("baraltitude").setEnabled(
						true);
			} else {
				getPreferenceScreen().findPreference("baraltitude").setEnabled(
						false);
			}

		} else if (key.equals("sendemail")) {
			// The address field is editable only while sending by email is on.
			getPreferenceScreen().findPreference("useremail").setEnabled(
					sharedPreferences.getBoolean("sendemail", false));
		} else if (key.equals("recordinterval")) {
			// Example: a stored 500 with prefix P gives "P (0.5 s)"; 2000 gives "P (2.0 s)".
			getPreferenceScreen()
					.findPreference("recordinterval")
					.setSummary(
							recordintervalSummary
									+ " ("
									+ String.valueOf(sharedPreferences
											.getInt("recordinterval", 500) / 1000f)
									+ " s)");
		}

		// If any of the following preference list changes, update its summary
		// with the list's current value
		if (key.equalsIgnoreCase("languages")
				|| key.equalsIgnoreCase("fontsize")
				|| key.equalsIgnoreCase("distance_units")
				|| key.equalsIgnoreCase("pressure_units")
				|| key.equalsIgnoreCase("temperature_units")
				|| key.equalsIgnoreCase("spunit")
				|| key.equalsIgnoreCase("gyro_units")
				|| key.equalsIgnoreCase("light_units")
				|| key.equalsIgnoreCase("update_interval")
				|| key.equalsIgnoreCase("csvformat")
				|| key.equalsIgnoreCase("graphheight")
				|| key.equalsIgnoreCase("graphvalues")
				|| key.equalsIgnoreCase("accelerometercoord")
				|| key.equalsIgnoreCase("locationunit")) {

			// Every key in this list must be a ListPreference in the layout, or this cast throws
			// ClassCastException. getEntry returns the label that matches the list's current
			// value.
			ListPreference pref = (ListPreference) getPreferenceScreen()
					.findPreference(key);
			pref.setSummary(pref.getEntry());
		}
	}

	@SuppressWarnings("deprecation")
	private void updateLanguage(int language) {

		// The six list references are looked up once. Their summaries are set at the end, after
		// the switch has changed labels where needed.
		ListPreference langPref = (ListPreference) getPreferenceScreen()
				.findPreference("languages");
		ListPreference pressurePref = (ListPreference) getPreferenceScreen()
				.findPreference("pressure_units");
		ListPreference graphValuesPref = (ListPreference) getPreferenceScreen()
				.findPreference("graphvalues");
		ListPreference locationunitPref = (ListPreference) getPreferenceScreen()
				.findPreference("locationunit");
		ListPreference accelcoordPref = (ListPreference) getPreferenceScreen()
				.findPreference("accelerometercoord");
		ListPreference csvPref = (ListPreference) getPreferenceScreen()
				.findPreference("csvformat");
		Preference mywebsitePref = getPreferenceScreen().findPreference(
				"mywebsitepref");
		// Opens a web page through ACTION_VIEW. Setting a listener replaces the old one, so
		// repeated calls to updateLanguage do not stack listeners.
		mywebsitePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("http://www.app-site.example/androsensor.html"));
						startActivity(intent);

						return false;
					}
				});
		Preference donatePref = getPreferenceScreen().findPreference(
				"donatepref");
		// Opens a store page through ACTION_VIEW. When no app handles the intent, the exception is
		// caught and the click does nothing.
		donatePref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("market://details?id=com.dalrotor.androsensordonate"));
						try { startActivity(intent); } catch (ActivityNotFoundException e) {} // no app store

						return false;
					}
				});

		// Each local is assigned in every branch, default included, so the summary calls after the
		// switch can use them.
		String[] lang;
		ListPreference updIntPref;
		ListPreference fontPref;
		ListPreference speedPref;
		ListPreference tempPref;
		ListPreference lightPref;
		ListPreference distPref;
		ListPreference graphHeightPref;
		// Each case picks the language's text array and the translated labels for seven lists.
		// setEntries changes only the labels, not the values, so stored values stay valid when the
		// language changes. The pressure, CSV, graph values, location unit, accelerometer and gyro
		// lists keep the labels from the layout.
		switch (language) {
		// The default branch repeats this English case, so index 0 and out-of-range indexes look
		// the same as 1.
		case 1: // English
			lang = getResources().getStringArray(R.array.english);

			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text);

			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsize);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spuniten);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_units);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_units);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_units);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheighten);
			break;
		case 2: // Greek (Hellenic)
			lang = getResources().getStringArray(R.array.greek);

			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_gr);

			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizegr);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitgr);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsgr);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsgr);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsgr);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightgr);
			break;
		case 3: // Italiano
			lang = getResources().getStringArray(R.array.italian);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_it);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizeit);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitit);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsit);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsit);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsit);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightit);
			break;
		case 4: // Russian
			lang = getResources().getStringArray(R.array.russian);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_ru);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizeru);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitru);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsru);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsru);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsru);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightru);
			break;
		case 5: // Spanish
			lang = getResources().getStringArray(R.array.spanish);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_sp);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizesp);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitsp);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitssp);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitssp);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitssp);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightsp);
			break;
		case 6: // French
			lang = getResources().getStringArray(R.array.french);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_fr);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizefr);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitfr);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsfr);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsfr);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsfr);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightfr);
			break;
		case 7: // Hungarian
			lang = getResources().getStringArray(R.array.hungarian);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_hu);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizehu);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunithu);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitshu);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitshu);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitshu);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheighthu);
			break;
		case 8: // German
			lang = getResources().getStringArray(R.array.german);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_de);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizede);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitde);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsde);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsde);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsde);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightde);
			break;
		case 9: // Portuguese (Portugal)
			lang = getResources().getStringArray(R.array.portuguese);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_po);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizepo);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitpo);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitspo);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitspo);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitspo);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightpo);
			break;
		case 10: // Romanian
			lang = getResources().getStringArray(R.array.romanian);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_ro);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizero);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitro);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsro);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsro);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsro);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightro);
			break;
		case 11: // Chinese
			lang = getResources().getStringArray(R.array.chinese);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text_ch);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizech);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitch);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsch);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsch);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsch);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightch);
			break;
		case 12: // Nederlands
			lang = getResources().getStringArray(R.array.nederlands);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textnl);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizenl);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitnl);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsnl);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsnl);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsnl);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightnl);
			break;
		case 13: // Svenska
			lang = getResources().getStringArray(R.array.swedish);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textsv);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizesv);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitsv);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitssv);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitssv);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitssv);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightsv);
			break;
		case 14: // Turkish
			lang = getResources().getStringArray(R.array.turkish);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_texttu);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizetu);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunittu);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitstu);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitstu);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitstu);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheighttu);
			break;
		case 15: // Korean
			lang = getResources().getStringArray(R.array.korean);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textko);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizeko);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitko);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsko);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsko);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsko);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightko);
			break;
		case 16: // Czech
			lang = getResources().getStringArray(R.array.czech);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textcz);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizecz);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitcz);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitscz);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitscz);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitscz);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightcz);
			break;
		case 17: // Polish
			lang = getResources().getStringArray(R.array.polish);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textpl);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizepl);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitpl);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitspl);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitspl);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitspl);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightpl);
			break;
		case 18: // Vietnamese
			lang = getResources().getStringArray(R.array.vietnamese);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textvn);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizevn);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunitvn);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsvn);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsvn);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsvn);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightvn);
			break;
		case 19: // Ukrainian
			lang = getResources().getStringArray(R.array.ukrainian);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_textuk);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsizeuk);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spunituk);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_unitsuk);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_unitsuk);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_unitsuk);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheightuk);
			break;
		// Covers 0 and any index above 19.
		default:
			lang = getResources().getStringArray(R.array.english);
			updIntPref = (ListPreference) getPreferenceScreen().findPreference(
					"update_interval");
			updIntPref.setEntries(R.array.update_interval_text);
			fontPref = (ListPreference) getPreferenceScreen().findPreference(
					"fontsize");
			fontPref.setEntries(R.array.fontsize);
			speedPref = (ListPreference) getPreferenceScreen().findPreference(
					"spunit");
			speedPref.setEntries(R.array.spuniten);
			tempPref = (ListPreference) getPreferenceScreen().findPreference(
					"temperature_units");
			tempPref.setEntries(R.array.temperature_units);
			lightPref = (ListPreference) getPreferenceScreen().findPreference(
					"light_units");
			lightPref.setEntries(R.array.light_units);
			distPref = (ListPreference) getPreferenceScreen().findPreference(
					"distance_units");
			distPref.setEntries(R.array.distance_units);
			graphHeightPref = (ListPreference) getPreferenceScreen()
					.findPreference("graphheight");
			graphHeightPref.setEntries(R.array.graphheighten);
			break;
		}

		// Every language array must have at least 161 entries, because indexes up to lang[160] are
		// read below.
		toasttext = lang[36];

		// getDefaultSensor returns null for a type the device lacks, and the device's sensor list
		// never contains null, so each contains test below is true only for hardware that is
		// present.
		SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mGyroskope = mSensorManager
				.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		Sensor mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		Sensor mMagnetic = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor mOrientation = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		Sensor mPressure = mSensorManager
				.getDefaultSensor(Sensor.TYPE_PRESSURE);
		Sensor mProximity = mSensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// The two temperature types are checked together and count as one temperature entry.
		Sensor mTemperature2 = mSensorManager
				.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		Sensor mTemperature = mSensorManager
				.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		Sensor mHumidity = mSensorManager
				.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		Sensor mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		Sensor mLinearAcceleration = mSensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		// The counting below must mirror the conditions that add entries further down, or the
		// arrays end with null slots or overflow with ArrayIndexOutOfBoundsException.
		ssize = 0;

		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
				mAccelerometer))
			ssize++;
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGyroskope))
			ssize++;
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mLight))
			ssize++;
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mMagnetic))
			ssize++;

		// Orientation counts when the device has it, or on GINGERBREAD and later when both
		// accelerometer and magnetic field are present, since then it can be derived from those
		// two.
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mOrientation))
			ssize++;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
					mAccelerometer)
					&& mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
							mMagnetic))
				ssize++;
		}

		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mPressure))
			ssize++;
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mProximity))
			ssize++;
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mHumidity))
			ssize++;

		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mTemperature)
				|| mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
						mTemperature2))
			ssize++;

		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGravity))
			ssize++;

		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
				mLinearAcceleration))
			ssize++;

		// This extra one is the location entry, which is always listed.
		ssize++;

		// The five extra slots hold battery, sound, the two NMEA entries and the timer; location
		// is already in ssize. Example: accelerometer, light and magnetic field on a GINGERBREAD
		// or later device give ssize 3 + 1 (orientation) + 1 = 5, and the arrays of 10 hold
		// exactly loc, acc, lig, mag, ori, bat, sou, nmea, allnm, tim.
		CharSequence[] sensors = new CharSequence[ssize + 5];
		CharSequence[] sensval = new CharSequence[ssize + 5];
		int sensorcount = 0;

		// sensors holds the labels shown to the user. sensval holds the codes stored in
		// active_sensors, at the same index.
		sensors[sensorcount] = lang[10]; // location
		sensval[sensorcount++] = "loc";
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
				mAccelerometer)) {
			sensors[sensorcount] = lang[0]; // acceleration
			sensval[sensorcount++] = "acc";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGravity)) {
			sensors[sensorcount] = lang[154]; // gravity
			sensval[sensorcount++] = "gra";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
				mLinearAcceleration)) {
			sensors[sensorcount] = lang[155]; // linear acceleration
			sensval[sensorcount++] = "lin";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGyroskope)) {
			sensors[sensorcount] = lang[1]; // gyroscope
			sensval[sensorcount++] = "gyr";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mLight)) {
			sensors[sensorcount] = lang[2]; // light
			sensval[sensorcount++] = "lig";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mMagnetic)) {
			sensors[sensorcount] = lang[3]; // magnetic field
			sensval[sensorcount++] = "mag";
		}

		// Same orientation rule as the counting above, so orientation takes one slot whenever it
		// was counted.
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mOrientation)) {
			sensors[sensorcount] = lang[4]; // orientation
			sensval[sensorcount++] = "ori";
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
					mAccelerometer)
					&& mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
							mMagnetic)) {
				sensors[sensorcount] = lang[4];
				sensval[sensorcount++] = "ori";
			}
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mPressure)) {
			sensors[sensorcount] = lang[126]; // pressure
			sensval[sensorcount++] = "pre";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mProximity)) {
			sensors[sensorcount] = lang[5]; // proximity
			sensval[sensorcount++] = "pro";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mHumidity)) {
			sensors[sensorcount] = lang[34]; // humidity
			sensval[sensorcount++] = "hum";
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mTemperature)
				|| mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(
						mTemperature2)) {
			sensors[sensorcount] = lang[6]; // temperature
			sensval[sensorcount++] = "tem";
		}

		// These entries do not depend on sensor hardware and are always appended at the end, in
		// this order.
		sensors[sensorcount] = lang[8] + " (CSV)"; // battery
		sensval[sensorcount++] = "bat";
		sensors[sensorcount] = lang[7]; // sound level
		sensval[sensorcount++] = "sou";

		sensors[sensorcount] = "GPS NMEA $GPGGA"; // GPS NMEA $GPGGA sentences
		sensval[sensorcount++] = "nmea";
		sensors[sensorcount] = "GPS NMEA *"; // GPS NMEA all sentences
		sensval[sensorcount++] = "allnm";

		sensors[sensorcount] = lang[158]; // timer
		sensval[sensorcount++] = "tim";

		// The multi-select list is rebuilt on each call, so its labels follow the language and its
		// codes follow the hardware found.
		ListPreferenceMultiSelect sensorsPref = (ListPreferenceMultiSelect) getPreferenceScreen()
				.findPreference("active_sensors");

		sensorsPref.setEntries(sensors);
		sensorsPref.setEntryValues(sensval);
		sensorsPref.setTitle(lang[129]);
		sensorsPref.setDialogTitle(lang[129]);
		sensorsPref.setSummary(lang[130]);
		getPreferenceScreen().findPreference("update_interval").setTitle(
				lang[29]);
		getPreferenceScreen().findPreference("update_interval").setSummary(
				lang[30]);
		getPreferenceScreen().findPreference("temperature_units").setTitle(
				lang[33]);
		getPreferenceScreen().findPreference("light_units").setTitle(lang[32]);
		getPreferenceScreen().findPreference("distance_units").setTitle(lang[31]);
		getPreferenceScreen().findPreference("readsoundinit").setTitle(lang[46]);
		getPreferenceScreen().findPreference("readsoundinit").setSummary(
				lang[47]);
		getPreferenceScreen().findPreference("languages").setTitle(lang[35]);
		getPreferenceScreen().findPreference("fontsize").setTitle(lang[48]);
		getPreferenceScreen().findPreference("striped").setTitle(lang[50]);
		getPreferenceScreen().findPreference("striped").setSummary(lang[51]);
		getPreferenceScreen().findPreference("appearanceCateg").setTitle(
				lang[52]);
		getPreferenceScreen().findPreference("controlsCateg").setTitle(lang[53]);
		getPreferenceScreen().findPreference("saveloadCateg").setTitle(
				lang[157]);
		getPreferenceScreen().findPreference("savefile").setTitle(lang[114]);
		getPreferenceScreen().findPreference("loadfile").setTitle(lang[156]);
		getPreferenceScreen().findPreference("spunit").setTitle(lang[107]);
		getPreferenceScreen().findPreference("lockorient")
				.setTitle(lang[151]);
		getPreferenceScreen().findPreference("lockorient").setSummary(
				lang[152]);
		getPreferenceScreen().findPreference("showhelp").setTitle(lang[153]);
		getPreferenceScreen().findPreference("screenon").setTitle(lang[121]);
		getPreferenceScreen().findPreference("screenon").setSummary(
				lang[122]);
		getPreferenceScreen().findPreference("pressure_units").setTitle(
				lang[127]);
		getPreferenceScreen().findPreference("emailsizelimit").setTitle(
				lang[145]);
		getPreferenceScreen().findPreference("emailsizelimit").setSummary(
				lang[146]);
		getPreferenceScreen().findPreference("csvformat").setTitle(lang[147]);
		getPreferenceScreen().findPreference("recordinterval").setTitle(
				lang[137]);
		getPreferenceScreen().findPreference("graphheight").setTitle(lang[159]);
		getPreferenceScreen().findPreference("graphvalues").setTitle(lang[160]);

		// Kept in a field so onSharedPreferenceChanged can rebuild this summary when the interval
		// changes.
		recordintervalSummary = lang[138];
		// Uses the static recordinterval, so the seconds shown are the value from the last
		// updatePreferences call.
		getPreferenceScreen()
				.findPreference("recordinterval")
				.setSummary(
						recordintervalSummary
								+ " ("
								+ String.valueOf(recordinterval / 1000f)
								+ " s)");
		secondsword = lang[139];

		ListPreference gyroPref = (ListPreference) getPreferenceScreen()
				.findPreference("gyro_units");
		gyroPref.setTitle(lang[1]);

		// Each list's current label becomes its summary. Lists relabeled in the switch show the
		// label in the new language.
		gyroPref.setSummary(gyroPref.getEntry());
		langPref.setSummary(langPref.getEntry());
		pressurePref.setSummary(pressurePref.getEntry());
		updIntPref.setSummary(updIntPref.getEntry());
		fontPref.setSummary(fontPref.getEntry());
		speedPref.setSummary(speedPref.getEntry());
		tempPref.setSummary(tempPref.getEntry());
		lightPref.setSummary(lightPref.getEntry());
		distPref.setSummary(distPref.getEntry());
		csvPref.setSummary(csvPref.getEntry());
		graphValuesPref.setSummary(graphValuesPref.getEntry());
		graphHeightPref.setSummary(graphHeightPref.getEntry());
		locationunitPref.setSummary(locationunitPref.getEntry());
		accelcoordPref.setSummary(accelcoordPref.getEntry());
	}

	private void savePrefsToFile(String filename) {
		// Refreshes the fields so the file records what is stored now, not values from an earlier
		// read.
		updatePreferences();

		// Sets SensorActivity.lang because the result toasts below read lang[115] and lang[116]
		// from it.
		switch (language) {
		case 1: // English
			SensorActivity.lang = getResources().getStringArray(R.array.english);
			break;
		case 2: // Greek (Hellenic)
			SensorActivity.lang = getResources().getStringArray(R.array.greek);
			break;
		case 3: // Italian
			SensorActivity.lang = getResources()
					.getStringArray(R.array.italian);
			break;
		case 4: // Russian
			SensorActivity.lang = getResources().getStringArray(R.array.russian);
			break;
		case 5: // Spanish
			SensorActivity.lang = getResources()
					.getStringArray(R.array.spanish);
			break;
		case 6: // French
			SensorActivity.lang = getResources()
					.getStringArray(R.array.french);
			break;
		case 7: // Hungarian
			SensorActivity.lang = getResources().getStringArray(
					R.array.hungarian);
			break;
		case 8: // German
			SensorActivity.lang = getResources().getStringArray(R.array.german);
			break;
		case 9: // Portuguese (Portugal)
			SensorActivity.lang = getResources().getStringArray(
					R.array.portuguese);
			break;
		case 10: // Romanian
			SensorActivity.lang = getResources()
					.getStringArray(R.array.romanian);
			break;
		case 11: // Chinese
			SensorActivity.lang = getResources().getStringArray(R.array.chinese);
			break;
		case 12: // Nederlands
			SensorActivity.lang = getResources().getStringArray(
					R.array.nederlands);
			break;
		case 13: // Swedish
			SensorActivity.lang = getResources().getStringArray(R.array.swedish);
			break;
		case 14: // Turkish
			SensorActivity.lang = getResources().getStringArray(R.array.turkish);
			break;
		case 15: // Korean
			SensorActivity.lang = getResources().getStringArray(R.array.korean);
			break;
		case 16: // Czech
			SensorActivity.lang = getResources().getStringArray(R.array.czech);
			break;
		case 17: // Polish
			SensorActivity.lang = getResources().getStringArray(R.array.polish);
			break;
		case 18: // Vietnamese
			SensorActivity.lang = getResources().getStringArray(
					R.array.vietnamese);
			break;
		case 19: // Ukrainian
			SensorActivity.lang = getResources().getStringArray(
					R.array.ukrainian);
			break;

		default:
			SensorActivity.lang = getResources().getStringArray(R.array.english);
			break;
		}

		try {
			// The folder under external storage is named after the app and must already exist;
			// otherwise FileNotFoundException, an IOException, goes to the failure toast. An
			// existing file is replaced, not appended to.
			FileOutputStream f = new FileOutputStream(new File(
					Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name), filename));

			StringBuilder xmlout = new StringBuilder();
			xmlout.setLength(0);

			// Turns speedunit back into the stored list value, with "kmh" for 1 and for any value
			// outside 2 to 4.
			String spunit = "kmh";
			if (speedunit == 2)
				spunit = "mph";
			else if (speedunit == 3)
				spunit = "ms";
			else if (speedunit == 4)
				spunit = "kn";

			// The root element is the app name plus "Settings", and each setting is one element
			// named after its preference key so loadPrefsFromFile can find it by tag.
			// update_interval is rounded to an int, e.g. 5.0 is written as 5, so it parses again
			// as a whole number.
			xmlout.append(
					"<" + getString(R.string.app_name) + "Settings>\n").append("\t<update_interval>")
					.append(Math.round(update_interval))
					.append("</update_interval>\n")
					.append("\t<gyro_units>").append(gyrounit)
					.append("</gyro_units>\n")
					.append("\t<temperature_units>").append(tunit)
					.append("</temperature_units>\n")
					.append("\t<distance_units>").append(dunit)
					.append("</distance_units>\n")
					.append("\t<pressure_units>").append(bunit)
					.append("</pressure_units>\n")
					.append("\t<light_units>").append(lunit)
					.append("</light_units>\n").append("\t<graphheight>")
					.append(graphheight).append("</graphheight>\n")
					.append("\t<graphvalues>").append(graphvalues)
					.append("</graphvalues>\n").append("\t<striped>")
					.append(striped).append("</striped>\n")
					.append("\t<csvformat>").append(csvformat)
					.append("</csvformat>\n")
					.append("\t<accelerometercoord>").append(accelerometercoord)
					.append("</accelerometercoord>\n")
					.append("\t<locationunit>").append(locationunit)
					.append("</locationunit>\n")
					.append("\t<recordinterval>").append(recordinterval)
					.append("</recordinterval>\n").append("\t<screenon>")
					.append(screenon).append("</screenon>\n")
					.append("\t<lockorient>").append(lockorient)
					.append("</lockorient>\n").append("\t<showhelp>")
					.append(showhelp).append("</showhelp>\n")
					.append("\t<readsound>").append(readsound)
					.append("</readsound>\n").append("\t<readsoundinit>")
					.append(readsoundinit).append("</readsoundinit>\n")
					.append("\t<active_sensors>").append(active_sensors)
					.append("</active_sensors>\n").append("\t<languages>")
					.append(language).append("</languages>\n")
					.append("\t<fontsize>").append(fontsize)
					.append("</fontsize>\n").append("\t<decimalpoints>")
					.append(decimalpoints).append("</decimalpoints>\n")
					.append("\t<spunit>").append(spunit)
					.append("</spunit>\n").append("\t<emailsizelimit>")
					.append(emailsizelimit).append("</emailsizelimit>\n")
					.append("\t<baraltitude>").append(baraltitudepref)
					.append("</baraltitude>\n").append("\t<sendemail>")
					.append(sendemail).append("</sendemail>\n")
					.append("\t<useremail>").append(useremail)
					.append("</useremail>\n").append("</" + getString(R.string.app_name) + "Settings>");

			// The whole text is written in one call before the stream is closed.
			f.write(xmlout.toString().getBytes());
			f.close();
			System.gc();

			// The success message names the full path of the written file.
			Toast.makeText(getBaseContext(), SensorActivity.lang[115] + "\n\"" + 
					Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/" + filename+ "\"", 
					Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			// Any failure while building or writing the file shows the same failure message,
			// lang[116].
			e.printStackTrace();
			Toast.makeText(getBaseContext(), SensorActivity.lang[116],Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), SensorActivity.lang[116],Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	private void loadPrefsFromFile(String filename) {
		try {
			// Same folder and name as savePrefsToFile. A missing file reaches the
			// FileNotFoundException catch below, and nothing changes.
			FileInputStream is = new FileInputStream(Environment
					.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + filename);
			StringBuffer fileText = new StringBuffer();
			try {
				// Reads one byte at a time and turns each byte into one char, so the text holds
				// exactly one char per byte of the file.
				while (true) {
					int r = is.read();
					if (r == -1)
						break;
					fileText.append((char) r);
				}
			} catch (Exception e) {
				// A read error returns before any preference is touched. The finally block still
				// closes the stream.
				e.printStackTrace();
				return;
			} finally {
				is.close();
			}

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sp.edit();

			// Only these keys are copied from the file. Any other element in the file is ignored.
			String[] settingsNames = { "locationunit", "accelerometercoord",
					"update_interval", "temperature_units", "distance_units",
					"pressure_units", "gyro_units", "light_units", "striped",
					"csvformat", "recordinterval", "screenon", "lockorient",
					"showhelp", "readsound", "readsoundinit", "active_sensors",
					"languages", "fontsize", "decimalpoints", "spunit",
					"emailsizelimit", "baraltitude", "sendemail", "useremail",
					"graphheight", "graphvalues" };

			int i;
			for (i = 0; i < settingsNames.length; i++) {
				String tagOpen = "<" + settingsNames[i] + ">";
				String tagClose = "</" + settingsNames[i] + ">";
				// Only the first occurrence of each tag is used, with the text up to the first
				// closing tag. Example: "<fontsize>18</fontsize>" stores "18". A missing closing
				// tag makes end -1, so substring throws and the outer catch drops the whole load
				// before commit.
				if (fileText.indexOf(tagOpen) != -1) {
					int start = fileText.indexOf(tagOpen) + tagOpen.length();
					int end = fileText.indexOf(tagClose);
					// These keys are stored as booleans. Boolean.parseBoolean gives true only for
					// "true", ignoring case, so any other text becomes false.
					if (settingsNames[i].equalsIgnoreCase("striped")
							|| settingsNames[i].equalsIgnoreCase("screenon")
							|| settingsNames[i].equalsIgnoreCase("lockorient")
							|| settingsNames[i].equalsIgnoreCase("showhelp")
							|| settingsNames[i]
									.equalsIgnoreCase("emailsizelimit")
							|| settingsNames[i].equalsIgnoreCase("sendemail")) {
						boolean value = Boolean.parseBoolean(fileText.substring(
								start, end));
						editor.putBoolean(settingsNames[i], value);

						// The checkbox is set directly as well, so the screen shows the loaded
						// value. Each of these keys must be a CheckBoxPreference in the layout for
						// the cast to work.
						CheckBoxPreference cp = (CheckBoxPreference) getPreferenceScreen()
								.findPreference(settingsNames[i]);
						cp.setChecked(value);
					} else if (settingsNames[i].equalsIgnoreCase("recordinterval")) {
						// This key is read with getInt, so it must be stored with putInt. A
						// non-numeric value throws here and aborts the whole load before commit.
						int value = Integer.parseInt(fileText.substring(start,
								end));
						editor.putInt(settingsNames[i], value);
					} else {
						// All other keys, numbers included, are stored as strings.
						// updatePreferences parses them later, so a non-numeric value surfaces
						// there, not here.
						String value = fileText.substring(start, end);
						editor.putString(settingsNames[i], value);
					}
				}
			}

			// commit returns false when the write fails. The screen is then left as it was,
			// without rebuilding.
			if (!editor.commit()) // send changes to preference database
				return;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Runs with the language value from before the load, because updatePreferences has not yet
		// read the loaded values.
		updateLanguage(language);
		// Dropping and re-inflating the screen makes every preference widget read the newly
		// committed values. The old widgets and their click listeners go with it, so the listeners
		// are attached again below.
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.preferences);

		Preference savepref = getPreferenceScreen().findPreference("savefile");
		savepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				savePrefsToFile("AndroSensorSettings.xml");
				return true;
			}
		});

		Preference loadpref = getPreferenceScreen().findPreference("loadfile");
		loadpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				loadPrefsFromFile("AndroSensorSettings.xml");
				return true;
			}
		});

		// Reads the loaded values into the static fields, including language, before the language
		// list and the labels are refreshed with it.
		updatePreferences();
		ListPreference langPref = (ListPreference) getPreferenceScreen()
				.findPreference("languages");
		// The list value is set from the loaded index, so the list and the relabeled screen agree.
		langPref.setValue(String.valueOf(language));
		langPref.setSummary(langPref.getEntry());
		updateLanguage(language);

		// Same pressure unit check as onResume. If SensorActivity's state is not available, the
		// list keeps its enabled state and the screen stays open.
		try {
			if (SensorActivity.pressureunit == 0)
				getPreferenceScreen().findPreference("pressure_units")
						.setEnabled(false);
			else
				getPreferenceScreen().findPreference("pressure_units")
						.setEnabled(true);

		} catch (NullPointerException npe) { // SensorActivity state not
												// available: leave as is
		}

		// readsound comes from the updatePreferences call above, so this follows the loaded
		// active_sensors.
		if (readsound == 2)
			getPreferenceScreen().findPreference("readsoundinit").setEnabled(
					true);
		else
			getPreferenceScreen().findPreference("readsoundinit").setEnabled(
					false);

		getPreferenceScreen().findPreference("useremail").setEnabled(sendemail);
		// The success message is the fixed text "OK" in every language.
		Toast.makeText(getBaseContext(), "OK", Toast.LENGTH_SHORT).show();
	}
}
