/*
 * Builds a device information screen listing hardware, memory, software, display, mobile network
 * and Wi-Fi details. Each row is a TextView in the devinfomain layout, and tapping a row copies
 * its text. onCreate binds the views and handlers. onResume sets font sizes, attaches the signal
 * listener and RSSI receiver, calls refreshData and starts the repeating CPU frequency task;
 * onPause detaches them again. refreshData sets quick values directly and starts background
 * threads that read /proc, /sys and build.prop through cat processes or fetch the public IP, each
 * posting a Runnable to mHandler so views change only on the main thread.
 */
package com.dalrotor.androsensor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Most view fields are assigned in onCreate and read by onResume, refreshData, the Runnables and
 * the listeners, so none of those may run before setContentView and the findViewById calls in
 * onCreate.
 */
public class DeviceInfo extends Activity {

	/**
	 * Section heading views; onResume and the font buttons size them at 1.3 times
	 * Preferences.fontsize, while the numbered rows use the plain size.
	 */
	TextView tvHardware, tvMemory, tvSoftware, tvDisplay, tvMobile, tvWifi;
	WifiManager wifi;
	TelephonyManager telServ;
	LinearLayout mainLayout;

	/**
	 * Value rows for each section, filled by refreshData, its background threads, the listeners
	 * and the Wi-Fi task; refreshData removes some of them from the layout when their value is
	 * unavailable.
	 */
	TextView tvHardware1, tvHardware2, tvHardware3, tvHardware4, tvHardware5,
			tvHardware6, tvHardware7, tvHardware9, tvHardware10;
	TextView tvMemory1, tvMemory2, tvMemory3;
	TextView tvSoftware1, tvSoftware2, tvSoftware3, tvSoftware4, tvSoftware5,
			tvSoftware6, tvSoftware8, tvSoftware9, tvSoftware10;
	TextView tvDisplay1, tvDisplay2, tvDisplay3, tvDisplay4, tvDisplay5,
			tvDisplay6, tvDisplay7, tvDisplay8, tvDisplay9;
	TextView tvMobile1, tvMobile2, tvMobile3, tvMobile4, tvMobile5, tvMobile6,
			tvMobile7, tvMobile8;
	TextView tvWifi1, tvWifi2, tvWifi3, tvWifi4, tvWifi5;

	/**
	 * Background drawables for alternate rows, reset at the start of each refreshData; when
	 * Preferences.striped is true both are focusable_black, so rows do not alternate.
	 */
	int color1, color2;
	/**
	 * Static references to the toolbar and its scroll container, reassigned in each onCreate;
	 * onOptionsItemSelected toggles settingsLayout.
	 */
	public static AndroSensorToolbar settingsLayout;
	public static ScrollView toolbarSVContainer;

	/**
	 * Screen size in pixels, written in onCreate from this activity's default display metrics.
	 */
	public static int DEVICE_WIDTH, DEVICE_HEIGHT;

	/**
	 * Signal listener registered on telServ in onResume and detached with LISTEN_NONE in onPause.
	 */
	MyPhoneStateListener MyListener;

	/**
	 * Writes the mobile signal strength into tvMobile7 on each callback. A GSM reading other than
	 * 99 is converted by network type: on UMTS it is asu minus 116, otherwise 2×asu−113, so asu 20
	 * on GSM gives −73 dBm and asu 30 on UMTS gives −86 dBm. With 99 the CDMA dBm is tried, then
	 * the EVDO dBm, each taken only if non-zero; otherwise the lang[9] text is shown.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			int asu = signalStrength.getGsmSignalStrength();
			// A NullPointerException inside the update is swallowed, leaving tvMobile7 as it was.
			try {
				if (asu != 99) {
					if (telServ.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS)
						tvMobile7.setText(SensorActivity.lang[102]
								+ ": " + String.valueOf(asu - 116) + " dBm");
					else
						tvMobile7.setText(SensorActivity.lang[102]
								+ ": " + String.valueOf((2 * asu) - 113)
								+ " dBm");
				} else {
					// Only a CDMA network type reaches the CDMA and EVDO readings; any other type
					// with asu 99 ends in the lang[9] text.
					if (telServ.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
						int cdma = signalStrength.getCdmaDbm();
						if (cdma != 0) {
							tvMobile7.setText(SensorActivity.lang[102]
									+ ": " + String.valueOf(cdma) + " dBm");
						} else {
							cdma = signalStrength.getEvdoDbm();
							if (cdma != 0) {
								tvMobile7.setText(SensorActivity.lang[102]
										+ ": " + String.valueOf(cdma) + " dBm");
							} else {
								tvMobile7.setText(SensorActivity.lang[102]
										+ ": " + SensorActivity.lang[9]);
							}
						}
					} else {
						tvMobile7.setText(SensorActivity.lang[102] + ": "
								+ SensorActivity.lang[9]);
					}
				}
			} catch (NullPointerException ne) {
			}
		}
	};

	/**
	 * Shared by refreshData (GL ES version, memory class) and MemInfoThread; meminfo is written by
	 * that thread and read by the Runnable it posts to the main thread.
	 */
	ActivityManager activityManager;
	ActivityManager.MemoryInfo meminfo;

	/**
	 * CPU range text such as "(min: 300 MHz, max: 1200 MHz) ", cleared in onResume, filled by the
	 * minmax thread through mHandler, and appended by mCpuTask to each current-frequency line; it
	 * stays empty when the range cannot be read.
	 */
	String minmaxcpu;
	// ads
	AdRequest request;

	/**
	 * Request code that tags the multitouch test in startActivityForResult, so onActivityResult
	 * handles only that result.
	 */
	final int MULTITOUCHFINGERS = 567;
	Button MultiTouchTestButton;
	LinearLayout LLDisplay9;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Shared tap handler for the value rows. It looks up the tapped view by its id and copies
		// its text to the clipboard, using the text ClipboardManager below Honeycomb and a
		// plain-text ClipData from Honeycomb on. Both branches then show the lang[117] toast.
		OnClickListener mListener = new OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(View v) {
						TextView tv = (TextView) findViewById(v.getId());
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							android.text.ClipboardManager mc;
							mc = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							mc.setText(tv.getText());
							Toast.makeText(getBaseContext(),
									SensorActivity.lang[117],
									Toast.LENGTH_LONG).show();
						} else {
							android.content.ClipboardManager mc;
							mc = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							mc.setPrimaryClip(ClipData.newPlainText(
									"Androsensor", tv.getText()));
							Toast.makeText(getBaseContext(),
									SensorActivity.lang[117],
									Toast.LENGTH_LONG).show();
						}
					}
				};

		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.deviceinfo);
		settingsLayout = (AndroSensorToolbar) findViewById(R.id.settingsLayout2);
		toolbarSVContainer = (ScrollView) findViewById(R.id.toolbarSVContainer2);
		// main headings
		tvHardware = (TextView) findViewById(R.id.tvHardware);
		tvHardware1 = (TextView) findViewById(R.id.tvHardware1);
		tvHardware2 = (TextView) findViewById(R.id.tvHardware2);
		tvHardware3 = (TextView) findViewById(R.id.tvHardware3);
		tvHardware4 = (TextView) findViewById(R.id.tvHardware4);
		tvHardware5 = (TextView) findViewById(R.id.tvHardware5);
		tvHardware6 = (TextView) findViewById(R.id.tvHardware6);
		tvHardware7 = (TextView) findViewById(R.id.tvHardware7);
		tvHardware9 = (TextView) findViewById(R.id.tvHardware9);
		tvHardware10 = (TextView) findViewById(R.id.tvHardware10);

		tvMemory = (TextView) findViewById(R.id.tvMemory);
		tvMemory1 = (TextView) findViewById(R.id.tvMemory1);
		tvMemory2 = (TextView) findViewById(R.id.tvMemory2);
		tvMemory3 = (TextView) findViewById(R.id.tvMemory3);

		tvSoftware = (TextView) findViewById(R.id.tvSoftware);
		tvSoftware1 = (TextView) findViewById(R.id.tvSoftware1);
		tvSoftware2 = (TextView) findViewById(R.id.tvSoftware2);
		tvSoftware3 = (TextView) findViewById(R.id.tvSoftware3);
		tvSoftware4 = (TextView) findViewById(R.id.tvSoftware4);
		tvSoftware5 = (TextView) findViewById(R.id.tvSoftware5);
		tvSoftware6 = (TextView) findViewById(R.id.tvSoftware6);
		tvSoftware8 = (TextView) findViewById(R.id.tvSoftware8);
		tvSoftware9 = (TextView) findViewById(R.id.tvSoftware9);
		tvSoftware10 = (TextView) findViewById(R.id.tvSoftware10);

		tvDisplay = (TextView) findViewById(R.id.tvDisplay);
		tvDisplay1 = (TextView) findViewById(R.id.tvDisplay1);
		tvDisplay2 = (TextView) findViewById(R.id.tvDisplay2);
		tvDisplay3 = (TextView) findViewById(R.id.tvDisplay3);
		tvDisplay4 = (TextView) findViewById(R.id.tvDisplay4);
		tvDisplay5 = (TextView) findViewById(R.id.tvDisplay5);
		tvDisplay6 = (TextView) findViewById(R.id.tvDisplay6);
		tvDisplay7 = (TextView) findViewById(R.id.tvDisplay7);
		tvDisplay8 = (TextView) findViewById(R.id.tvDisplay8);
		tvDisplay9 = (TextView) findViewById(R.id.tvDisplay9);
		LLDisplay9 = (LinearLayout) findViewById(R.id.LLDisplay9);
		MultiTouchTestButton = (Button) findViewById(R.id.MultiTouchTestButton);

		tvMobile = (TextView) findViewById(R.id.tvMobile);
		tvMobile1 = (TextView) findViewById(R.id.tvMobile1);
		tvMobile2 = (TextView) findViewById(R.id.tvMobile2);
		tvMobile3 = (TextView) findViewById(R.id.tvMobile3);
		tvMobile4 = (TextView) findViewById(R.id.tvMobile4);
		tvMobile5 = (TextView) findViewById(R.id.tvMobile5);
		tvMobile6 = (TextView) findViewById(R.id.tvMobile6);
		tvMobile7 = (TextView) findViewById(R.id.tvMobile7);
		tvMobile8 = (TextView) findViewById(R.id.tvMobile8);

		tvWifi = (TextView) findViewById(R.id.tvWifi);
		tvWifi5 = (TextView) findViewById(R.id.tvWifi5);
		tvWifi1 = (TextView) findViewById(R.id.tvWifi1);
		tvWifi2 = (TextView) findViewById(R.id.tvWifi2);
		tvWifi3 = (TextView) findViewById(R.id.tvWifi3);
		tvWifi4 = (TextView) findViewById(R.id.tvWifi4);

		// set onclick listener for all fields for copy to clipboard on click
		tvHardware1.setOnClickListener(mListener);
		tvHardware2.setOnClickListener(mListener);
		tvHardware3.setOnClickListener(mListener);
		tvHardware4.setOnClickListener(mListener);
		tvHardware5.setOnClickListener(mListener);
		tvHardware6.setOnClickListener(mListener);
		tvHardware7.setOnClickListener(mListener);
		tvHardware9.setOnClickListener(mListener);
		tvHardware10.setOnClickListener(mListener);

		tvMemory1.setOnClickListener(mListener);
		tvMemory2.setOnClickListener(mListener);
		tvMemory3.setOnClickListener(mListener);

		tvSoftware1.setOnClickListener(mListener);
		tvSoftware2.setOnClickListener(mListener);
		tvSoftware3.setOnClickListener(mListener);
		tvSoftware4.setOnClickListener(mListener);
		tvSoftware5.setOnClickListener(mListener);
		tvSoftware6.setOnClickListener(mListener);
		tvSoftware8.setOnClickListener(mListener);
		tvSoftware9.setOnClickListener(mListener);
		tvSoftware10.setOnClickListener(mListener);

		tvDisplay1.setOnClickListener(mListener);
		tvDisplay2.setOnClickListener(mListener);
		tvDisplay3.setOnClickListener(mListener);
		tvDisplay4.setOnClickListener(mListener);
		tvDisplay5.setOnClickListener(mListener);
		tvDisplay6.setOnClickListener(mListener);
		tvDisplay7.setOnClickListener(mListener);
		tvDisplay8.setOnClickListener(mListener);
		tvDisplay9.setOnClickListener(mListener);

		tvMobile1.setOnClickListener(mListener);
		tvMobile2.setOnClickListener(mListener);
		tvMobile3.setOnClickListener(mListener);
		tvMobile4.setOnClickListener(mListener);
		tvMobile5.setOnClickListener(mListener);
		tvMobile6.setOnClickListener(mListener);
		tvMobile7.setOnClickListener(mListener);
		tvMobile8.setOnClickListener(mListener);
		
		tvWifi5.setOnClickListener(mListener);
		tvWifi1.setOnClickListener(mListener);
		tvWifi2.setOnClickListener(mListener);
		tvWifi3.setOnClickListener(mListener);
		tvWifi4.setOnClickListener(mListener);

		// Snapshot button: writes the text of every visible row into a timestamped .txt file and
		// reports the full path in a toast.
		final ImageView ivSnapshot = (ImageView) findViewById(R.id.ivSnapshot2);
		ivSnapshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					LinearLayout mLayout = (LinearLayout) findViewById(R.id.devinfomain);
					Date date = new Date();
					// The yyyyMMdd_HHmmss stamp goes into the file name and the slash-separated
					// stamp into the file header; Locale.US fixes the formatting regardless of the
					// device locale.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd_HHmmss", Locale.US);
					String dateStr = sdf.format(date);

					SimpleDateFormat sdf2 = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss", Locale.US);
					String dateStr2 = sdf2.format(date);

					String filename = "Androsensor_DeviceInfo_" + dateStr
							+ ".txt";
					// The file goes into a folder named after app_name under external storage.
					// That folder is not created here, so when it is missing the FileOutputStream
					// constructor throws an IOException and the lang[116] failure toast appears.
					FileOutputStream f = new FileOutputStream(new File(
							Environment.getExternalStorageDirectory() + "/"
							+ getString(R.string.app_name), filename));

					String snapshot = "Androsensor Sensor Snapshot\n"
							+ dateStr2 + "\n\n";
					// Children are walked in layout order, so the file lists rows as they appear
					// on screen. Rows removed by refreshData are no longer children and are left
					// out, and hidden rows such as a GONE tvMemory3 fail the visibility check.
					for (int i = 0; i < mLayout.getChildCount(); i++) {
						TextView tv;
						// The multitouch row is a LinearLayout, not a TextView, so its text is
						// taken from tvDisplay9. Any other non-TextView child would throw
						// ClassCastException and end in the failure toast through the generic
						// catch.
						if (mLayout.getChildAt(i).getId() == R.id.LLDisplay9) {
							// the multitouch row is a layout, use its text view
							tv = (TextView)findViewById(R.id.tvDisplay9);
						} else {
							tv = (TextView) mLayout.getChildAt(i);
						}
						
						if (tv.getVisibility() == View.VISIBLE) {
							snapshot += tv.getText() + "\n";
						}
					}
					// getBytes encodes the text with the platform default charset.
					f.write(snapshot.getBytes());
					f.close();
					System.gc();
					Toast.makeText(
							getBaseContext(),
							SensorActivity.lang[115]
									+ "\n\""
									+ Environment.getExternalStorageDirectory()
											.getAbsolutePath()
									+ "/"
									+ getString(R.string.app_name)
									+ "/"
									+ filename
									+ "\"",
							Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					// Both catch paths log the exception and show the same lang[116] failure
					// toast.
					e.printStackTrace();
					Toast.makeText(getBaseContext(),
							SensorActivity.lang[116],
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getBaseContext(),
							SensorActivity.lang[116],
							Toast.LENGTH_LONG).show();
				}
			}
		});

		ImageView ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
		// Re-runs refreshData. Rows it removed earlier stay removed, since nothing here adds them
		// back.
		ivRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshData();
			}
		});

		ImageView ivDeFont = (ImageView) findViewById(R.id.ivDeFont2);
		// Both font buttons use createPreferenceChangeClickListener: action 1 steps the size up,
		// and any other action, here 2, steps it down.
		ivDeFont.setOnClickListener(createPreferenceChangeClickListener(
				"fontsize", 2));

		ImageView ivInFont = (ImageView) findViewById(R.id.ivInFont2);
		ivInFont.setOnClickListener(createPreferenceChangeClickListener(
				"fontsize", 1));

		// multitouch button
		MultiTouchTestButton.setOnClickListener(new View.OnClickListener() {
			// The button is disabled at once and re-enabled by mEnable after 1500 ms, so a quick
			// double tap cannot start the test twice. The finger count comes back in
			// onActivityResult under MULTITOUCHFINGERS.
			public void onClick(View v) {
				MultiTouchTestButton.setEnabled(false);
				Intent myIntent = new Intent(v.getContext(),
						MultitouchTest.class);
				//  prevent user from pressing button twice (which would open 2 multitouch actitvities)
				mHandler.postDelayed(mEnable, 1500);
				startActivityForResult(myIntent, MULTITOUCHFINGERS);
			}
		});
		// System services cached for refreshData, the listeners and the Wi-Fi task; telServ must
		// exist before onResume registers MyListener on it.
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		MyListener = new MyPhoneStateListener();
		telServ = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		boolean ispaid = false;
		try {
			ispaid = SensorActivity.ispaid;
		} catch (NullPointerException ne) {
			finish();
		}

		// DEVICE_WIDTH and DEVICE_HEIGHT come from this activity's display, while
		// androsensorMainScrollView.threshold is 30% of SensorActivity.DEVICE_WIDTH, rounded and
		// capped at 300. For example, 720 px gives 216, and 1080 px gives 324, which is capped to
		// 300.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DEVICE_WIDTH = metrics.widthPixels;
		DEVICE_HEIGHT = metrics.heightPixels;
		androsensorMainScrollView.threshold = Math.round(SensorActivity.DEVICE_WIDTH * 0.3f);
		if(androsensorMainScrollView.threshold > 300) androsensorMainScrollView.threshold = 300;

		// A banner is created in code and appended to devinfoframeLayout only when the ispaid flag
		// is false and WebViewDatabase.getInstance returns non-null. A NullPointerException along
		// the way leaves the screen without an ad.
		if (!ispaid) { // show ads if non pro
			try {
				WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
				if (webViewDB != null) {
					// programatically create add view
					AdView adView = new AdView(this);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(getString(R.string.admobId));
					// get layout
					LinearLayout layout = (LinearLayout) findViewById(R.id.devinfoframeLayout);
					// add adview to layout
					layout.addView(adView);
					adView.setFocusable(false);

					request = new AdRequest.Builder().build();
					adView.loadAd(request);
				}
			} catch (NullPointerException ne) { // no ads
			}
		}
	}

	/**
	 * Adds a settings item that opens Preferences through its intent and a refresh item that calls
	 * refreshData. A NullPointerException while building the items, such as from a null
	 * SensorActivity.lang, finishes the activity.
	 */
	@SuppressLint("ParserError")
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		menu.clear();
		
		MenuItem item0;
		try {
			MenuItem item1 = menu.add(SensorActivity.lang[25]);
			item1.setIcon(android.R.drawable.ic_menu_preferences);
			Intent settingsActivity = new Intent(this,Preferences.class);
			item1.setIntent(settingsActivity);

			item0 = menu.add(SensorActivity.lang[64]);
			item0.setIcon(android.R.drawable.ic_menu_rotate);
			item0.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					refreshData();
					return false;
                    }
				});
		} catch (NullPointerException ne) {
            finish();
		}
		return true;
	}
	
	/**
	 * Runs each time the menu is about to show. It clears what onCreateOptionsMenu or an earlier
	 * call added, inflates R.menu.menu and appends the same two items, so repeated openings do not
	 * stack copies.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		MenuItem item1;
		try {
			item1 = menu.add(SensorActivity.lang[25]);
			item1.setIcon(android.R.drawable.ic_menu_preferences);
			Intent settingsActivity = new Intent(this,
					Preferences.class);
			item1.setIntent(settingsActivity);
			MenuItem item0 = menu.add(SensorActivity.lang[64]);
			item0.setIcon(android.R.drawable.ic_menu_rotate);
			item0.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					refreshData();
					return true;
				}
			});
		} catch (NullPointerException ne) {
			finish();
		}
		return true;
	}

	/**
	 * Handles the inflated menu's ids: settings opens Preferences and the toolbar toggle calls
	 * settingsLayout.toggle. Any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ab_settings:
			startActivity(new Intent(this, Preferences.class));
			return true;
		case R.id.ab_toolbartoggle:
			settingsLayout.toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Keeps the best finger count seen so far. The test's maxfingers extra is saved to the
	 * maxmultitouch preference, as a string, only when larger than the stored value, and the row
	 * shows the larger of the two. A stored 5 and a new 3 therefore show 5.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == MULTITOUCHFINGERS) {
            int maxfingers = data.getIntExtra("maxfingers", 0);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int prevmaxfingers = Integer.valueOf(sp.getString("maxmultitouch", "0"));
            if (maxfingers > prevmaxfingers) {
            	SharedPreferences.Editor editor = sp.edit();
    			editor.putString("maxmultitouch", String.valueOf(maxfingers));
    			// Commit the edits!
    			editor.commit();
            }
            else {
            	maxfingers = prevmaxfingers;
            }
	    	tvDisplay9.setText(SensorActivity.lang[140]+": "+String.valueOf(maxfingers));
		}
	}

	/**
	 * Applies the current Preferences.fontsize, with headings at 1.3 times it, so a size of 15
	 * gives 19.5 sp headings. It then starts MyListener and mWifiInfoReceiver, clears minmaxcpu,
	 * refreshes all rows and starts mCpuTask after 500 ms.
	 */
	@SuppressWarnings("deprecation")
	protected void onResume() {
		super.onResume();

		try {
			@SuppressWarnings("unused")
			int language = SensorActivity.language;
		} catch (NullPointerException ne) {
			finish();
		}

		tvHardware.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Preferences.fontsize * 1.3f);
		tvHardware1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvHardware10.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMemory.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
		tvMemory1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMemory2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMemory3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Preferences.fontsize * 1.3f);
		tvSoftware1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvSoftware10.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				Preferences.fontsize);
		tvDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
		tvDisplay1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvDisplay9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
		tvMobile1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvMobile8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvWifi.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
		tvWifi5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvWifi1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvWifi2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvWifi3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
		tvWifi4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);

		// These registrations pair with unregisterReceiver and LISTEN_NONE in onPause.
		// unregisterReceiver throws for a receiver that is not registered, so the two methods must
		// stay balanced.
		telServ.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		registerReceiver(mWifiInfoReceiver, new IntentFilter(
				WifiManager.RSSI_CHANGED_ACTION));
		// Cleared so an old range is not shown before this refresh's minmax thread posts a new
		// one.
		minmaxcpu = "";
		try {
			// A NullPointerException during refresh, such as from a null SensorActivity.lang,
			// finishes the activity; the mCpuTask post below still runs.
			refreshData();
		} catch (NullPointerException ne) {
			finish();
		}
		mHandler.postDelayed(mCpuTask, 500);
	}

	/**
	 * Undoes what onResume registered and drops any pending Wi-Fi and CPU task runs from mHandler.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mWifiInfoReceiver);
		telServ.listen(MyListener, PhoneStateListener.LISTEN_NONE);
		mHandler.removeCallbacks(mWifiTask);
		mHandler.removeCallbacks(mCpuTask);

	}

	/**
	 * Refreshes every section in layout order. Cheap values from Build, system properties,
	 * TelephonyManager and the display are set directly. Values that need file reads or the
	 * network go to threads that sleep briefly, then post Runnables to mHandler. Row backgrounds
	 * are assigned here in row order, so rows filled later by threads keep the colour chosen now.
	 */
	public void refreshData() {

		int n;
		color1 = R.drawable.focusable_black;
		color2 = R.drawable.focusable_gray;
		if (Preferences.striped) color2 = R.drawable.focusable_black;
		// Fetched again on each call; it is the parent from which unavailable rows are removed.
		mainLayout = (LinearLayout) findViewById(R.id.devinfomain);
		// 1. Hardware
		Thread motidThread = new Thread() {

			public void run() {
				try {
					// "0" marks a value that was not found; the posted Runnable checks cpuinfo for
					// it.
					String tmpcpuinfo = "0";
					String tmpcpuspd = "0";
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Starts from the runtime's processor count and is only raised below.
					int cores = Runtime.getRuntime().availableProcessors();
					String line;
					ProcessBuilder cmd = new ProcessBuilder(new String[] {
							"/system/bin/cat", "/proc/cpuinfo" });
					Process process = cmd.start();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					while ((line = bufferedReader.readLine()) != null) {

						// The capitalised "Processor" line supplies the model text after the
						// colon; the last matching line wins.
						if (line.contains("Processor")) {
							tmpcpuinfo = line.substring(line.indexOf(":") + 1);
						}
						// A "processor : N" line means at least N+1 cores, so "processor : 3"
						// raises cores to 4. Lines whose number does not parse are ignored.
						if (line.contains("processor")) {
							try {
								if (cores < Integer.parseInt(line.substring(
										line.indexOf(":") + 1).trim()) + 1) cores = Integer.parseInt(line
										.substring(line.indexOf(":") + 1).trim()) + 1;
							} catch (NumberFormatException e) {
								// do nothing
							} catch (Exception e) {
								// do nothing
							}
						}
						// Any mention of cpu0 to cpu3 raises the count to at least that index plus
						// one, up to 4.
						if (line.contains("cpu0") && (cores == 0)) cores = 1;
						if (line.contains("cpu1") && (cores <= 1)) cores = 2;
						if (line.contains("cpu2") && (cores <= 2)) cores = 3;
						if (line.contains("cpu3") && (cores <= 3)) cores = 4;

						if (line.contains("BogoMIPS")) {
							tmpcpuspd = line.substring(line.indexOf(":") + 1);
						}
					}

					// With one core or fewer so far, /proc/stat is scanned for the same cpu0 to
					// cpu3 names.
					if (cores <= 1) {
						cmd = new ProcessBuilder(new String[] {
								"/system/bin/cat", "/proc/stat" });
						process = cmd.start();
						bufferedReader = new BufferedReader(
								new InputStreamReader(process.getInputStream()));
						while ((line = bufferedReader.readLine()) != null) {

							if (line.contains("cpu0") && (cores == 0)) cores = 1;
							if (line.contains("cpu1") && (cores <= 1)) cores = 2;
							if (line.contains("cpu2") && (cores <= 2)) cores = 3;
							if (line.contains("cpu3") && (cores <= 3)) cores = 4;
						}
					}

					// Probes one core past the current count. At step i the cpu i files are read
					// only when cores equals i, and a positive min or max frequency makes cores
					// i+1, so the next step probes the next core. With cores 2, cpu2 is read at
					// i=2; if it reports a frequency, cores becomes 3 and cpu3 is read at i=3,
					// which caps the result at 4.
					for (int i = 0; i < 4; i++) {
						int maxcpuspd = 0;
						int mincpuspd = 0;
						if (cores == i) {
							String scalingspd = "";
							cmd = new ProcessBuilder(
									new String[] {
											"/system/bin/cat",
											"/sys/devices/system/cpu/cpu"
													+ String.valueOf(i)
													+ "/cpufreq/scaling_available_frequencies" });
							process = cmd.start();
							bufferedReader = new BufferedReader(
									new InputStreamReader(
											process.getInputStream()), 60);
							while ((line = bufferedReader.readLine()) != null) {
								scalingspd += line;
							}
							// The scaling list holds whitespace-separated kHz values; each is
							// divided by 1000 to get MHz, and non-numeric pieces become 0 and are
							// ignored.
							String[] values = scalingspd.split("\\s+");
							for (String output : values) {
								int tmpspd = 0;
								try {
									tmpspd = Integer.valueOf(output) / 1000;
								} catch (NumberFormatException nfe) {
									// do nothing
								}
								if (tmpspd > 0 && tmpspd < mincpuspd) mincpuspd = tmpspd;
								if (tmpspd > 0 && tmpspd > maxcpuspd) maxcpuspd = tmpspd;
							}
						}
						// cpuinfo_min_freq and cpuinfo_max_freq overwrite the list values whenever
						// they hold a number, e.g. 1512000 kHz becomes 1512 MHz.
						if (cores == i) {
							cmd = new ProcessBuilder(
									new String[] {
											"/system/bin/cat",
											"/sys/devices/system/cpu/cpu"
													+ String.valueOf(i)
													+ "/cpufreq/cpuinfo_min_freq" });
							process = cmd.start();
							bufferedReader = new BufferedReader(
									new InputStreamReader(
											process.getInputStream()), 60);
							while ((line = bufferedReader.readLine()) != null) {
	
								try {
									mincpuspd = Integer.valueOf(line) / 1000;
								} catch (NumberFormatException nfe) {
									// do nothing
								}
							}
						}
						if (cores == i) {
							cmd = new ProcessBuilder(
									new String[] {
											"/system/bin/cat",
											"/sys/devices/system/cpu/cpu"
													+ String.valueOf(i)
													+ "/cpufreq/cpuinfo_max_freq" });
							process = cmd.start();
							bufferedReader = new BufferedReader(
									new InputStreamReader(
											process.getInputStream()), 60);
							while ((line = bufferedReader.readLine()) != null) {
	
								try {
									maxcpuspd = Integer.valueOf(line) / 1000;
								} catch (NumberFormatException nfe) {
									// do nothing
								}
							}
						}
						if (maxcpuspd > 0 || mincpuspd > 0) cores = i + 1;
					}
					final int mCores = cores;
					final String cpuinfo = tmpcpuinfo;
					// Message.obtain with a Runnable makes mHandler run it on the thread that
					// created the handler, so tvHardware4 is set there. The row reads the model
					// text followed by "( 4-core )" for four cores, or the lang[9] text when no
					// model was found.
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									if (!cpuinfo.equals("0")) {
										tvHardware4.setText(SensorActivity.lang[69]
												+ ": "
												+ cpuinfo
												+ " ( "
												+ String.valueOf(mCores) + "-core ) ");
									} else {
										tvHardware4.setText(SensorActivity.lang[69]
												+ ": " + SensorActivity.lang[9]);
									}
								}
							}));
				} catch (IOException ex) {
					// An IOException from starting or reading a cat process leaves tvHardware4
					// without text for this refresh.
					ex.printStackTrace();
				}
			}
		};
		motidThread.start();

		// min / max cpu frequency of the first core
		Thread minmaxThread = new Thread() {
			// Reads cpu0's scaling list and its cpuinfo min and max, converting kHz to MHz by
			// dividing by 1000, and posts the range text into minmaxcpu. Any exception posts an
			// empty string instead.
			public void run() {
				try {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int mincpuspd = 0;
					int maxcpuspd = 0;
					String scalingspd = "";
					String line;
					ProcessBuilder cmd = new ProcessBuilder(new String[] {
							"/system/bin/cat",
							"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies" });
					Process process = cmd.start();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()), 60);
					while ((line = bufferedReader.readLine()) != null) {
						scalingspd += line;
					}
					cmd = new ProcessBuilder(new String[] {
							"/system/bin/cat",
							"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" });
					process = cmd.start();
					bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()), 60);
					while ((line = bufferedReader.readLine()) != null) {
						try {
							mincpuspd = Integer.valueOf(line) / 1000;
						} catch (NumberFormatException nfe) {
							// do nothing
						}
					}
					cmd = new ProcessBuilder(new String[] {
							"/system/bin/cat",
							"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" });
					process = cmd.start();
					bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()), 60);
					while ((line = bufferedReader.readLine()) != null) {
						try {
							maxcpuspd = Integer.valueOf(line) / 1000;
						} catch (NumberFormatException nfe) {
							// do nothing
						}
					}
					// A swapped pair is put right, so min 1200 and max 300 become 300 and 1200.
					if (mincpuspd > maxcpuspd) {
						int tmpspd = maxcpuspd;
						maxcpuspd = mincpuspd;
						mincpuspd = tmpspd;
					}
					// fall back to the list of available frequencies
					if (mincpuspd == 0 || maxcpuspd == 0) {
						// Used only when either bound is still 0. The smallest and largest
						// positive list entries fill the gaps, so "300000 600000 1200000" gives
						// 300 and 1200 MHz when both file reads failed.
						String[] values = scalingspd.split("\\s+");
						for (String output : values) {
							int tmpspd = 0;
							try {
								tmpspd = Integer.valueOf(output) / 1000;
							} catch (NumberFormatException nfe) {
								// do nothing
							}
							if (tmpspd > 0 && (mincpuspd == 0 || tmpspd < mincpuspd)) mincpuspd = tmpspd;
							if (tmpspd > 0 && tmpspd > maxcpuspd) maxcpuspd = tmpspd;
						}
					}
					String tmpminmax = "";
					// The range text appears only when both bounds are positive; otherwise
					// minmaxcpu becomes empty.
					if (mincpuspd > 0 && maxcpuspd > 0) {
						tmpminmax = "(min: " + mincpuspd + " MHz, max: "
								+ maxcpuspd + " MHz) ";
					}
					final String fminmax = tmpminmax;
					// The assignment runs on the main thread, where mCpuTask's posted Runnable
					// also reads minmaxcpu.
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									minmaxcpu = fminmax;
								}
							}));
				} catch (NumberFormatException e) {
					// Each failure path posts an empty range, so the frequency line shows no
					// outdated min and max.
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									minmaxcpu = "";
								}
							}));
				} catch (IndexOutOfBoundsException e) {
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									minmaxcpu = "";
								}
							}));
				} catch (Exception e) {
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									minmaxcpu = "";
								}
							}));
				}
			}
		};
		minmaxThread.start();

		// n restarts at 0 on each refresh. Each shown row takes color1 when n is even and color2
		// when odd, then n advances; removed rows do not advance it, so the remaining rows keep
		// alternating.
		n = 0;
		tvHardware.setText(SensorActivity.lang[65]);
		tvHardware1.setText(SensorActivity.lang[66] + ": "
				+ Build.MANUFACTURER);
		tvHardware1.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvHardware2.setText(SensorActivity.lang[67] + ": "
				+ Build.MODEL);
		tvHardware2.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvHardware3.setText(SensorActivity.lang[68] + ": "
				+ Build.DEVICE);
		tvHardware3.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		// tvHardware4 and tvHardware10 get their colours now and their text later, from
		// motidThread and mCpuTask.
		tvHardware4.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvHardware10.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		// A Build field equal to "unknown" drops its row. NoSuchFieldError covers platforms whose
		// Build class lacks the field and drops the row the same way.
		try {
			if (!Build.CPU_ABI.equals("unknown")) {
				tvHardware5.setText(SensorActivity.lang[70] + ": "
						+ Build.CPU_ABI);
				tvHardware5.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			} else {
				mainLayout.removeView(tvHardware5);
			}
		} catch (NoSuchFieldError e) {
			mainLayout.removeView(tvHardware5);
		}
		try {
			if (Build.CPU_ABI2.equals("unknown")) {
				mainLayout.removeView(tvHardware6);
			} else {
				tvHardware6.setText(SensorActivity.lang[71] + ": "
						+ Build.CPU_ABI2);
				tvHardware6.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			}
		} catch (NoSuchFieldError e) {
			mainLayout.removeView(tvHardware6);
		}

		// reqGlEsVersion holds the major version in its upper 16 bits, so 65500 lies just below
		// version 1.0 (65536); any reported version of 1.0 or higher shows the row.
		if (activityManager.getDeviceConfigurationInfo().reqGlEsVersion > 65500) {
			tvHardware7.setText(SensorActivity.lang[72]
					+ ": "
					+ activityManager.getDeviceConfigurationInfo()
							.getGlEsVersion());
			tvHardware7.setBackgroundResource((n % 2 == 0) ? color1 : color2);
			n++;
		} else {
			mainLayout.removeView(tvHardware7);
		}

		tvHardware9.setText(SensorActivity.lang[74] + ": "
				+ telServ.getDeviceId());
		tvHardware9.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		// 2. Memory
		tvMemory.setText(SensorActivity.lang[104]);
		// Memory rows are coloured now; MemInfoThread fills their text.
		tvMemory1.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvMemory2.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvMemory3.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		// Reads total RAM from /proc/meminfo and available RAM from ActivityManager. It also reads
		// free and total space of the data partition and of a mounted removable external volume,
		// then posts all three rows together.
		Thread MemInfoThread = new Thread() {
			public void run() {
				try {
					String line;
					String memtotal = "", tmpavailmemory, availmemory;
					String tmpinternal, tmpexternal;
					String internal, external;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ProcessBuilder cmd = new ProcessBuilder(new String[] {
							"/system/bin/cat", "/proc/meminfo" });
					Process process = cmd.start();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					while ((line = bufferedReader.readLine()) != null) {
						// A line such as "MemTotal: 1024000 kB" is cut after the colon and
						// trimmed, its last three characters (" kB") are dropped, and the kB value
						// is divided by 1024, giving " / 1000 MB". A parse failure leaves the
						// total out.
						if (line.contains("MemTotal")) {
							memtotal = line.substring(line.indexOf(":") + 1)
									.trim();
							try {
								memtotal = " / "
										+ String.valueOf(Integer.parseInt(memtotal.substring(0,
												memtotal.length() - 3)) / 1024)
										+ " MB";
							} catch (NumberFormatException nfe) {
								memtotal = "";
								nfe.printStackTrace();
							}
						}
					}
					meminfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(meminfo);
					tmpavailmemory = "0";
					// availMem is in bytes and shown in whole MB, so 524288000 becomes "500MB /
					// 1000 MB". Readings of 200000 bytes or less get the lang[9] text in the
					// posted Runnable.
					if (meminfo.availMem > 200000) {
						tmpavailmemory = String.valueOf(meminfo.availMem / 1048576L)
								+ "MB" + memtotal;
					}
					// get internal ram and external ram (sd card)
					File path = Environment.getDataDirectory();
					StatFs statint = new StatFs(path.getPath());
					@SuppressWarnings("deprecation")
					long blockSize = statint.getBlockSize();
					@SuppressWarnings("deprecation")
					long availableBlocks = statint.getAvailableBlocks();
					// Block count times block size, divided by 1048576 as a float, gives MB with
					// two decimals: 1000 free blocks of 4096 bytes give "3.91 MB".
					tmpinternal = String.format("%.2f", availableBlocks * blockSize / 1.048576e6f);
					tmpinternal += " MB";
					@SuppressWarnings("deprecation")
					long totalBlocks = statint.getBlockCount();
					String internaltotal = String.format("%.2f", totalBlocks * blockSize / 1.048576e6f);
					internaltotal += " MB";
					tmpinternal += " / " + internaltotal;

					// External space is shown only for a mounted, removable volume. A removable
					// volume that is not mounted gets the lang[9] text, and a non-removable one
					// gets "0", which hides tvMemory3.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)
							&& Environment.isExternalStorageRemovable()) {
						path = Environment.getExternalStorageDirectory();
						StatFs statext = new StatFs(path.getPath());
						@SuppressWarnings("deprecation")
						long blockSize1 = statext.getBlockSize();
						@SuppressWarnings("deprecation")
						long availableBlocks1 = statext.getAvailableBlocks();
						tmpexternal = String.format("%.2f", availableBlocks1 * blockSize1 / 1.048576e6f);
						tmpexternal += " MB";
						@SuppressWarnings("deprecation")
						long totalBlocks1 = statext.getBlockCount();
						String externaltotal = String.format("%.2f", totalBlocks1 * blockSize1 / 1.048576e6f);
						externaltotal += " MB";
						tmpexternal += " / " + externaltotal;
					} else {
						tmpexternal = "0";
						if (Environment.isExternalStorageRemovable()) {
							tmpexternal = SensorActivity.lang[9];
						}
					}

					availmemory = tmpavailmemory;
					internal = tmpinternal;
					external = tmpexternal;
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									tvMemory.setText(SensorActivity.lang[104]);
									// meminfo is the field this thread set, read again here on the
									// main thread.
									if (meminfo.availMem > 200000) {
										tvMemory1.setText(SensorActivity.lang[73]
												+ ": "
												+ availmemory);
									} else {
										tvMemory1.setText(SensorActivity.lang[73]
												+ ": "
												+ SensorActivity.lang[9]);
									}
									if (!internal.equals("0")) {
										tvMemory2.setText(SensorActivity.lang[105]
												+ ": " + internal);
									} else {
										tvMemory2.setText(SensorActivity.lang[105]
												+ ": " + SensorActivity.lang[9]);
									}
									 // A GONE tvMemory3 is left out of the snapshot file; a later
									 // refresh with a mounted removable volume makes it visible
									 // again.
									 if (!external.equals("0")) {
										 tvMemory3.setText(SensorActivity.lang[106]+": " + external);
										 tvMemory3.setVisibility(View.VISIBLE);
									 } else {
										 tvMemory3.setVisibility(View.GONE);
									 }
								}
							}));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		MemInfoThread.start();
		// Java Heap Size
		String heapSize = "0";
		// maxMemory returns Long.MAX_VALUE when the runtime has no limit, and only then is the
		// ActivityManager memory class used. For example, 268435456 bytes gives "256MB". A result
		// of "0" removes tvSoftware10.
		try {
			if (Runtime.getRuntime().maxMemory() < Long.MAX_VALUE) {
				heapSize = String.valueOf(Runtime.getRuntime().maxMemory()
						/ 1048576L)
						+ "MB";
			} else if (activityManager.getMemoryClass() > 0) {
				heapSize = String.valueOf(activityManager.getMemoryClass())
						+ "MB";
			}
		} catch (NoSuchFieldError e) {
			// not available
		}

		// 3. Software

		Thread swoverThread = new Thread() {
			// Scans /system/build.prop for a ro.modversion entry and keeps the text after '=' from
			// the last match. It posts that text to tvSoftware9, or the lang[9] text when no entry
			// is found.
			public void run() {
				try {
					String line;
					String tmprom;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					tmprom = "0";

					ProcessBuilder cmd = new ProcessBuilder(new String[] {
							"/system/bin/cat", "/system/build.prop" });
					Process process = cmd.start();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));

					while ((line = bufferedReader.readLine()) != null) {
						if (line.contains("ro.modversion")) {
							tmprom = line.substring(line.indexOf("=") + 1);
						}
					}
					final String rom = tmprom;
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									if (!rom.equals("0")) {
										tvSoftware9.setText(SensorActivity.lang[84]
												+ ": " + rom);
									} else {
										tvSoftware9.setText(SensorActivity.lang[84]
												+ ": "
												+ SensorActivity.lang[9]);
									}
								}
							}));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		};
		swoverThread.start();
		tvSoftware.setText(SensorActivity.lang[75]);
		// os.version and os.arch come from the Java system properties.
		this.tvSoftware1.setText(SensorActivity.lang[76] + ": "
				+ System.getProperty("os.version"));
		this.tvSoftware1.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		this.tvSoftware2.setText(SensorActivity.lang[77] + ": "
				+ System.getProperty("os.arch"));
		this.tvSoftware2.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		try {
			if (Build.VERSION.RELEASE.equals("unknown")) {
				mainLayout.removeView(tvSoftware3);
			} else {
				this.tvSoftware3.setText(SensorActivity.lang[78] + ": "
						+ Build.VERSION.RELEASE);
				this.tvSoftware3.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			}
		} catch (NoSuchFieldError e) {
			mainLayout.removeView(tvSoftware3);
		}
		this.tvSoftware4.setText(SensorActivity.lang[79] + ": "
				+ String.valueOf(Build.VERSION.SDK_INT));
		this.tvSoftware4.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		try {
			if (Build.DISPLAY.equals("unknown")) {
				mainLayout.removeView(tvSoftware5);
			} else {
				this.tvSoftware5.setText(SensorActivity.lang[80] + ": "
						+ Build.DISPLAY);
				this.tvSoftware5.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			}
		} catch (NoSuchFieldError e) {
			mainLayout.removeView(tvSoftware5);
		}
		try {
			if (Build.BOOTLOADER.equals("unknown")) {
				mainLayout.removeView(tvSoftware6);
			} else {
				this.tvSoftware6.setText(SensorActivity.lang[81] + ": "
						+ Build.BOOTLOADER);
				this.tvSoftware6.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			}
		} catch (NoSuchFieldError e) {
			mainLayout.removeView(tvSoftware6);
		}
		try {
			if (Build.BRAND.equals("unknown")) {
				mainLayout.removeView(tvSoftware8);
			} else {
				this.tvSoftware8.setText(SensorActivity.lang[83] + ": "
						+ Build.BRAND);
				this.tvSoftware8.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			}
		} catch (NoSuchFieldError e) {
			mainLayout.removeView(tvSoftware8);
		}

		// tvSoftware9 is coloured now and filled later by swoverThread.
		this.tvSoftware9.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		if (!heapSize.equals("0")) {
			this.tvSoftware10.setText(SensorActivity.lang[85] + ": "
					+ heapSize);
			this.tvSoftware10.setBackgroundResource((n % 2 == 0) ? color1
					: color2);
			n++;
		} else {
			mainLayout.removeView(tvSoftware10);
		}

		// 4. Display
		String refreshRate = "0", pixelFormat = "0";
		// %.0f rounds the rate, so 59.94 becomes "60 Hz". A rate of 0 leaves "0" and removes
		// tvDisplay7.
		if (getWindowManager().getDefaultDisplay().getRefreshRate() > 0.0f) {
			refreshRate = String.format("%.0f Hz",
					getWindowManager().getDefaultDisplay().getRefreshRate());
		}
		PixelFormat format = new PixelFormat();
		PixelFormat.getPixelFormatInfo(getWindowManager().getDefaultDisplay()
				.getPixelFormat(), format);
		// A bitsPerPixel of 32 gives "32-bit"; 0 or less keeps "0" and removes tvDisplay8.
		if (format.bitsPerPixel > 0) pixelFormat = String.valueOf(format.bitsPerPixel) + "-bit";
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		tvDisplay.setText(SensorActivity.lang[86]);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Shows the saved best multitouch count, or "?" when no test result has been saved.
		tvDisplay9.setText(SensorActivity.lang[140]+": "+sp.getString("maxmultitouch", "?"));
		tvDisplay9.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		MultiTouchTestButton.setText(SensorActivity.lang[141]);
		tvDisplay1.setText(SensorActivity.lang[87] + ": "
				+ metrics.heightPixels);
		tvDisplay1.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvDisplay2.setText(SensorActivity.lang[88] + ": "
				+ metrics.widthPixels);
		tvDisplay2.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvDisplay3.setText(SensorActivity.lang[89] + ": "
				+ metrics.densityDpi);
		tvDisplay3.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvDisplay4.setText(SensorActivity.lang[90] + ": "
				+ metrics.density);
		tvDisplay4.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvDisplay5.setText(SensorActivity.lang[91] + ": "
				+ metrics.xdpi);
		tvDisplay5.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvDisplay6.setText(SensorActivity.lang[92] + ": "
				+ metrics.ydpi);
		tvDisplay6.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		if (!refreshRate.equals("0")) {
			tvDisplay7.setText(SensorActivity.lang[93] + ": "
					+ refreshRate);
			tvDisplay7.setBackgroundResource((n % 2 == 0) ? color1 : color2);
			n++;
		} else {
			mainLayout.removeView(tvDisplay7);
		}

		if (!pixelFormat.equals("0")) {
			tvDisplay8.setText(SensorActivity.lang[94] + ": "
					+ pixelFormat);
			tvDisplay8.setBackgroundResource((n % 2 == 0) ? color1 : color2);
			n++;
		} else {
			mainLayout.removeView(tvDisplay8);
		}

		// 5. Mobile Network
		String netType;
		// Only the listed network types get a name; any other type leaves "0" and removes
		// tvMobile3.
		switch (telServ.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			netType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			netType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			netType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			netType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			netType = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			netType = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			netType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			netType = "LTE";
			break;
		default:
			netType = "0";
			break;
		}
		tvMobile.setText(SensorActivity.lang[95]);
		// A phone number is shown only when it is non-null and longer than 4 characters.
		if (telServ.getLine1Number() != null) {
			if (telServ.getLine1Number().length() > 4) {
				tvMobile1.setText(SensorActivity.lang[96] + ": "
						+ telServ.getLine1Number());
				tvMobile1.setBackgroundResource((n % 2 == 0) ? color1 : color2);
				n++;
			} else {
				mainLayout.removeView(tvMobile1);
			}
		} else {
			mainLayout.removeView(tvMobile1);
		}
		// The operator name is shown whenever it is non-null, even when empty.
		if (telServ.getNetworkOperatorName() != null) {
			this.tvMobile2.setText(SensorActivity.lang[97] + ": "
					+ telServ.getNetworkOperatorName());
			this.tvMobile2.setBackgroundResource((n % 2 == 0) ? color1 : color2);
			n++;
		} else {
			mainLayout.removeView(tvMobile2);
		}

		// Get ip via external url
		Thread ipThread = new Thread() {
			// Waits 1 s, then reads the full response of the first lookup service byte by byte. An
			// IOException there switches to the second service. Any other failure, or a failure of
			// the second service, shows the lang[9] text. A response counts as an address only
			// when its length is 7 to 24 characters.
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					URL updateURL = new URL("http://ip-lookup-one.example/ip.php");
					URLConnection conn = updateURL.openConnection();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(30);
					int current;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					bis.close();
					// The bytes are decoded with the platform default charset.
					final String html = new String(baf.toByteArray());
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									if (html.length() > 6 && html.length() < 25) {
										tvMobile8.setText("IP: " + html);
									} else {
										tvMobile8.setText("IP: " + SensorActivity.lang[9]);
									}
								}
							}));
				} catch (IOException e) {
					// first server failed, try the second one
					try {
						URL updateURL = new URL("http://ip-lookup-two.example/ip.php");
						URLConnection conn = updateURL.openConnection();
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						ByteArrayBuffer baf = new ByteArrayBuffer(30);
						int current;
						while ((current = bis.read()) != -1) {
							baf.append((byte) current);
						}
						bis.close();
						final String html = new String(baf.toByteArray());
						mHandler.sendMessage(Message.obtain(mHandler,
								new Runnable() {
									public void run() {
										if (html.length() > 6 && html.length() < 25) {
											tvMobile8.setText("IP: " + html);
										} else {
											tvMobile8.setText("IP: " + SensorActivity.lang[9]);
										}
									}
								}));
					} catch (Exception e2) {
						mHandler.sendMessage(Message.obtain(mHandler,
								new Runnable() {
									public void run() {
										tvMobile8.setText("IP: " + SensorActivity.lang[9]);
									}
								}));
					}
				} catch (Exception e) {
					mHandler.sendMessage(Message.obtain(mHandler,
							new Runnable() {
								public void run() {
									tvMobile8.setText("IP: " + SensorActivity.lang[9]);
								}
							}));
				}
			}
		};
		ipThread.start();
		// tvMobile8 is coloured now and filled by ipThread.
		tvMobile8.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		if (!netType.equals("0")) {
			this.tvMobile3.setText(SensorActivity.lang[98] + ": " + netType);
			this.tvMobile3.setBackgroundResource((n % 2 == 0) ? color1 : color2);
			n++;
		} else {
			mainLayout.removeView(tvMobile3);
		}
		// SIM serial and neighbouring cell count are shown only with a ready SIM. Otherwise all
		// three SIM-dependent rows are removed without advancing n.
		if (telServ.getSimState() == TelephonyManager.SIM_STATE_READY) {
			tvMobile4.setText(SensorActivity.lang[99] + ": " + "OK");
			tvMobile4
					.setBackgroundResource((n % 2 == 0) ? color1 : color2);
			n++;
			// The SIM serial row appears only when the value is non-null.
			if (telServ.getSimSerialNumber() != null) {
				this.tvMobile5.setText(SensorActivity.lang[100]
						+ ": " + telServ.getSimSerialNumber());
				this.tvMobile5.setBackgroundResource((n % 2 == 0) ? color1
						: color2);
				n++;
			} else {
				mainLayout.removeView(tvMobile5);
			}
			// A null or empty neighbouring cell list removes tvMobile6.
			if (telServ.getNeighboringCellInfo() != null) {
				if (telServ.getNeighboringCellInfo().size() > 0) {
					this.tvMobile6.setText(SensorActivity.lang[101]
							+ ": "
							+ String.valueOf(telServ.getNeighboringCellInfo()
									.size()));
					this.tvMobile6.setBackgroundResource((n % 2 == 0) ? color1
							: color2);
					n++;
				} else {
					mainLayout.removeView(tvMobile6);
				}
			} else {
				mainLayout.removeView(tvMobile6);
			}
		} else {
			mainLayout.removeView(tvMobile4);
			mainLayout.removeView(tvMobile5);
			mainLayout.removeView(tvMobile6);
		}
		// tvMobile7 gets its colour here and its text from MyListener.
		this.tvMobile7.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		// 6. Wifi

		this.tvWifi5.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvWifi1.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvWifi2.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvWifi3.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;
		tvWifi4.setBackgroundResource((n % 2 == 0) ? color1 : color2);
		n++;

		// mWifiTask fills the Wi-Fi rows 200 ms later on the main thread; the rows were already
		// coloured above.
		mHandler.postDelayed(mWifiTask, 200);

	}

	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted or
	 * sent to it runs there; the background threads rely on this to touch views.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Re-enables the multitouch button 1500 ms after a tap; any exception is ignored.
	 */
	private Runnable mEnable = new Runnable() {
		public void run() {
			try {
				MultiTouchTestButton.setEnabled(true);
			} catch(Exception e) {
				// nothing
			}
		}
	};
	
	/**
	 * Polls cpu0's current frequency. Each run starts a thread that reads scaling_cur_freq, falls
	 * back to cpuinfo_cur_freq when that yields 0, and posts the tvHardware10 text. The posted
	 * Runnable schedules the next run 2000 ms later, so polling continues only while each round
	 * reaches the handler. onPause stops it by removing pending runs.
	 */
	private Runnable mCpuTask = new Runnable() {
		public void run() {

			Thread cpuinfoThread = new Thread() {

				public void run() {
					try {
						String line;
						int curcpuspd = 0;
						ProcessBuilder cmd = new ProcessBuilder(new String[] {
								"/system/bin/cat",
								"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" });
						Process process = cmd.start();
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(process.getInputStream()),
								60);
						while ((line = bufferedReader.readLine()) != null) {
	
							// The first positive reading ends the loop; 1188000 kHz shows as 1188
							// MHz.
							curcpuspd = Integer.valueOf(line) / 1000;
							if (curcpuspd > 0) break;
						}
						// Reader and process are released before any fallback process starts.
						bufferedReader.close();
						process.destroy();
						if (curcpuspd == 0) {
							cmd = new ProcessBuilder(
									new String[] {
											"/system/bin/cat",
											"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq" });
							process = cmd.start();
							bufferedReader = new BufferedReader(
									new InputStreamReader(
											process.getInputStream()), 60);
							while ((line = bufferedReader.readLine()) != null) {
	
								curcpuspd = Integer.valueOf(line) / 1000;
								if (curcpuspd > 0) break;
							}
							bufferedReader.close();
							process.destroy();
						}
						final int fcurcpuspd = curcpuspd;
						mHandler.sendMessage(Message.obtain(mHandler,
								new Runnable() {
									public void run() {
										// The text is the lang[103] label, then the MHz value, or
										// the lang[9] text when both files gave 0, then minmaxcpu.
										tvHardware10.setText(SensorActivity.lang[103]
												+ ": "
												+ (fcurcpuspd > 0 ? String
														.valueOf(fcurcpuspd) + " MHz"
														: SensorActivity.lang[9])+" "+minmaxcpu);
										mHandler.postDelayed(mCpuTask, 2000);
									}
								}));
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			};
			cpuinfoThread.start();
		}
	};

	// create onclick listeners to increase or decrease font size
	private OnClickListener createPreferenceChangeClickListener(
			final String preference, final int action) {

		// Builds a click listener that moves a preference one place along a fixed list. fontsize
		// uses 12, 15, 17 and 20, and any other preference uses the decimals 0 to 6. Action 1
		// moves up and any other action moves down. sp is captured by the listener for saving.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		final int[] fonts = { 12, 15, 17, 20 };
		final int[] decimals = { 0, 1, 2, 3, 4, 5, 6 };
		final int[] pref_arr;
		if (preference.equals("fontsize")) {
			pref_arr = fonts;
		} else {
			pref_arr = decimals;
		}
		OnClickListener imgListener = new OnClickListener() {
			public void onClick(View v) {

				int cur_val;
				int next_val;
				if (preference.equals("fontsize")) {
					cur_val = Preferences.fontsize;
				} else {
					cur_val = Preferences.decimalpoints;
				}
				next_val = cur_val;
				// Stepping finds cur_val in the list. Increasing from 15 gives 17, at 20 nothing
				// changes, and a value not in the list, such as 13, stays unchanged.
				if (action == 1) {
					if (cur_val < pref_arr[pref_arr.length - 1]) {
						for (int i = 0; i < pref_arr.length - 1; i++) {
							if (cur_val == pref_arr[i]) {
								next_val = pref_arr[i + 1];
								break;
							} else {
								next_val = cur_val;
							}
						}
					}
				} else {
					// Decreasing from 17 gives 15; at 12 nothing changes.
					if (cur_val > pref_arr[0]) {
						for (int i = 1; i < pref_arr.length; i++) {
							if (cur_val == pref_arr[i]) {
								next_val = pref_arr[i - 1];
								break;
							} else {
								next_val = cur_val;
							}
						}
					}
				}

				// Only a real change is saved. The new value is stored as a string and the static
				// Preferences value is updated. For fontsize every heading and row is resized at
				// once, with headings at 1.3 times the new size.
				if (next_val != cur_val) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(preference, String.valueOf(next_val));
					editor.commit();
					if (preference.equals("fontsize")) {
						Preferences.fontsize = next_val;
						tvHardware.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
						tvHardware1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHardware10.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMemory.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
						tvMemory1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMemory2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMemory3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
						tvSoftware1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSoftware10.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
						tvDisplay1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvDisplay9.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
						tvMobile1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile6.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile7.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMobile8.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvWifi.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize * 1.3f);
						tvWifi5.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvWifi1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvWifi2.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvWifi3.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvWifi4.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
					} else {
						Preferences.decimalpoints = next_val;
					}

				}
			}
		};
		return imgListener;
	}

	/**
	 * Fills the Wi-Fi rows from the current connection. With Wi-Fi on and a network id other than
	 * -1, it shows LAN address, MAC, link speed, RSSI and SSID. With Wi-Fi on but no network, with
	 * Wi-Fi off, or on any exception, it writes a status text into tvWifi1 and removes rows 2 to
	 * 5, which no later refresh adds back.
	 */
	private Runnable mWifiTask = new Runnable() {
		public void run() {

			try {
				if (wifi.isWifiEnabled()) {
					WifiInfo iInfo = wifi.getConnectionInfo();
					if (iInfo.getNetworkId() != -1) {
						int ipAddress = iInfo.getIpAddress();

						// getIpAddress packs the address least significant byte first, so the low
						// byte becomes the first dotted number and the high byte the last.
						tvWifi1.setText("LAN IP: "
								+ String.format("%d.%d.%d.%d", (ipAddress & 0xff),
										(ipAddress >> 8 & 0xff),
										(ipAddress >> 16 & 0xff),
										(ipAddress >> 24 & 0xff)));
						tvWifi2.setText("MAC: " + iInfo.getMacAddress());
						tvWifi3.setText("LinkSpeed: " + iInfo.getLinkSpeed() + " Mbps");
						tvWifi4.setText(SensorActivity.lang[102]+": " + iInfo.getRssi() + " db");
						tvWifi5.setText("SSID: " + iInfo.getSSID());
					} else {
						tvWifi1.setText(SensorActivity.lang[128]);
						mainLayout.removeView(tvWifi2);
						mainLayout.removeView(tvWifi3);
						mainLayout.removeView(tvWifi4);
						mainLayout.removeView(tvWifi5);
					}
				} else {
					tvWifi1.setText(SensorActivity.lang[9] + " / "
							+ SensorActivity.lang[128]);
					mainLayout.removeView(tvWifi2);
					mainLayout.removeView(tvWifi3);
					mainLayout.removeView(tvWifi4);
					mainLayout.removeView(tvWifi5);
				}
			} catch(NullPointerException ne) {
				ne.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
				mainLayout.removeView(tvWifi2);
				mainLayout.removeView(tvWifi3);
				mainLayout.removeView(tvWifi4);
				mainLayout.removeView(tvWifi5);
			} catch(IllegalArgumentException ee) {
				ee.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
				mainLayout.removeView(tvWifi2);
				mainLayout.removeView(tvWifi3);
				mainLayout.removeView(tvWifi4);
				mainLayout.removeView(tvWifi5);
			} catch(RuntimeException ee) {
				ee.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
				mainLayout.removeView(tvWifi2);
				mainLayout.removeView(tvWifi3);
				mainLayout.removeView(tvWifi4);
				mainLayout.removeView(tvWifi5);
			} catch(Exception ee) {
				ee.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
				mainLayout.removeView(tvWifi2);
				mainLayout.removeView(tvWifi3);
				mainLayout.removeView(tvWifi4);
				mainLayout.removeView(tvWifi5);
			}
		}
	};

	/**
	 * Runs on each RSSI change broadcast, registered in onResume. It first checks that
	 * SensorActivity.lang is loaded: reading lang[9] from a null array throws
	 * NullPointerException, and the activity then finishes. With a connection it refreshes only
	 * the LAN address and the signal row; rows removed by mWifiTask are not restored.
	 */
	private BroadcastReceiver mWifiInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				String myip = SensorActivity.lang[9];
			} catch (NullPointerException ne) {
				ne.printStackTrace();
				finish();
				return;
			}
			try {
				if (wifi.isWifiEnabled()) {
					WifiInfo iInfo = wifi.getConnectionInfo();
					if (iInfo.getNetworkId() != -1) {
						int ipAddress = iInfo.getIpAddress();

						tvWifi1.setText("LAN IP: "
								+ String.format("%d.%d.%d.%d",
										(ipAddress & 0xff),
										(ipAddress >> 8 & 0xff),
										(ipAddress >> 16 & 0xff),
										(ipAddress >> 24 & 0xff)));
						// The broadcast's newRssi extra is preferred. getIntExtra returns 0 when
						// the extra is missing, so the getRssi fallback runs only if reading the
						// intent throws.
						try {
							tvWifi4.setText(SensorActivity.lang[102]+": "
									+ intent.getIntExtra("newRssi", 0) + " db");
						} catch (Exception e) {
							tvWifi4.setText(SensorActivity.lang[102]+": "
									+ iInfo.getRssi() + " db");
						}
					} else {
						tvWifi1.setText(SensorActivity.lang[128]);
					}
				} else {
					tvWifi1.setText(SensorActivity.lang[9] + " / "
							+ SensorActivity.lang[128]);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
			} catch(IllegalArgumentException ee) {
				ee.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
			} catch(RuntimeException ee) {
				ee.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
			} catch(Exception ee) {
				ee.printStackTrace();
				tvWifi1.setText(SensorActivity.lang[9] + " / "
						+ SensorActivity.lang[128]);
			}
		}
	};

}
