/*
 * Main screen of a sensor readout: it lays out one row per sensor, keeps a Messenger link to the
 * bound SensorRecorderService, and redraws a row whenever the service sends what 1 with a sensor
 * code in arg1 and a decimal count in arg2. onCreate looks up views into static fields and clears
 * the sensor flags; onResume reloads preferences, starts and binds the service, picks the string
 * table, resets the text builders, then runs initiateUI to remove, show or collapse each row.
 * updateUI rebuilds a row's text from the shared SensorValuesPool and feeds the row's GraphView,
 * while per-row listeners swap text for graph. Messages 3 and 4 toggle recording; onPause sends 9
 * and unbinds.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SensorActivity extends Activity {

	/**
	 * Starts false; when true it adds the log viewer item to the options menu and suppresses the
	 * wake-lock warning dialog in onResume.
	 */
	boolean is_sa_build = false;
	
	public static float avgeventtime = 0;
	/**
	 * Copy of Preferences.language taken in onResume; 1 is the English fallback used when the
	 * lookup fails.
	 */
	public static int language = 0;
	
	/**
	 * Main-thread handler used only by quit, to post System.exit behind work already queued on the
	 * main looper.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Result of the write probe in onCreate: true only when a temp file could be created in
	 * getFilesDir and reported canWrite. When false, the ad banner is skipped, a warning toast
	 * appears, and both the device-info menu item and the map click refuse to open.
	 */
	protected static boolean testSucceeded = true;
	/**
	 * True when the donate package is signed with the same key as this app; it suppresses the ad
	 * banner in onCreate.
	 */
	public static boolean ispaid;
	/**
	 * True when the log collector package shares this app's signature; the options menu then
	 * offers LogView.
	 */
	public static boolean loger_exists;
	 
	/**
	 * Millisecond-resolution format for the clock row, fixed to Locale.US so digits and separators
	 * do not follow the device locale.
	 */
	private static SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",Locale.US);
	
	/**
	 * Progress dialog shown while the map screen starts. onCreate gives it an instance up front so
	 * onResume can call isShowing and dismiss it when the user returns, even if no map click ever
	 * happened.
	 */
	ProgressDialog dialog;

	/**
	 * Loaded from the show_wakelock_warn preference; when true, onResume writes it back as false
	 * and then shows the warning once.
	 */
	private boolean show_wakelock_warn;
	
	/**
	 * Reply address attached to registration, status and pause messages; IncomingHandler is
	 * created with the activity on the main thread, so service replies run there and may touch
	 * views directly.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Null until onServiceConnected runs; every sender catches the NullPointerException that a
	 * send before connection throws.
	 */
	Messenger mService = null;
	/**
	 * Holds the result of the latest bindService call from onResume.
	 */
	boolean isbound = false;
	
	/**
	 * Both are filled by initiateUI on each resume; provider is whatever getBestProvider returns
	 * for the Criteria there, with enabledOnly false, so a disabled provider may be chosen.
	 */
	private static LocationManager locationManager;
	private static String provider;	
	
	
	/**
	 * Ad request built once in onCreate and handed to the banner's loadAd.
	 */
	AdRequest request;
	
	/**
	 * Screen size in pixels, captured in onCreate before loadPreferences runs, because
	 * loadPreferences scales GRAPH_HEIGHT from DEVICE_HEIGHT.
	 */
	public static int DEVICE_HEIGHT;
	public static int DEVICE_WIDTH;
	
	/**
	 * Toolbar container; below API 11 the toggle image opens and closes it, from API 11 the
	 * ab_toolbartoggle action item does.
	 */
	public static AndroSensorToolbar settingsLayout;
	public static ScrollView toolbarSVContainer;
	
	// Enabled sensors
	protected static boolean location = false;
	/**
	 * Each flag is cleared in onCreate and set true by initiateUI when it shows that row;
	 * snapshotListener uses them to pick which rows to write, and onServiceConnected uses them to
	 * attach help listeners.
	 */
	protected static boolean accelerometer = false;
	protected static boolean gravity = false;
	protected static boolean linearacceleration = false;
	protected static boolean gyroscope = false;
	protected static boolean magnetic = false;
	protected static boolean orientation = false;
	protected static boolean pressure = false;
	protected static boolean light = false;
	protected static boolean proximity = false;
	protected static boolean temperature = false;
	protected static boolean humidity = false;
	protected static boolean sound = false;
	/**
	 * Set true by initiateUI when the "tim" tag is active; nothing in this class clears it after
	 * onCreate.
	 */
	protected static boolean clock = false;
	/**
	 * True only when location is active, the GPS provider is enabled, an "allnm" or "nmea" tag is
	 * present and the API is above Donut.
	 */
	protected static boolean gpsnmea = false;
	
	// TextViews
	protected static TextView 
	tvLocation,
	tvAccelerometer, 
	tvGravity,tvLinearAcceleration, tvGyroskope, 
	tvLight, tvMagnetic, tvOrientation, 
	tvPressure, tvProximity, tvTemperature, tvHumidity, tvBattery, tvSound, 
	tvGpsNmea,
	tvClock;
	
	/**
	 * Per sensor, the Img and Graphicon views toggle between text and graph through
	 * createImgClickListener, and the Help views open the description dialog from
	 * createHelpClickListener.
	 */
	protected static ImageView 
	tvAccelerometerImg,tvAccelerometerHelp,tvAccelerometerGraphicon,
	tvGravityImg,tvGravityHelp,tvGravityGraphicon,
	tvLinearAccelerationImg,tvLinearAccelerationHelp,tvLinearAccelerationGraphicon,
	tvGyroskopeImg,tvGyroskopeHelp,tvGyroskopeGraphicon,
	tvLightImg,tvLightHelp,tvLightGraphicon,
	tvMagneticImg,tvMagneticHelp,tvMagneticGraphicon,
	tvOrientationImg,tvOrientationHelp,tvOrientationGraphicon,
	tvPressureImg,tvPressureHelp,tvPressureGraphicon,
	tvProximityHelp,
	tvTemperatureImg,tvTemperatureHelp,tvTemperatureGraphicon,
	tvHumidityImg,tvHumidityHelp,tvHumidityGraphicon,
	tvSoundImg,tvSoundHelp,tvSoundGraphicon,
	tvBatteryImg,tvBatteryGraphicon,
	tvLocationHelp;
	
	/**
	 * Each graph receives mainLayout and the scroll view through setParents in onCreate;
	 * createImgClickListener sets its point count and height from GRAPH_MAX_VALUES and
	 * GRAPH_HEIGHT.
	 */
	protected static GraphView tvAccelerometerGraph,tvGyroskopeGraph,
	tvLightGraph,tvMagneticGraph,tvOrientationGraph,tvPressureGraph,
	tvTemperatureGraph,tvHumidityGraph,tvSoundGraph,
	tvGravityGraph, tvLinearAccelerationGraph,
	tvBatteryGraph;
	
	
	// Builders
	protected static StringBuilder 
	tvLocationText,
	tvAccelerometerText, 
	tvGyroskopeText, 
	tvLightText, 
	tvMagneticText,
	tvOrientationText, 
	tvPressureText, 
	tvProximityText, 
	tvBatteryText,
	tvTemperatureText,
	tvHumidityText,
	tvSoundText,
	tvClockText,
	tvGpsNmeaText,
	tvGravityText, 
	tvLinearAccelerationText;
	
	
	// Font size and decimal point buttons
	public static ImageView ivDeFont;
	/**
	 * The font and decimal buttons step the fontsize and decimalpoints preferences through fixed
	 * lists in createPreferenceChangeClickListener.
	 */
	public static ImageView ivInFont;
	public static ImageView ivDeDecimal;
	public static ImageView ivInDecimal;
	
	
	/**
	 * True when light_units is fc; onResume then labels light readings with Preferences.lunit
	 * instead of lux.
	 */
	private boolean usecandles;
	
	// Intents
	Intent serviceintent;
	
	/**
	 * Satellite counts printed on the location row built from the last known fix; onCreate resets
	 * both to 0.
	 */
	public static int lockedsats;
	
    public static long recordstart;
    public static long recordtime;
	
	// Language
	public static String[] lang;
	
	/**
	 * Defaults that loadPreferences replaces with the graphheight and graphvalues preferences,
	 * after which GRAPH_HEIGHT is scaled for tall screens.
	 */
	public static int GRAPH_HEIGHT=160;
	public static int GRAPH_MAX_VALUES=100;
    
	/**
	 * Set by loadPreferences when temperature_units is F, which is also the default; it selects
	 * tunit and the Fahrenheit conversion of the cached temperature in onResume.
	 */
	private boolean usefahr;

		
	/**
	 * Process-wide value store shared with the service side; updateUI only reads it. onResume
	 * fetches the instance again before drawing.
	 */
	public static SensorValuesPool vpool = SensorValuesPool.getInstance();
	
	public static int accelerometercoord = 1;
	/**
	 * Copied from the locationunit preference; 2 makes updateUI print coordinates through
	 * SensorRecorderService.dec2sex, any other value prints decimal degrees.
	 */
	public static int locationunit = 1;
	
	// Barometer altitudes
	
	public static double webaltitude = Double.NaN;
	/**
	 * lastwebalt is reset to 0 in onCreate and whenever initiateUI shows a cached fix; lastbaralt
	 * is stamped with SystemClock.uptimeMillis on every pressure update.
	 */
	public static long lastwebalt;
	public static long lastbaralt;
	
	
	//Temperature values
	
	protected static float Temperature = -999;
	/**
	 * Temperature holds -999 as its empty marker; once changed, onResume prints it with
	 * TemperaturesensorPower as the current draw in mA.
	 */
	protected static float TemperaturesensorPower = 0;
	
	/**
	 * Loaded from the isrecording preference, flipped by recordListener after a successful send,
	 * and overwritten by the service's reply to message 5.
	 */
	public static boolean isrecording=false;
	public static int sats;
	
	/**
	 * Clock-tick counter that thins battery graph points in updateUI; -1 means no tick has arrived
	 * yet.
	 */
	int batgrcount=-1;

	
	/**
	 * Unit suffixes chosen in onResume from the loaded preferences and appended by updateUI;
	 * unsupported collects the names of missing sensors for the menu dialog.
	 */
	protected String 
	bunit, 
	lunit, 
	gyrounit, 
	unit, 
	tunit, 
	dunit, 
	unsupported,
	spunit;
		
	/**
	 * True when distance_units is i, the default; lengths then use ft and in, and the cached fix
	 * is divided by 0.3048.
	 */
	private boolean usefeet;
	
	
	public static ImageView ivSnapshot;
	/**
	 * Shows the record or stop icon; quit also clicks it programmatically to end a running
	 * recording.
	 */
	public static ImageView ivRecord;
	/**
	 * True from onResume until onDestroy.
	 */
	public boolean isactive;
	
	/**
	 * Pressure unit code from loadPreferences: mb 1, mmHg 2, atm 3, inHg 4, Torr 5, Pascal 6, hPa
	 * 7, kPa 8. initiateUI sets 0 when the device has no pressure sensor.
	 */
	public static int pressureunit = 0;
	
    
//	-------------------------------------------- MAIN ON CREATE --------------------------------------------------------------------------------
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below; the static view fields then point
        // at this instance's views until the next onCreate overwrites them.
        setContentView(R.layout.main);
        
        
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainframeLayout);
		// Cast to AndroSensorToolbar, so the layout must declare that class for this id or the
		// cast throws.
		settingsLayout = (AndroSensorToolbar) findViewById(R.id.settingsLayout);
        ImageView ivToolbarToggle = (ImageView) findViewById(R.id.ivToolbarToggle);
        
        // Below API 11 the image toggles the toolbar. On 11+ it is hidden and
        // made unclickable, and the action bar item ab_toolbartoggle does the same job.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11 there is no action bar item, so the image does the toggling and is
            // brought to the front to stay clickable above the opened toolbar.
            ivToolbarToggle.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v ) {
                    settingsLayout.toggle();
                    v.bringToFront();
                }
    
            });
        }else{
            ivToolbarToggle.setClickable(false);
            ivToolbarToggle.setVisibility(View.INVISIBLE);
        }
        
        toolbarSVContainer = (ScrollView) findViewById(R.id.toolbarSVContainer);

		// Set Text Viewers
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		
		// Stored in static fields so updateUI, the listeners and the snapshot code can reach them;
		// each new onCreate replaces them.
		tvAccelerometer = (TextView) findViewById(R.id.tvAccelerometer);
		tvGyroskope = (TextView) findViewById(R.id.tvGyroskope);
		tvLight = (TextView) findViewById(R.id.tvLight);
		tvMagnetic = (TextView) findViewById(R.id.tvMagnetic);
		tvOrientation = (TextView) findViewById(R.id.tvOrientation);
		tvPressure = (TextView) findViewById(R.id.tvPressure);
		tvProximity = (TextView) findViewById(R.id.tvProximity);
		tvTemperature = (TextView) findViewById(R.id.tvTemperature);
		tvHumidity = (TextView) findViewById(R.id.tvHumidity);
		tvSound = (TextView) findViewById(R.id.tvSound);
		tvBattery = (TextView) findViewById(R.id.tvBattery);
		tvGravity = (TextView) findViewById(R.id.tvGravity);
		tvLinearAcceleration = (TextView) findViewById(R.id.tvLinearAcceleration);
		
		tvGpsNmea = (TextView) findViewById(R.id.tvGpsNmea);
		tvClock = (TextView) findViewById(R.id.tvClock);
		
		// The movement method lets the user scroll the view, and horizontal scrolling keeps each
		// NMEA sentence on one line instead of wrapping it.
		tvGpsNmea.setMovementMethod(new ScrollingMovementMethod());
		tvGpsNmea.setHorizontallyScrolling(true);
				
		// Set Graph Viewers
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainview);
		ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);
		tvAccelerometerGraph = (GraphView) findViewById(R.id.tvAccelerometerGraph);
		// Each graph is handed the outer layout and the scroll view; twelve graphs are wired the
		// same way, one per graphable row.
		tvAccelerometerGraph.setParents(mainLayout,scrollview);
		tvGyroskopeGraph = (GraphView) findViewById(R.id.tvGyroskopeGraph);
		tvGyroskopeGraph.setParents(mainLayout,scrollview);
		tvLightGraph = (GraphView) findViewById(R.id.tvLightGraph);
		tvLightGraph.setParents(mainLayout,scrollview);
		tvMagneticGraph = (GraphView) findViewById(R.id.tvMagneticGraph);
		tvMagneticGraph.setParents(mainLayout,scrollview);
		tvOrientationGraph = (GraphView) findViewById(R.id.tvOrientationGraph);
		tvOrientationGraph.setParents(mainLayout,scrollview);
		tvPressureGraph = (GraphView) findViewById(R.id.tvPressureGraph);
		tvPressureGraph.setParents(mainLayout,scrollview);
		tvTemperatureGraph = (GraphView) findViewById(R.id.tvTemperatureGraph);
		tvTemperatureGraph.setParents(mainLayout,scrollview);
		tvHumidityGraph = (GraphView) findViewById(R.id.tvHumidityGraph);
		tvHumidityGraph.setParents(mainLayout,scrollview);
		tvSoundGraph = (GraphView) findViewById(R.id.tvSoundGraph);
		tvSoundGraph.setParents(mainLayout,scrollview);
		tvGravityGraph = (GraphView) findViewById(R.id.tvGravityGraph);
		tvGravityGraph.setParents(mainLayout,scrollview);
		tvLinearAccelerationGraph = (GraphView) findViewById(R.id.tvLinearAccelerationGraph);
		tvLinearAccelerationGraph.setParents(mainLayout,scrollview);
		tvBatteryGraph = (GraphView) findViewById(R.id.tvBatteryGraph);
		tvBatteryGraph.setParents(mainLayout,scrollview);
		
		
		// Set Image viewers
		tvAccelerometerImg = (ImageView) findViewById(R.id.tvAccelerometerImg);
		// Row icons, graph icons and help icons are only looked up here; their click listeners are
		// attached later by initiateUI, onResume and onServiceConnected, depending on which
		// sensors are active.
		tvGyroskopeImg = (ImageView) findViewById(R.id.tvGyroskopeImg);
		tvLightImg = (ImageView) findViewById(R.id.tvLightImg);
		tvMagneticImg = (ImageView) findViewById(R.id.tvMagneticImg);
		tvOrientationImg = (ImageView) findViewById(R.id.tvOrientationImg);
		tvPressureImg = (ImageView) findViewById(R.id.tvPressureImg);
		tvTemperatureImg = (ImageView) findViewById(R.id.tvTemperatureImg);
		tvHumidityImg = (ImageView) findViewById(R.id.tvHumidityImg);
		tvSoundImg = (ImageView) findViewById(R.id.tvSoundImg);
		tvGravityImg = (ImageView) findViewById(R.id.tvGravityImg);
		tvLinearAccelerationImg = (ImageView) findViewById(R.id.tvLinearAccelerationImg);
		tvBatteryImg = (ImageView) findViewById(R.id.tvBatteryImg);
		
		tvAccelerometerGraphicon = (ImageView) findViewById(R.id.ivAccelerometerGraphicon);
		tvGyroskopeGraphicon = (ImageView) findViewById(R.id.ivGyroskopeGraphicon);
		tvLightGraphicon = (ImageView) findViewById(R.id.ivLightGraphicon);
		tvMagneticGraphicon = (ImageView) findViewById(R.id.ivMagneticGraphicon);
		tvOrientationGraphicon = (ImageView) findViewById(R.id.ivOrientationGraphicon);
		tvPressureGraphicon = (ImageView) findViewById(R.id.ivPressureGraphicon);
		tvTemperatureGraphicon = (ImageView) findViewById(R.id.ivTemperatureGraphicon);
		tvHumidityGraphicon = (ImageView) findViewById(R.id.ivHumidityGraphicon);
		tvSoundGraphicon = (ImageView) findViewById(R.id.ivSoundGraphicon);
		tvGravityGraphicon = (ImageView) findViewById(R.id.ivGravityGraphicon);
		tvLinearAccelerationGraphicon = (ImageView) findViewById(R.id.ivLinearAccelerationGraphicon);
		tvBatteryGraphicon = (ImageView) findViewById(R.id.ivBatteryGraphicon);
		
		
		tvLocationHelp = (ImageView) findViewById(R.id.ivLocationHelp);
		tvAccelerometerHelp = (ImageView) findViewById(R.id.ivAccelerometerHelp);
		tvGyroskopeHelp = (ImageView) findViewById(R.id.ivGyroskopeHelp);
		tvLightHelp = (ImageView) findViewById(R.id.ivLightHelp);
		tvMagneticHelp = (ImageView) findViewById(R.id.ivMagneticHelp);
		tvOrientationHelp = (ImageView) findViewById(R.id.ivOrientationHelp);
		tvPressureHelp = (ImageView) findViewById(R.id.ivPressureHelp);
		tvProximityHelp = (ImageView) findViewById(R.id.ivProximityHelp);
		tvTemperatureHelp = (ImageView) findViewById(R.id.ivTemperatureHelp);
		tvHumidityHelp = (ImageView) findViewById(R.id.ivHumidityHelp);
		tvSoundHelp = (ImageView) findViewById(R.id.ivSoundHelp);
		tvGravityHelp = (ImageView) findViewById(R.id.ivGravityHelp);
		tvLinearAccelerationHelp = (ImageView) findViewById(R.id.ivLinearAccelerationHelp);
		
		// Placeholder dialog built with the application context; the map click replaces it with
		// one from ProgressDialog.show.
		dialog = new ProgressDialog(getApplicationContext());
		
	// Buttons Defined
		PackageManager manager = getPackageManager();
		ivRecord = (ImageView) findViewById(R.id.ivRecord);
		// Both buttons use listener fields declared further down, which exist before onCreate
		// because field initializers run at construction.
		ivRecord.setOnClickListener(recordListener);
		
		ivSnapshot = (ImageView) findViewById(R.id.ivSnapshot);
		ivSnapshot.setOnClickListener(snapshotListener);
		
		ivDeDecimal = (ImageView) findViewById(R.id.ivDeDecimal);
		// Action 2 steps decimalpoints down and action 1 steps it up; the font buttons below use
		// the same codes for fontsize.
		ivDeDecimal.setOnClickListener(createPreferenceChangeClickListener("decimalpoints",2));
		
		ivInDecimal = (ImageView) findViewById(R.id.ivInDecimal);
		ivInDecimal.setOnClickListener(createPreferenceChangeClickListener("decimalpoints",1));
		
		
		ivDeFont = (ImageView) findViewById(R.id.ivDeFont);
		ivDeFont.setOnClickListener(createPreferenceChangeClickListener("fontsize",2));
		
		ivInFont = (ImageView) findViewById(R.id.ivInFont);
		ivInFont.setOnClickListener(createPreferenceChangeClickListener("fontsize",1));
		
		
	// Check full donation
		
        ispaid = false;
        
        // checkSignatures compares the signing keys of both packages; if the donate package is
        // absent the result is not SIGNATURE_MATCH, so ispaid stays false.
        if (manager.checkSignatures("com.dalrotor.androsensor", "com.dalrotor.androsensordonate") == PackageManager.SIGNATURE_MATCH) {
        	ispaid=true;
        }

        loger_exists = false;
        // Same signature test for the log collector package, which decides whether LogView is
        // offered in the menu.
        if (manager.checkSignatures("com.dalrotor.androsensor", "com.dalrotor.androsensor_logcollector") == PackageManager.SIGNATURE_MATCH) {
        	loger_exists=true;
        }
        
        // Check write permission in the files dir
        
        File filesDir = getFilesDir();

        // getFilesDir can return null, which counts as a failed probe without trying any file.
        if (filesDir == null)
        	testSucceeded=false;
        else {
        	File testFile;
			try {
				// Creates a temp file with prefix upd and suffix check in the files dir, records
				// canWrite and deletes it again; an IOException from creation marks the probe
				// failed.
				testFile = File.createTempFile("upd", "check", filesDir);
	        	testSucceeded=testFile.canWrite();
	        	testFile.delete();
			} catch (IOException e) {
				testSucceeded=false;
			}    	
        }
        
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixel size of the default display at creation; a later rotation does not update these
		// values.
		DEVICE_WIDTH = metrics.widthPixels;
		DEVICE_HEIGHT = metrics.heightPixels;
		
		
		// Sets a threshold on androsensorMainScrollView to 30% of the screen width, capped at 300
		// pixels: 720 px wide gives 216, 1080 px gives 324 and is capped to 300.
		androsensorMainScrollView.threshold = Math.round(DEVICE_WIDTH * 0.3f);
		if (androsensorMainScrollView.threshold > 300)
			androsensorMainScrollView.threshold = 300;
		
        
        // Ads are only attempted for the unpaid build when the write probe succeeded; an unpaid
        // build with a failed probe gets the warning toast instead.
        if (!ispaid && testSucceeded) {
	        try{

	        	WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
	        	
	        	// The banner needs a writable cache dir and an available WebView database;
	        	// otherwise no banner is added. Any exception during setup is swallowed, so ad
	        	// failures cannot stop onCreate.
	        	if (getCacheDir().canWrite() && webViewDB != null) {
		        	
	        		AdView adView = new AdView(this);
		            adView.setAdSize(AdSize.BANNER);
		            adView.setAdUnitId(getString(R.string.admobId));
		        	layout.addView(adView);
		       
		            // The banner is made non-focusable and added to mainframeLayout before the
		            // request is loaded.
		            adView.setFocusable(false);
		            
		        	request = new AdRequest.Builder().build();
		            adView.loadAd(request);
	        	}
	        	
	        } catch (NullPointerException e) {
	        } catch (Exception e) {
	        
	        }
        } else if (!ispaid && !testSucceeded) {
			Toast.makeText(this, "An issue has occured. AndroSensor may not function properly until you uninstall and reinstall.", Toast.LENGTH_LONG).show();
        }
        
        
    
	// Create AndroSensor Dir On Sd if it does not exist!

		File storageDir = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name));

		
		// A plain file with the folder's name is deleted and replaced by a directory; an existing
		// directory is left untouched.
		if (storageDir.exists()){
		    if(!storageDir.isDirectory()){
		        storageDir.delete();
		        storageDir.mkdir();
		    }
		}
		else {
		    // mkdir creates only the last level; its result is logged and nothing else depends on
		    // it here.
		    boolean success = storageDir.mkdir();
		    if (success) {
		  		debug("AndroSensor directory created successfully.");
		    } else { 
		  		debug("An error occured while creating AndroSensor directory.");
		    }
		}
		
		// These flags are statics that live as long as the process, so they are cleared here;
		// initiateUI sets them again in onResume for the rows it shows.
		usefeet=false;
		usefahr=false;
		usecandles=false;
		isrecording=false;
		accelerometer=false;
		gyroscope=false;
		light=false;
		magnetic=false;
		orientation=false;
		proximity=false;
		pressure=false;
		temperature=false;
		humidity=false;
		location=false;
		sound=false;
		gravity=false;
		linearacceleration=false;
		gpsnmea = false;
		
		// Must follow the DisplayMetrics read above, because GRAPH_HEIGHT scaling in
		// loadPreferences depends on DEVICE_HEIGHT.
		loadPreferences();
		// loadPreferences always sets debugmode to true, so this and later debug calls always log.
		if (Preferences.debugmode) debug(" <---- ANDROSENSOR DEBUG SESSION START ----> ");
		
		lastwebalt = 0;
		lastbaralt = 0;
	    
	    sats=0;
	    lockedsats=0;
	    
    	// Gives lang a value right away; onResume replaces it with the table for the configured
    	// language.
    	lang=getResources().getStringArray(R.array.english);
		
		if (Preferences.debugmode) debug("OnCreate finished, AndroSensor bundle loaded.");
		
	 }
    
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and rebuilt on every prepare, so items are not added twice. From
        // Honeycomb on, the XML menu supplies the action bar items first.
        menu.clear();
        // Inflating R.menu.menu supplies the ab_settings and ab_toolbartoggle items that
        // onOptionsItemSelected handles.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {  
        MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
        }
        if (Preferences.debugmode) debug("Preparing options menu.");
		try {
			
			// Each item's title is an entry of the current lang table, so the menu follows the
			// language picked in onResume.
			MenuItem item1 = menu.add(lang[25]);
			item1.setIcon(R.drawable.ic_menu_preferences);
			// Items carrying an intent start that activity when chosen, without any code in
			// onOptionsItemSelected.
			Intent myIntent1 = new Intent(this, Preferences.class);
			item1.setIntent(myIntent1);

			// The device-info item needs API 7 and a passed write probe; with a failed probe the
			// warning toast appears each time the menu is prepared.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1)
				if (testSucceeded) {
					MenuItem item2 = menu.add(lang[55]);
					item2.setIcon(R.drawable.ic_menu_info_details);
					Intent myIntent2 = new Intent(this, DeviceInfo.class);
					item2.setIntent(myIntent2);
				} else 
					Toast.makeText(this, "An issue has occured. AndroSensor may not function properly until you uninstall and reinstall.", Toast.LENGTH_LONG).show();
			
			// The log viewer is offered only when the collector package is installed with a
			// matching signature or is_sa_build is set.
			if (loger_exists || is_sa_build) {
				MenuItem item3 = menu.add(lang[49]);
				item3.setIcon(R.drawable.ic_menu_view);
				Intent myIntent3 = new Intent(this, LogView.class);
				item3.setIntent(myIntent3);
			}
			
			// Shows the list of missing sensors that initiateUI collected in unsupported;
			// returning false lets the menu continue its default handling, which has no intent to
			// start here.
			MenuItem item5 = menu.add(lang[118]);
			item5.setIcon(R.drawable.ic_menu_manage);
			item5.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			public boolean onMenuItemClick(MenuItem item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SensorActivity.this);
			builder.setMessage(unsupported)
				   .setCancelable(false)
				   .setNeutralButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
			return false;
			
			}});
			
			

			MenuItem item4 = menu.add(lang[26]);
			item4.setIcon(R.drawable.ic_menu_help);
			Intent myIntent4 = new Intent(this, About.class);
			item4.setIntent(myIntent4);
			
			
			
			// The exit item goes through quit, which ends recording and the whole process rather
			// than just this activity.
			MenuItem item6 = menu.add(lang[148]);
			item6.setIcon(R.drawable.ic_menu_close_clear_cancel);
			item6.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			public boolean onMenuItemClick(MenuItem item) {
			quit();
			return true;
			}});
			
		} catch (NullPointerException e) {
			// A NullPointerException, such as an unset lang table, stops adding items but the menu
			// is still shown.
			if (Preferences.debugmode) debug("Error while preparing options menu.");
		}
		return true;
		
	}
	
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	// Only the two action bar ids from R.menu.menu are handled here; every other item falls to the
	// default branch and its own listener or intent does the work.
	boolean handled = true;
	switch (item.getItemId()) {
		case R.id.ab_settings:
	        this.startActivity(new Intent(this, com.dalrotor.androsensor.Preferences.class));
	        break;

		case R.id.ab_toolbartoggle:
			// Same toggle the pre-Honeycomb toggle image performs.
			settingsLayout.toggle();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
	}
    return handled;
	} 
	
	
	/**
	 * Ends recording, unbinds and stops the service, finishes the activity and then exits the
	 * process.
	 */
	public void quit() {
		if (Preferences.debugmode) debug("App is being brutally killed..");
		// Stop recording before exiting
		if (isrecording)
			try {
			// performClick runs recordListener at once, so message 4 is sent while the binding is
			// still open; a failure only shows the lang[135] toast.
			ivRecord.performClick();
			} catch (Exception e1) {
			Toast.makeText(getBaseContext(), lang[135], Toast.LENGTH_LONG).show();
			e1.printStackTrace();
			}
		// unbindService follows the bind from onResume, and stopService ends the service started
		// there, so it does not outlive the process exit.
		unbindService(mConnection);
		stopService(serviceintent);
		finish();
		// Ends the whole process, so static fields, including the sensor flags, start fresh on the
		// next launch. The exit waits in the main queue behind the stop message, so the service
		// writes the recording first.
		mHandler.post(new Runnable() {
			public void run() {
				System.exit(0);
			}
		});
	 } 
	
	
//---------------------------------- ON RESUME -------------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reloaded on every resume, so changes made on the Preferences screen take
		// effect when the user comes back.
		loadPreferences();
		
		if (Preferences.debugmode) debug("starting onResume");
		
		// Closes the progress dialog left from launching the map screen.
		if (dialog.isShowing()) dialog.dismiss();
		
		
		// Locking uses the current shape: a wider screen requests landscape, otherwise portrait.
		// Unlocked follows the sensor.
		if (Preferences.lockorient) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Example: on a 1280x720 display held in landscape, width exceeds height and the
			// screen is locked to landscape.
			if (dm.widthPixels > dm.heightPixels) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		if (Preferences.debugmode) debug("set requested orientation");
		
        // The preference is written as false before the dialog is built, so the warning appears
        // only once per setting of the flag.
        if (show_wakelock_warn && !is_sa_build) {

    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putBoolean("show_wakelock_warn", false);
		    editor.commit();
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Sensor Recorder Warning")
		    	   .setMessage("Recording service may have misbehaved due to device sleep.\nYou may install \"AndroSensor Keep Awake\" addon to prevent this issue.")
			       .setCancelable(true)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.dalrotor.androsensor_keepawake"));
							// The OK button opens a store page through an ACTION_VIEW intent;
							// without an app to handle it, the exception is ignored and nothing
							// happens.
							try { startActivity(intent); } catch (ActivityNotFoundException e) {} // no app store
			           }
			       })
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                //  Cancel the dialog
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
        	  	
        }
        
        LinearLayout tvLocationcont2 = (LinearLayout) findViewById(R.id.tvLocationcont2);
        
        LinearLayout tvLocationcont3 = (LinearLayout) findViewById(R.id.tvLocationcont3);

        // getApplicationInfo throws NameNotFoundException when the maps package named below is not
        // installed, which leaves the flag false.
        boolean isGoogleMapsInstalled=false;
	    try
	    {
	    	getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
	    	isGoogleMapsInstalled=true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	    }

	    if (isGoogleMapsInstalled) {

	        // With maps present, tapping the location block shows a progress dialog and opens
	        // Mapview for a result; onResume dismisses the dialog on return.
	        tvLocationcont3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (testSucceeded) {
					dialog = ProgressDialog.show(SensorActivity.this, "AndroSensor",lang[144], true);
				
				try {
					Intent myIntent = new Intent(v.getContext(), Mapview.class);
					startActivityForResult(myIntent, 0);
				} catch (NoClassDefFoundError e) {
					if (dialog.isShowing()) dialog.dismiss();
					Toast.makeText(SensorActivity.this, "Google Map API "+lang[9], Toast.LENGTH_LONG).show();
				} catch (Exception e){
					if (dialog.isShowing()) dialog.dismiss();
					Toast.makeText(SensorActivity.this, "Google Map API "+lang[9], Toast.LENGTH_LONG).show();
				}
					
				} else {
					Toast.makeText(SensorActivity.this, "An issue has occured. AndroSensor may not function properly until you uninstall and reinstall.", Toast.LENGTH_LONG).show();
				}
			}
	        	
	        });
	    } else {
	        LinearLayout tvLocationcont3pad = (LinearLayout) findViewById(R.id.tvLocationcont3pad);

	        // Without maps, the padding view is removed from tvLocationcont2, so the clickable map
	        // block disappears.
	        tvLocationcont2.removeView(tvLocationcont3pad);
	    }
        
		
		// Start Recorder Service
		isactive = true;    
		// The service is started before binding so it keeps running after unbind in onPause; only
		// quit stops it. isRecorderServiceRunning avoids a second start call.
		serviceintent = new Intent(this, SensorRecorderService.class);
		if (!isRecorderServiceRunning())
			startService(serviceintent);
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later through
		// mConnection.
		isbound=bindService(serviceintent, mConnection, Context.BIND_AUTO_CREATE);

		// Fetched again here so vpool is the current singleton before any update is drawn.
		vpool = SensorValuesPool.getInstance();
		
		try {
			language = Preferences.language;
		} 
		// Catch error under which language is missing.. just do English
		catch (NullPointerException e) {
			Preferences.language=1;
			language = 1;
		}
		// Language numbers 1 to 19 match those that loadPreferences derives from the device
		// locale; any other value falls back to the English table.
		switch (Preferences.language) {
		case 1:
			lang=getResources().getStringArray(R.array.english);
			break;
		case 2:
			lang=getResources().getStringArray(R.array.greek);
			break;
		case 3:
			lang=getResources().getStringArray(R.array.italian);
			break;
		case 4:
			lang=getResources().getStringArray(R.array.russian);
			break;
		case 5:
			lang=getResources().getStringArray(R.array.spanish);
			break;
		case 6:
			lang=getResources().getStringArray(R.array.french);
			break;
		case 7:
			lang=getResources().getStringArray(R.array.hungarian);
			break;
		case 8:
			lang=getResources().getStringArray(R.array.german);
			break;
		case 9:
			lang=getResources().getStringArray(R.array.portuguese);
			break;
		case 10:
			lang=getResources().getStringArray(R.array.romanian);
			break;
		case 11:
			lang=getResources().getStringArray(R.array.chinese);
			break;
		case 12:
			lang=getResources().getStringArray(R.array.nederlands);
			break;
		case 13:
			lang=getResources().getStringArray(R.array.swedish);
			break;
		case 14:
			lang=getResources().getStringArray(R.array.turkish);
			break;
		case 15:
			lang=getResources().getStringArray(R.array.korean);
			break;
		case 16:
			lang=getResources().getStringArray(R.array.czech);
			break;
		case 17:
			lang=getResources().getStringArray(R.array.polish);
			break;
		case 18:
			lang=getResources().getStringArray(R.array.vietnamese);
			break;
		case 19:
			lang=getResources().getStringArray(R.array.ukrainian);
			break;
		default:
			lang=getResources().getStringArray(R.array.english);
			break;
			
		}
		if (Preferences.debugmode) debug("selected language");
		// Runs after lang is chosen, because it writes the row headers from the new table and
		// creates fresh builders that initiateUI appends to.
		initialize_texts_onresume();
		


			// Unit strings are chosen before initiateUI, which labels the last known fix with
			// them; updateUI reads them on every refresh.
			if(usefahr)
				tunit=" °F";
			else
				tunit=" °C";
				
			// Feet and inches are paired, as are metres and centimetres; dunit labels proximity
			// and unit labels lengths such as altitude and accuracy.
			if (usefeet) {
				dunit=" in";
				unit=" ft";
			} else {
				dunit=" cm";
				unit=" m";
			}
			
			// With foot-candles chosen, the label is the stored light_units string, which is fc.
			if (usecandles)
				lunit=" "+Preferences.lunit;
			else
				lunit=" lux";
			
			gyrounit=Preferences.gyrounit;
			
			// A stored gyro unit of rad gives rad/s; any other value gives degrees per second.
			if (gyrounit.equalsIgnoreCase("rad"))
				gyrounit="rad/s";
			else
				gyrounit="°/s";

			
			// speedunit 1 to 4 come from the kmh, mph, ms and kn preference values in
			// loadPreferences; each picks its label from the lang table.
			if (Preferences.speedunit == 1) spunit = " " + lang[108];
			else if (Preferences.speedunit == 2) spunit = " " + lang[109];
			else if (Preferences.speedunit == 3) spunit = " " + lang[110];
			else if (Preferences.speedunit == 4) spunit = " " + lang[120];
			
			bunit=Preferences.bunit;
			
		 // Units must be set before this call, because initiateUI labels the cached location fix
		 // with unit.
		 initiateUI();
			
			// initiateUI appended status text to the builders, so the rows are refreshed from them
			// here.
			tvAccelerometer.setText(tvAccelerometerText.toString());
			tvGyroskope.setText(tvGyroskopeText.toString());
			tvLight.setText(tvLightText.toString());
			tvMagnetic.setText(tvMagneticText.toString());
			tvOrientation.setText(tvOrientationText.toString());
			tvPressure.setText(tvPressureText.toString());
			tvProximity.setText(tvProximityText.toString());
			tvTemperature.setText(tvTemperatureText.toString());
			tvHumidity.setText(tvHumidityText.toString());
			tvSound.setText(tvSoundText.toString());
			tvGravity.setText(tvGravityText.toString());
			tvLinearAcceleration.setText(tvLinearAccelerationText.toString());
			tvBattery.setText(tvBatteryText.toString());
			tvGpsNmea.setText(tvGpsNmeaText.toString());
			tvClock.setText(tvClockText.toString());
			
			
			
			// Example: a cached 25 becomes (25*9)/5+32 = 77 when Fahrenheit is active; one decimal
			// is shown for both the current and the temperature.
			if (Temperature != -999) {
				float temperature = Temperature;
				
				if(usefahr) temperature =((temperature*9)/5)+32;
						
				tvTemperature.setText(lang[6]+": ( "+String.format("%.1f", TemperaturesensorPower) +" mA )\n\t"+String.format("%.1f",temperature) +tunit);
			}
			
			// readsound is 2 exactly when "sou" is active, so both tests select the same case; the
			// sound row's listeners are wired here instead of in initiateUI, and its text says
			// unavailable until the first 112 update.
			if (Preferences.readsound == 2 && Preferences.active_sensors.contains("sou")) {
				
				tvSoundImg.setOnClickListener(createImgClickListener(112));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivSoundCloseGraph);  
				tclosebtn.setOnClickListener(createImgClickListener(112));	
				
				tvSoundGraphicon.setOnClickListener(createImgClickListener(112));
				tvSoundHelp.setOnClickListener(createHelpClickListener(112));
				
				tvSoundText.setLength(0);
				tvSoundText.append(SensorActivity.lang[7]).append(": \n\t").append(SensorActivity.lang[9]);
				tvSound.setText(tvSoundText.toString());
			}
			
        if (Preferences.debugmode) debug("onResume process finished");
			
    }

    @Override
    protected void onPause() {
        super.onPause();
        
		try
        {
        	// Ask the service to stop listening to the sensors
        	Message msg = Message.obtain(null, 9);
            // The reply address lets the service tell which client is pausing.
            msg.replyTo = mMessenger;
            mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
        
        // Pairs with the bindService in onResume; the service keeps running because it was also
        // started with startService.
        unbindService(mConnection);

		if (Preferences.debugmode) debug("Finished onPause process....");

	}

    @Override
    protected void onStop() {
        super.onStop();
		if (Preferences.debugmode) debug("OnStop process called....");
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so other code can see that this activity instance has gone.
        isactive = false;
		if (Preferences.debugmode) debug("OnDestroy process called....");

    }
    
  

	/**
	 * Reads every stored preference into the static Preferences fields and this activity's unit
	 * flags. It first derives a language number from the device locale, which is used only when no
	 * languages value is stored; that value and the active_sensors list are then written back, so
	 * later runs reuse them. Unparsable numeric strings make Integer.parseInt throw
	 * NumberFormatException.
	 */
	private void loadPreferences() {
		
		int mLocale;
		
		try {
			
		// getDisplayLanguage returns the language name in the device's own language, so each test
		// compares against the native name: English is 1, Greek 2, and so on to 19. Chinese names
		// are matched by their first character and two others by substring.
		if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("English")) mLocale=1;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Ελληνικά")) mLocale=2;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Italiano")) mLocale=3;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Русский")) mLocale=4;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Español")) mLocale=5;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Français")) mLocale=6;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Magyar")) mLocale=7;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Deutsch")) mLocale=8;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Português")) mLocale=9;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Română")) mLocale=10;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().indexOf("中")==0) mLocale=11;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Nederlands")) mLocale=12;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Svenska")) mLocale=13;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Türkçe")) mLocale=14;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("한국어")) mLocale=15;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Čeština")) mLocale=16;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Polski")) mLocale=17;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().indexOf("Việt")>=0) mLocale=18;
		else if (getResources().getConfiguration().locale.getDisplayLanguage().indexOf("Українська")>=0) mLocale=19;
		else mLocale=1;

		}catch (NullPointerException e) {
			// Any lookup failure on the locale falls back to English, number 1.
			mLocale=1;
			e.printStackTrace();
		}catch (IllegalArgumentException e) {
			mLocale=1;
			e.printStackTrace();
		}catch (RuntimeException e) {
			mLocale=1;
			e.printStackTrace();
		}catch (Exception e) {
			mLocale=1;
			e.printStackTrace();
		}

		// readAgain false means the XML defaults are applied only when they have not been applied
		// before, so stored user values are never overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		Preferences.update_interval = Integer.parseInt(sp.getString("update_interval", "5"));
		Preferences.unavailable = sp.getBoolean("show_unavailable", true);
		Preferences.tunit = sp.getString("temperature_units", "F");
		Preferences.graphvalues = Integer.parseInt(sp.getString("graphvalues", "100"));
		Preferences.graphheight = Integer.parseInt(sp.getString("graphheight", "160"));
		Preferences.accelerometercoord = Integer.parseInt(sp.getString("accelerometercoord", "1"));
		
		Preferences.locationunit = Integer.parseInt(sp.getString("locationunit", "1"));
		Preferences.baraltitudepref = sp.getString("baraltitude", "disabled");
		
		// Both pool values are reset on each load, so a switch to disabled or start leaves the
		// sea-level pressure at 0.
		vpool.SeaLevelPressureValue = 0;
		vpool.BarometerAltitudeRate = 0;
		
		// A purely numeric setting is taken as the sea-level pressure itself; "1013" gives 1013.0,
		// while "disabled" and "start" fail the pattern and keep 0.
		if ((Preferences.baraltitudepref).matches("^\\d+$")) vpool.SeaLevelPressureValue = Float.parseFloat(Preferences.baraltitudepref);
		// "api" keeps the sea level that the service's weather fetch found last.
		if (Preferences.baraltitudepref.equalsIgnoreCase("api")) vpool.SeaLevelPressureValue = vpool.WeatherSeaLevelValue;
		
		locationunit = Integer.parseInt(sp.getString("locationunit", "1"));
		
		// Example: with graphheight 160 on a 1280-pixel-tall display, GRAPH_HEIGHT becomes 320; on
		// a 960-pixel display it becomes 240; below 900 it stays 160.
		GRAPH_MAX_VALUES = Preferences.graphvalues;
		GRAPH_HEIGHT = Preferences.graphheight;
		
		// Only screens shorter than the chosen height, but over 100 pixels, use this clamp: an
		// 150-pixel height with graphheight 160 gives 70.
		if (DEVICE_HEIGHT > 100 && DEVICE_HEIGHT < GRAPH_HEIGHT) GRAPH_HEIGHT = DEVICE_HEIGHT - 80;

		if (DEVICE_HEIGHT > 1200) GRAPH_HEIGHT = Preferences.graphheight*2;
		else if 
		(DEVICE_HEIGHT > 900) GRAPH_HEIGHT = (int) (Preferences.graphheight*1.5);
		
		// Fahrenheit is also the default when temperature_units has never been set.
		if (Preferences.tunit.equalsIgnoreCase("F")) usefahr = true;
		else usefahr = false;
		
		Preferences.lunit = sp.getString("light_units", "lux");
		Preferences.gyrounit = sp.getString("gyro_units", "rad");
		
		if (Preferences.lunit.equalsIgnoreCase("fc")) usecandles = true; else usecandles=false;
		
		Preferences.bunit = sp.getString("pressure_units", "hPa");
		// Each matching unit overwrites pressureunit, so the default hPa ends as 7; an unmatched
		// string leaves the previous code in place.
		if (Preferences.bunit.equalsIgnoreCase("mb")) pressureunit = 1;
		
		if (Preferences.bunit.equalsIgnoreCase("mmHg")) pressureunit = 2;
		if (Preferences.bunit.equalsIgnoreCase("atm")) pressureunit = 3;
		if (Preferences.bunit.equalsIgnoreCase("inHg")) pressureunit = 4;
		if (Preferences.bunit.equalsIgnoreCase("Torr")) pressureunit = 5;
		if (Preferences.bunit.equalsIgnoreCase("Pascal")) pressureunit = 6;
		if (Preferences.bunit.equalsIgnoreCase("hPa")) pressureunit = 7;
		if (Preferences.bunit.equalsIgnoreCase("kPa")) pressureunit = 8;
		
		Preferences.dunit = sp.getString("distance_units", "i");
		
		if (Preferences.dunit.equalsIgnoreCase("i")) usefeet = true; else usefeet=false;
		
		Preferences.striped = sp.getBoolean("striped", false);
		Preferences.csvformat = sp.getString("csvformat", ";");
		// Any separator other than a comma is stored as a semicolon, so only two CSV separators
		// are possible.
		if (Preferences.csvformat.equalsIgnoreCase(",")) Preferences.csvformat = ","; else Preferences.csvformat = ";";
		// Stored as an int, unlike most other numeric settings here that are kept as strings and
		// parsed.
		Preferences.recordinterval = sp.getInt("recordinterval", 500);
		Preferences.screenon = sp.getBoolean("screenon", false);
		Preferences.lockorient = sp.getBoolean("lockorient", false);
		Preferences.showhelp = sp.getBoolean("showhelp", false);
		
		Preferences.readsoundinit = Integer.parseInt(sp.getString("readsoundinit", "120"));
		// The stored languages value wins over the locale; mLocale is only the default when the
		// key is missing.
		Preferences.language = Integer.parseInt(sp.getString("languages", Integer.toString(mLocale)));

		
		// Restores the recording state stored in preferences; the service's reply to message 5
		// corrects it after binding.
		isrecording = sp.getBoolean("isrecording", false);
		
		// Default font size 15 and decimals 4 are members of the lists used by the step buttons,
		// so both can step from the defaults.
		Preferences.fontsize = Integer.parseInt(sp.getString("fontsize", "15"));
		Preferences.decimalpoints = Integer.parseInt(sp.getString("decimalpoints", "4"));
		
		// The default sensor list grows with the API: below 9 it has no gra or lin tags, below 12
		// no tem tag. Tags are joined by XXX and tested elsewhere with contains.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			Preferences.active_sensors = sp.getString("active_sensors", "accXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXlocXXXtim");
		else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
			Preferences.active_sensors = sp.getString("active_sensors", "accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXlocXXXtim");
			else
				Preferences.active_sensors = sp.getString("active_sensors", "accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXtemXXXlocXXXtim");
		
		// Writing the defaults back makes them the stored values, so later reads no longer depend
		// on the API branch above.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("languages", Integer.toString(Preferences.language));
		editor.putString("active_sensors", Preferences.active_sensors);
		editor.commit();

		String spunit = sp.getString("spunit", "kmh");
		
		// Debug logging is forced on here on every load, whatever the stored preferences say.
		Preferences.debugmode = true;
		Preferences.readsound = 1;
		// readsound is 2 when the sound tag is active, else 1; onResume checks it before wiring
		// the sound row.
		if (Preferences.active_sensors.contains("sou")) Preferences.readsound = 2;
		
		// Only these four strings set speedunit; any other stored value leaves the previous
		// setting.
		if (spunit.equalsIgnoreCase("kmh")) Preferences.speedunit = 1;
		else if (spunit.equalsIgnoreCase("mph")) Preferences.speedunit = 2;
		else if (spunit.equalsIgnoreCase("ms")) Preferences.speedunit = 3;
		else if (spunit.equalsIgnoreCase("kn")) Preferences.speedunit = 4;
		
		
		show_wakelock_warn = sp.getBoolean("show_wakelock_warn", false);
		
		if (Preferences.debugmode) debug("Successfully loaded user preferences");
    }

	
	/**
	 * Reapplies graph and text heights for each of the twelve graphable rows after a configuration
	 * change, whose LayoutParams may need resetting.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Each iteration pairs one graph with its text frame by index; the sound pair is the
		// starting default and is also case 7.
		for (int i = 0; i < 12; i++) {
			
			GraphView tvGraph = tvSoundGraph;
			FrameLayout tv = (FrameLayout) findViewById(R.id.flSound);
			
			switch (i) {
				case 0:
					tvGraph = tvAccelerometerGraph;
					tv = (FrameLayout) findViewById(R.id.flAccelerometer);
					break;

				case 1:
					tvGraph = tvGyroskopeGraph;
					tv = (FrameLayout) findViewById(R.id.flGyroskope);
					break;

				case 2:
					tvGraph = tvLightGraph;
					tv = (FrameLayout) findViewById(R.id.flLight);
					break;

				case 3:
					tvGraph = tvMagneticGraph;
					tv = (FrameLayout) findViewById(R.id.flMagnetic);
					break;

				case 4:
					tvGraph = tvOrientationGraph;
					tv = (FrameLayout) findViewById(R.id.flOrientation);
					break;

				case 5:
					tvGraph = tvPressureGraph;
					tv = (FrameLayout) findViewById(R.id.flPressure);
					break;

				case 6:
					tvGraph = tvTemperatureGraph;
					tv = (FrameLayout) findViewById(R.id.flTemperature);
					break;

				case 7:
					tvGraph = tvSoundGraph;
					tv = (FrameLayout) findViewById(R.id.flSound);
					break;

				case 8:
					tvGraph = tvHumidityGraph;
					tv = (FrameLayout) findViewById(R.id.flHumidity);
					break;

				case 9:
					tvGraph = tvGravityGraph;
					tv = (FrameLayout) findViewById(R.id.flGravity);
					break;

				case 10:
					tvGraph = tvLinearAccelerationGraph;
					tv = (FrameLayout) findViewById(R.id.flLinearAcceleration);
					break;
					
				case 11:
					tvGraph = tvBatteryGraph;
					tv = (FrameLayout) findViewById(R.id.flBattery);
					break;
			}
		try {	
			// A visible graph collapses its text frame to height 0 and takes its own stored
			// HEIGHT; a hidden graph does the reverse with a wrap-content frame. A GONE graph is
			// left unchanged.
			if (tvGraph.getVisibility() == View.VISIBLE) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
				params.height = 0;
				tv.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) tvGraph.getLayoutParams();
				params.height = (int) tvGraph.HEIGHT;
				tvGraph.setLayoutParams(params);
			} else 
			if (tvGraph.getVisibility() == View.INVISIBLE) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvGraph.getLayoutParams();
				params.height = 0;
				tvGraph.setLayoutParams(params);
				
				params = (LinearLayout.LayoutParams) tv.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				tv.setLayoutParams(params);
			}
		}
		catch (NullPointerException e) {
		}
		catch (ClassCastException e) {
			
		}

	}
	// Logged after all twelve pairs have been handled.
	if (Preferences.debugmode) debug("Configuration change handled");
	}
	 public void debug(String msg) {

	 	// All debug output goes to logcat under one fixed tag.
	 	Log.d("AndroSensor Debug",msg);

	 }
	/////////////////////////////////////////////////////////// CLICK LISTENERS //////////////////////////////////////////////////
	
	private View.OnClickListener createImgClickListener(int sensor) {
		
		// Sensor codes shared with updateUI: 1 accelerometer, 2 magnetic, 3 orientation, 4
		// gyroscope, 5 light, 6 pressure, 7 temperature, 9 gravity, 10 linear acceleration, 12
		// humidity, 112 sound, 114 battery. Any other code keeps these sound defaults.
		GraphView ttvGraph = tvSoundGraph;
		FrameLayout ttv = (FrameLayout) findViewById(R.id.flSound);
		ImageView tclosebtn = (ImageView) findViewById(R.id.ivSoundCloseGraph);
		
		switch (sensor) {
			case 1: 
				ttvGraph = tvAccelerometerGraph;
				ttv = (FrameLayout) findViewById(R.id.flAccelerometer);
				tclosebtn = (ImageView) findViewById(R.id.ivAccelerometerCloseGraph);
				break;

			case 2: 
				ttvGraph = tvMagneticGraph;
				ttv = (FrameLayout) findViewById(R.id.flMagnetic);
				tclosebtn = (ImageView) findViewById(R.id.ivMagneticCloseGraph);
				break;

			case 3: 
				ttvGraph = tvOrientationGraph;
				ttv = (FrameLayout) findViewById(R.id.flOrientation);
				tclosebtn = (ImageView) findViewById(R.id.ivOrientationCloseGraph);
				break;

			case 4: 
				ttvGraph = tvGyroskopeGraph;
				ttv = (FrameLayout) findViewById(R.id.flGyroskope);
				tclosebtn = (ImageView) findViewById(R.id.ivGyroskopeCloseGraph);
				break;

			case 5: 
				ttvGraph = tvLightGraph;
				ttv = (FrameLayout) findViewById(R.id.flLight);
				tclosebtn = (ImageView) findViewById(R.id.ivLightCloseGraph);
				break;

			case 6: 
				ttvGraph = tvPressureGraph;
				ttv = (FrameLayout) findViewById(R.id.flPressure);
				tclosebtn = (ImageView) findViewById(R.id.ivPressureCloseGraph);
				break;

			case 7: 
				ttvGraph = tvTemperatureGraph;
				ttv = (FrameLayout) findViewById(R.id.flTemperature);
				tclosebtn = (ImageView) findViewById(R.id.ivTemperatureCloseGraph);
				break;

			case 9: 
				ttvGraph = tvGravityGraph;
				ttv = (FrameLayout) findViewById(R.id.flGravity);
				tclosebtn = (ImageView) findViewById(R.id.ivGravityCloseGraph);
				break;

			case 10: 
				ttvGraph = tvLinearAccelerationGraph;
				ttv = (FrameLayout) findViewById(R.id.flLinearAcceleration);
				tclosebtn = (ImageView) findViewById(R.id.ivLinearAccelerationCloseGraph);
				break;

			case 12: 
				ttvGraph = tvHumidityGraph;
				ttv = (FrameLayout) findViewById(R.id.flHumidity);
				tclosebtn = (ImageView) findViewById(R.id.ivHumidityCloseGraph);
				break;
			
			case 112: 
				ttvGraph = tvSoundGraph;
				ttv = (FrameLayout) findViewById(R.id.flSound);
				tclosebtn = (ImageView) findViewById(R.id.ivSoundCloseGraph);
			break;
			
			case 114: 
				ttvGraph = tvBatteryGraph;
				ttv = (FrameLayout) findViewById(R.id.flBattery);
				tclosebtn = (ImageView) findViewById(R.id.ivBatteryCloseGraph);
			break;
			
		}
		
		// Every call reapplies the current point count and height, so the three listeners created
		// per row leave the graph with the latest preference values.
		ttvGraph.setMaxValues(GRAPH_MAX_VALUES);
		ttvGraph.setHeight(GRAPH_HEIGHT);

		// Copied to finals so the anonymous listener below can capture the chosen views.
		final GraphView tvGraph = ttvGraph;
		final FrameLayout tv = ttv;
		final ImageView closebtn = tclosebtn;
		
		
		// At creation the current visibility is reapplied: a visible graph stays shown and is
		// activated again, while a hidden graph is collapsed, stopped and its text frame restored.
		if (tvGraph.getVisibility() == View.VISIBLE) {
			// show the graph in place of the text
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			params.height = 0;
			tv.setLayoutParams(params);
			tv.setVisibility(View.INVISIBLE);
			
			tvGraph.setVisibility(View.VISIBLE);
			tvGraph.activate();
			
			FrameLayout.LayoutParams params2	= (FrameLayout.LayoutParams) tvGraph.getLayoutParams();
			params2.height = (int) tvGraph.HEIGHT;
			tvGraph.setLayoutParams(params2);
			
			params2	= (FrameLayout.LayoutParams) closebtn.getLayoutParams();
			params2.height = LayoutParams.WRAP_CONTENT;
			params2.topMargin = 10;
			
			
		} else if (tvGraph.getVisibility() == View.INVISIBLE) {
			// show the text in place of the graph
			FrameLayout.LayoutParams params2	= (FrameLayout.LayoutParams) closebtn.getLayoutParams();
			params2.height = 0;
			params2.topMargin = 0;
			
			params2	= (FrameLayout.LayoutParams) tvGraph.getLayoutParams();
			params2.height =0;
			tvGraph.setLayoutParams(params2);
			
			tvGraph.setVisibility(View.INVISIBLE);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			tv.setVisibility(View.VISIBLE);

			tvGraph.stop();

			params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			params.height = LayoutParams.WRAP_CONTENT;
			tv.setLayoutParams(params);
		}
		
		
		// Each click toggles the row: a hidden graph becomes visible, is activated and sized to
		// its HEIGHT with the close button shown; a visible graph is collapsed, hidden and
		// stopped, and the text frame is restored.
		View.OnClickListener imgListener = new View.OnClickListener() {

			public void onClick(View v) {
			
				// Only VISIBLE and INVISIBLE are handled; a GONE graph ignores the click.
				if (tvGraph.getVisibility() == View.INVISIBLE) {
					
					// show the graph in place of the text
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
					params.height = 0;
					tv.setLayoutParams(params);
					tv.setVisibility(View.INVISIBLE);
					
					tvGraph.setVisibility(View.VISIBLE);

							tvGraph.activate();

							FrameLayout.LayoutParams params2	= (FrameLayout.LayoutParams) tvGraph.getLayoutParams();
							
							params2.height = (int) tvGraph.HEIGHT;
							tvGraph.setLayoutParams(params2);

							params2	= (FrameLayout.LayoutParams) closebtn.getLayoutParams();
							params2.height = LayoutParams.WRAP_CONTENT;
							params2.topMargin = 10;

							// The close button gets its height and 10-pixel top margin back so it
							// sits above the graph.
							closebtn.setLayoutParams(params2);
							closebtn.setVisibility(View.VISIBLE);
					
				} else if (tvGraph.getVisibility()==View.VISIBLE) {
					
					// show the text in place of the graph
					FrameLayout.LayoutParams params2	= (FrameLayout.LayoutParams) closebtn.getLayoutParams();
					params2.height = 0;
					params2.topMargin = 0;
					
					closebtn.setLayoutParams(params2);
					closebtn.setVisibility(View.INVISIBLE);
					
					params2	= (FrameLayout.LayoutParams) tvGraph.getLayoutParams();
					params2.height =0;
					tvGraph.setLayoutParams(params2);
					
					tvGraph.setVisibility(View.INVISIBLE);

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
					tv.setVisibility(View.VISIBLE);

					// stop is called after the graph is hidden so it stops taking values while the
					// text is shown.
					tvGraph.stop();

					params = (LinearLayout.LayoutParams) tv.getLayoutParams();
					params.height = LayoutParams.WRAP_CONTENT;
					tv.setLayoutParams(params);
				}
			}

		};

		return imgListener;
	}
	
	private View.OnClickListener createHelpClickListener(int sensor) {
		
		String description;
		String mExtra = "";
		int desc = 0;
		
		
		// English descriptions are the default; only languages 3, 10 and 18 have their own
		// description tables.
		String[] descriptions = getResources().getStringArray(R.array.desc_english);

		if (Preferences.language == 3) descriptions = getResources().getStringArray(R.array.desc_italian);
		if (Preferences.language == 10) descriptions = getResources().getStringArray(R.array.desc_romanian);
		if (Preferences.language == 18) descriptions = getResources().getStringArray(R.array.desc_vietnam);
		
		
		
		// Maps the sensor code to a description index: 1 to 0, 4 to 1, 5 to 2, 2 to 3, 3 to 4, 6
		// to 5, 8 to 6, 7 to 7, 112 to 8, 113 to 9, 12 to 10, 9 to 11, 10 to 12. Unknown codes use
		// index 9 like location.
		switch (sensor) {
			case 1: desc = 0; mExtra=vpool.AccelerometerExtra;	break;
			case 4: desc = 1; mExtra=vpool.GyroskopeExtra;		break;
			case 5: desc = 2; mExtra=vpool.LightExtra;		    break;
			case 2: desc = 3; mExtra=vpool.MagneticExtra;		break;
			case 3: desc = 4; mExtra=vpool.OrientationExtra;    break;
			case 6: desc = 5; mExtra=vpool.PressureExtra;		break;
			case 8: desc = 6; mExtra=vpool.ProximityExtra;		break;
			case 7: desc = 7; 						            break;
			case 12:desc = 10; mExtra=vpool.HumidityExtra;	    break;
			case 112: desc =8;	                                break;
			case 113: desc =9;	                                break;
			case 9:desc=11; mExtra=vpool.GravityExtra;          break;
			case 10:desc=12; mExtra=vpool.LinearExtra;          break;
			
			default: desc = 9; 						    		break;
		}
			
		// The text is fixed when the listener is created, so the pool's extra text at that moment
		// is what the dialog shows. Example: code 4 gives description 1 followed by
		// GyroskopeExtra.
		description = descriptions[desc] + mExtra + "\n\n";
		
		View.OnClickListener imgListener = new View.OnClickListener() {

			public void onClick(View v) {
				
			AlertDialog.Builder builder = new AlertDialog.Builder(SensorActivity.this);
			builder.setMessage(description)
					   .setCancelable(true)
					   .setNeutralButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
			}

			};

		return imgListener;
	}
	
	
	// Modify preferences with Font or Decimal point
	private View.OnClickListener createPreferenceChangeClickListener(String preference, int action) {
		// Builds a listener that moves fontsize or decimalpoints one step through a fixed list,
		// stores the new value and applies it.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Allowed values: font sizes 12, 15, 17 and 20, decimals 0 to 6; any preference other than
		// fontsize uses the decimal list.
		int[] fonts = {12, 15, 17, 20};
		int[] decimals = { 0, 1, 2, 3, 4, 5, 6 };
		int[] pref_arr;
		pref_arr = decimals;
		if (preference.equals("fontsize")) pref_arr = fonts;
		final int[] pref_arr_f = pref_arr; 
		View.OnClickListener imgListener = new View.OnClickListener() {
			public void onClick(View v) {
				int i = pref_arr_f[0]; 
				int cur_val;
				if (preference.equals("fontsize")) cur_val = Preferences.fontsize;
				else cur_val = Preferences.decimalpoints;
				int next_val;
				// action 1 steps up, any other value steps down
				if (action == 1)
				{
					next_val = cur_val;
					// Stepping up from the top value changes nothing. Example: fontsize 15 is
					// found at index 1, so next_val is 17; a stored 16 matches nothing and stays
					// 16.
					if (cur_val < pref_arr_f[pref_arr_f.length - 1])
					{
						for (i = 0; i < pref_arr_f.length - 1; i++)
						{
							if (cur_val == pref_arr_f[i])
							{
								next_val = pref_arr_f[i+1];
								break;
							}
							next_val = cur_val;
						}						
					}
				}
				else
				{
					next_val = cur_val;
					// Stepping down from the lowest value changes nothing. Example: decimals 4 is
					// found at index 4, so next_val is 3.
					if (cur_val > pref_arr_f[0])
					{
						for (i = 1; i < pref_arr_f.length; i++)
						{
							if (cur_val == pref_arr_f[i])
							{
								next_val = pref_arr_f[i-1];
								break;
							}
							next_val = cur_val;
						}
					}
				}
				// Nothing is written or redrawn when the value did not change.
				if (next_val != cur_val)
				{
					SharedPreferences.Editor editor = sp.edit();
					// Stored as a string, matching the parseInt reads in loadPreferences.
					editor.putString(preference, String.valueOf(next_val));
					editor.commit();
					if (preference.equals("fontsize"))
					{
						// Font size takes effect at once on every row view in sp units.
						Preferences.fontsize = next_val;
						tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvGpsNmea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvAccelerometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvGravity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvLinearAcceleration.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvGyroskope.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvLight.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvMagnetic.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvOrientation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvPressure.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvProximity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvTemperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvHumidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvSound.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvBattery.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
						tvClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
					}
					else 
					{
						Preferences.decimalpoints = next_val;
						try {
							// The message code is action plus 20: 21 after stepping decimals up,
							// 22 after stepping down.
							Message msg = Message.obtain(null, action + 20);
				            mService.send(msg);
				        } catch (RemoteException e) {
				            e.printStackTrace();
				        } catch (NullPointerException e) {
				            // not connected to the service yet; it reads the stored decimals on bind
				            e.printStackTrace();
				        }						
					}
				}
			}
		};
		return imgListener;
	}


	
	//////////////////////////////// MAIN HANDLER BUTTONS //////////////////////////////
	View.OnClickListener snapshotListener = new View.OnClickListener() {
        // Writes the current text of the active rows to a text file in the app folder on external
        // storage, then reports the path or a failure toast.
        public void onClick(View v) {
			
				try {
		      		String filename, snapshot;
		    		Date date = new Date();
		    		// Locale.US keeps the file name and header digits in Western form; the file
		    		// name uses a compact stamp, the header a readable one.
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		    		String dateStr = sdf.format(date);
		    		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
		    		String dateStr2 = sdf2.format(date);
		    		
		    		filename = "Androsensor_Snapshot_"+dateStr+".txt";
		    		// The folder is the one onCreate tries to create; if it is missing, the
		    		// FileOutputStream throws and the IOException branch shows lang[116].
		    		FileOutputStream snapshotFile = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name), filename));

					snapshot = "Androsensor Sensor Snapshot\n" + dateStr2 + "\n\n";

			           
		    		// Rows are written in a fixed order, each only when its flag is set; battery
		    		// and clock are always included.
		    		if (location) snapshot += tvLocation.getText() + "\n\n";
		    		if (gpsnmea) snapshot += tvGpsNmea.getText() + "\n\n";
		    		if (accelerometer) snapshot += tvAccelerometer.getText() + "\n\n";
		    		if (gravity) snapshot += tvGravity.getText() + "\n\n";
		    		if (linearacceleration) snapshot += tvLinearAcceleration.getText() + "\n\n";
		    		if (gyroscope) snapshot += tvGyroskope.getText() + "\n\n";
		    		if (light) snapshot += tvLight.getText() + "\n\n";
		    		if (magnetic) snapshot += tvMagnetic.getText()+ "\n\n";
		    		if (orientation) snapshot += tvOrientation.getText() + "\n\n";
		    		if (pressure) snapshot += tvPressure.getText() + "\n\n";
		    		if (proximity) snapshot += tvProximity.getText() + "\n\n";
		    		if (temperature) snapshot += tvTemperature.getText() + "\n\n";
		    		if (humidity) snapshot += tvHumidity.getText() + "\n\n";
		    		snapshot += tvBattery.getText() + "\n\n";
		    		if (sound) snapshot += tvSound.getText() + "\n\n";
		    		snapshot += tvClock.getText() + "\n\n";

		    		// Written with the platform default charset.
		    		snapshotFile.write(snapshot.getBytes()); snapshotFile.close(); System.gc();

		    		Toast.makeText(getBaseContext(), 
		            		 lang[115]+"\n\""+ Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.app_name)+"/"+filename+"\"",Toast.LENGTH_LONG).show();

		    	} catch (IOException e) {
		    		e.printStackTrace();

		    		Toast.makeText(getBaseContext(), lang[116],Toast.LENGTH_LONG).show();	
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		Toast.makeText(getBaseContext(), lang[116],Toast.LENGTH_LONG).show();
		    	}   
			
        }	
	};

	
	
	
	View.OnClickListener recordListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
        	// The button is disabled during the toggle and re-enabled at the end, both on the main
        	// thread.
        	ivRecord.setEnabled(false);
        	
			if (isrecording) {
	        	
	        	// The icon flips before the send; isrecording flips only after the send returns,
	        	// so a failed send keeps the old flag until the service's status reply resyncs
	        	// both.
	        	ivRecord.setImageResource(R.drawable.record);
	        	
				try {
					// Stop recording
					Message msg = Message.obtain(null, 4);
		            mService.send(msg);
		            isrecording = !isrecording;
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} catch (NullPointerException e1) {
					e1.printStackTrace();
				}
				
			} else {
	        	
	        	ivRecord.setImageResource(R.drawable.stop);
	        	
				try {
					// Start recording
					Message msg = Message.obtain(null, 3);
		            mService.send(msg);
		            isrecording = !isrecording;
				} catch (RemoteException e1) {
					e1.printStackTrace();
				} catch (NullPointerException e2) {
					e2.printStackTrace();
				}
	        	
			} 
			ivRecord.setEnabled(true);
        }
	};
	
	
	
	
	
	/**
	 * Scans running services for SensorRecorderService by class name; Integer.MAX_VALUE asks for
	 * the full list.
	 */
	private boolean isRecorderServiceRunning() {
	    ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (SensorRecorderService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Service replies: what 1 redraws a row, what 2 is ignored, what 5 reports recording state in
	 * arg1, where 0 means stopped.
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from the service.
        
    	@Override
		public void handleMessage(Message msg) {
	    	// 1 == update the UI
            if (msg.what == 1) {
            	// arg1 is the sensor code and arg2 the decimal count used by updateUI.
            	updateUI(msg.arg1, msg.arg2);
            	return;
            }
            else if (msg.what == 2) {
            	return; // return now, do not run super
            }
            
            else if (msg.what == 5) {
            	if (msg.arg1 == 0) {
	            	// The flag and the icon are set together so the record button matches the
	            	// service after binding.
	            	isrecording = false;
	            	ivRecord.setImageResource(R.drawable.record);
            	} else {
	            	isrecording = true;
	            	ivRecord.setImageResource(R.drawable.stop);
            	}
            	
            }
            // Only messages not returned above reach the default handler.
            super.handleMessage(msg);
        }
    }

    /**
     * Links this activity to SensorRecorderService: on connect it registers, asks for the
     * recording state and attaches help listeners.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is wrapped in a Messenger, so all later commands are plain Message codes.
            mService = new Messenger(service);
            try {
                // Register as a client of the service
                Message msg = Message.obtain(null, 1);
                // The reply address lets the service send updates back to IncomingHandler.
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        	try
            {
	        	// Ask whether the service is currently recording
	        	Message msg = Message.obtain(null, 5);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }
	        
            // Relies on initiateUI having already set the flags in onResume; rows with a false
            // flag keep no help listener.
            if (accelerometer == true) tvAccelerometerHelp.setOnClickListener(createHelpClickListener(1));
            if (gravity == true) tvGravityHelp.setOnClickListener(createHelpClickListener(9));
            if (linearacceleration == true) tvLinearAccelerationHelp.setOnClickListener(createHelpClickListener(10));
            if (gyroscope == true) tvGyroskopeHelp.setOnClickListener(createHelpClickListener(4));
            if (light == true) tvLightHelp.setOnClickListener(createHelpClickListener(5));
            if (magnetic == true) tvMagneticHelp.setOnClickListener(createHelpClickListener(2));
            if (orientation == true) tvOrientationHelp.setOnClickListener(createHelpClickListener(3));
            if (pressure == true) tvPressureHelp.setOnClickListener(createHelpClickListener(6));
            if (humidity == true) tvHumidityHelp.setOnClickListener(createHelpClickListener(12));
            if (proximity == true) tvProximityHelp.setOnClickListener(createHelpClickListener(8));
            if (temperature == true) tvTemperatureHelp.setOnClickListener(createHelpClickListener(7));

        }

        public void onServiceDisconnected(ComponentName className) {
            // Only logged; mService keeps the dead Messenger, so later sends would raise
            // RemoteException rather than NullPointerException.
            debug("disconnected from service");
        }
    };
    
    
//	-------------------------------------------------------------- PROTECTED VOIDS ---------------------------------------------------------------
	
    protected void initiateUI() {
		
		// Shared LayoutParams: noheight collapses a row to zero size, yesheight gives full width
		// and wrap-content height.
		final LinearLayout.LayoutParams noheight = new LinearLayout.LayoutParams(0,0);
		final LinearLayout.LayoutParams yesheight = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final Sensor mAccelerometer;
		final Sensor mGyroskope;
		final Sensor mLight;
		final Sensor mMagnetic;
		final Sensor mOrientation;
		final Sensor mPressure;
		final Sensor mProximity;
		final Sensor mTemperature2; // AMBIENT_TEMPERATURE - API 14
		final Sensor mTemperature; // TEMPERATURE - API 9
		final Sensor mHumidity;
		final Sensor mGravity; // GRAVITY - API 9
		final Sensor mLinearAcceleration; // LINEAR_ACCELERATION - API 9
		double altitude = 0;
		double accuracy = 0;
			
		Location location = null;
		Criteria criteria;
		// Alternating row colors; with striped set, both alternates are black, so every row looks
		// the same.
		int color1 = R.color.black, color2 = R.color.gray, color11 = R.drawable.focusable_black, color12 = R.drawable.focusable_gray;
		if (Preferences.striped) {
			color2 = R.color.black;
			color12 = R.drawable.focusable_black;
		}
				
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    criteria = new Criteria();
		
		// The second setAccuracy replaces the first, so the provider is chosen for fine accuracy.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		provider = locationManager.getBestProvider(criteria, false);
		
		// getDefaultSensor returns null for a missing type, and the contains checks below then
		// fail for it.
		SensorManager mgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mGyroskope = mgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mLight = mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
		mMagnetic = mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mOrientation = mgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mPressure = mgr.getDefaultSensor(Sensor.TYPE_PRESSURE);
		mProximity = mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mTemperature2 = mgr.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		mTemperature = mgr.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		mHumidity = mgr.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		mLinearAcceleration = mgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		mGravity = mgr.getDefaultSensor(Sensor.TYPE_GRAVITY);
		
		final LinearLayout tvLocationcont = (LinearLayout) findViewById(R.id.tvLocationcont);
		final LinearLayout tvGpsNmeacont = (LinearLayout) findViewById(R.id.tvGpsNmeacont);
		
	    // The location row is shown when the loc tag is active; the NMEA row needs GPS enabled, an
	    // allnm or nmea tag and an API above Donut, and is collapsed in every other case,
	    // including an exception.
	    if (Preferences.active_sensors.contains("loc")) {
	    	
	    	tvLocationcont.setVisibility(View.VISIBLE);
	    	tvLocationcont.setLayoutParams(yesheight);
	    		    	
	    	tvLocationHelp.setOnClickListener(createHelpClickListener(113));
		    SensorActivity.location = true;
		    
	    	try {
			    
			    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			    	
			        if (Preferences.active_sensors.contains("allnm") || Preferences.active_sensors.contains("nmea"))
			        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
		    		    gpsnmea = true;
		    		    tvGpsNmeacont.setVisibility(View.VISIBLE);
		    		    tvGpsNmeacont.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			        	} else {
			    		    tvGpsNmeacont.setVisibility(View.INVISIBLE);
			    		    tvGpsNmeacont.setLayoutParams(noheight);
			    		    gpsnmea = false;
			    		}
			        else {
			            tvGpsNmeacont.setVisibility(View.INVISIBLE);
			            tvGpsNmeacont.setLayoutParams(noheight);
    					gpsnmea = false;
			    	}
			    	
			    } else {
			        tvGpsNmeacont.setVisibility(View.INVISIBLE);
			        tvGpsNmeacont.setLayoutParams(noheight);
			      	gpsnmea = false;
			    }
	    	} catch (Exception e) {
	    		tvGpsNmeacont.setVisibility(View.INVISIBLE);
	    	    tvGpsNmeacont.setLayoutParams(noheight);
	    	    gpsnmea = false;
	    	}
		} else {
			tvGpsNmeacont.setVisibility(View.INVISIBLE);
			tvGpsNmeacont.setLayoutParams(noheight);
			gpsnmea = false;
			
	    	SensorActivity.location = false;
	    	tvLocationcont.setVisibility(View.INVISIBLE);
	    	tvLocationcont.setLayoutParams(noheight);
			    	
		}
	    
	    try {
	    	// A null provider or a missing permission throws here and leaves location null.
	    	location = locationManager.getLastKnownLocation(provider);	
			if (Preferences.debugmode) debug("Getting last known location from location cache (until we get a real location from the listeners)");
	
	    } catch (Exception e) {
	        Log.w("Location error","Can't get "+provider+" location provider:\n" + e.getStackTrace());
	    }

	    // A missing fix shows the unavailable text instead of coordinates.
	    if (location == null)  {
			tvLocationText.setLength(0);
			tvLocationText.append(SensorActivity.lang[10]).append(": \n\t").append(SensorActivity.lang[9]);
			SensorActivity.tvLocation.setText(tvLocationText.toString());
		} 
	    else if (location.getTime() < System.currentTimeMillis()-1000*60*60) {
			tvLocationText.setLength(0);
			tvLocationText.append(SensorActivity.lang[10]).append(": \n\t").append(SensorActivity.lang[9]);
			SensorActivity.tvLocation.setText(tvLocationText.toString());

	   } else {
			
           // Lengths get two decimals fewer and coordinates two more, clamped to 0 to 8: with
           // decimalpoints 4, altitude shows 2 places and latitude 6.
           int dP1 = Preferences.decimalpoints - 2;
           int dP2 = Preferences.decimalpoints + 2;
           
           if (dP1 < 0) dP1 = 0;
           if (dP2 > 8) dP2 =8;
    	   
			tvLocationText.setLength(0);
			altitude = location.getAltitude();
			accuracy = location.getAccuracy();

			lastwebalt = 0;
			
			if (usefeet) {
				// Metres to feet: an accuracy of 30 m becomes about 98.4 ft.
				accuracy = accuracy / 0.3048;
				altitude = altitude / 0.3048;					

			}
					
		    tvLocationText.append(lang[10]).append(":").append(" \n\t");
		    // The space flag in "% ." pads positive values with a leading space so signs line up.
		    tvLocationText.append(lang[11]).append(": ").append(String.format("% ." + dP2 + "f", location.getLatitude()));
		    tvLocationText.append(" \n\t");
		    tvLocationText.append(lang[12]).append(": ").append(String.format("% ." + dP2 + "f", location.getLongitude()));
		    tvLocationText.append(" \n\t");
		    tvLocationText.append(lang[13]).append(": ").append(String.format("% ." + dP1 + "f", altitude)).append(unit);
		    
			    tvLocationText.append(" \n\t").append(lang[14]).append(": ");
			    tvLocationText.append(String.format("% ." + dP1 + "f", accuracy)).append(unit);
			    tvLocationText.append(" \n\t");
			    tvLocationText.append(lang[15]).append(": ");
			    tvLocationText.append(location.getProvider());
			    
			    tvLocationText.append(" \n\t");
			    tvLocationText.append(lang[150]).append(": ").append(sats).append(" (" + lockedsats + ")");
			    
			    SensorActivity.tvLocation.setText(tvLocationText.toString());
		}
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainview);
		// Keeps the screen on while this layout is shown when the screenon preference is set.
		mainLayout.setKeepScreenOn(Preferences.screenon);
		
		if (Preferences.debugmode) debug("created views and layouts");

		// Row counter for alternating background colors
		int rowIndex = 0;
		
		// Restarted on each call, then each missing sensor's name is appended for the menu dialog.
		unsupported = lang[119]+"\n";
		
			// The location row always takes the first color and advances the stripe counter, even
			// when the location row is collapsed.
			findViewById(R.id.tvLocationImg).setBackgroundResource(color1);
			tvLocation.setBackgroundResource(color1);
			rowIndex++;
		

		//		Accelerometer
		List<Sensor> test = mgr.getSensorList(Sensor.TYPE_ALL);
		// A sensor type that has no default sensor is treated as missing, and its row is removed
		// from mainLayout for this activity.
		if (test.contains(mAccelerometer)) {
			LinearLayout tvAccelerometercont = (LinearLayout) findViewById(R.id.tvAccelerometercont);
			
			if (Preferences.debugmode) debug("Accelerometer sensor found");
			
			if (Preferences.active_sensors.contains("acc")) {
				
				tvAccelerometercont.setVisibility(View.VISIBLE);
				tvAccelerometercont.setLayoutParams(yesheight);
				
				accelerometer = true;
				// The flag was set true just above, so lang[42] is appended to the header.
				tvAccelerometerText.append(accelerometer ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvAccelerometerImg.setOnClickListener(createImgClickListener(1));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivAccelerometerCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(1));
				tvAccelerometerGraphicon.setOnClickListener(createImgClickListener(1));
				// The accelerometer is always stripe row 1, so it takes the second color directly.
				tvAccelerometerImg.setBackgroundResource(color12);
				tvAccelerometer.setBackgroundResource(color2);
				rowIndex++;
			} else {
				tvAccelerometercont.setVisibility(View.INVISIBLE);
				tvAccelerometercont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Accelerometer is disabled by user");
			}
		}
		else {
			// removeView detaches the row, so later findViewById calls for it return null.
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvAccelerometercont));
			if (Preferences.debugmode) debug("Accelerometer sensor not found");
			unsupported+=lang[0]+"\n";
		}
		

		//		Gravity (Virtual Sensor)
		if (test.contains(mGravity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			LinearLayout tvGravitycont = (LinearLayout) findViewById(R.id.tvGravitycont);
			
			if (Preferences.debugmode) debug("Gravity sensor found");
			
			if (Preferences.active_sensors.contains("gra")) {
				
				tvGravitycont.setVisibility(View.VISIBLE);
				tvGravitycont.setLayoutParams(yesheight);
				gravity = true;
				tvGravityText.append(gravity ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvGravityImg.setOnClickListener(createImgClickListener(9));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivGravityCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(9));
				tvGravityGraphicon.setOnClickListener(createImgClickListener(9));
				// Stripes alternate by visible row: location is 0 and accelerometer 1, so gravity
				// at 2 gets the first color and the post-increment moves the next row to 3.
				// Collapsed rows do not advance the counter.
				tvGravityImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvGravity.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvGravitycont.setVisibility(View.INVISIBLE);
				tvGravitycont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Gravity is disabled by user");
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvGravitycont));
			if (Preferences.debugmode) debug("Gravity sensor not found");
			unsupported+=lang[154]+"\n";
		}
		
		

		//		Linear Acceleration (Virtual Sensor)
		if (test.contains(mLinearAcceleration) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			LinearLayout tvLinearAccelerationcont = (LinearLayout) findViewById(R.id.tvLinearAccelerationcont);
			
			if (Preferences.debugmode) debug("Linear Acceleration sensor found");
			
			if (Preferences.active_sensors.contains("lin")) {
				
				tvLinearAccelerationcont.setVisibility(View.VISIBLE);
				tvLinearAccelerationcont.setLayoutParams(yesheight);
				
				// The outer test already requires API 9 or later, so this branch sets the flag
				// true.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {linearacceleration = false;} 
				else {linearacceleration = true;}
				
				tvLinearAccelerationText.append(linearacceleration ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvLinearAccelerationImg.setOnClickListener(createImgClickListener(10));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivLinearAccelerationCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(10));
				tvLinearAccelerationGraphicon.setOnClickListener(createImgClickListener(10));
				tvLinearAccelerationImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvLinearAcceleration.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvLinearAccelerationcont.setVisibility(View.INVISIBLE);
				tvLinearAccelerationcont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Linear Acceleration is disabled by user");
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvLinearAccelerationcont));
			if (Preferences.debugmode) debug("Linear Acceleration sensor not found");
			unsupported+=lang[155]+"\n";
		}

		// Gyroskope
		if (test.contains(mGyroskope)) {
			LinearLayout tvGyroskopecont = (LinearLayout) findViewById(R.id.tvGyroskopecont);
			
			if (Preferences.debugmode) debug("Gyroscope sensor found");
			
			if (Preferences.active_sensors.contains("gyr")) {
				
				tvGyroskopecont.setVisibility(View.VISIBLE);
				tvGyroskopecont.setLayoutParams(yesheight);	
				gyroscope = true;
				tvGyroskopeText.append(gyroscope ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvGyroskopeImg.setOnClickListener(createImgClickListener(4));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivGyroskopeCloseGraph);  
				tclosebtn.setOnClickListener(createImgClickListener(4));	
				tvGyroskopeGraphicon.setOnClickListener(createImgClickListener(4));
				tvGyroskopeImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvGyroskope.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
			
			} else {
				tvGyroskopecont.setVisibility(View.INVISIBLE);
				tvGyroskopecont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Gyroscope is disabled by user");
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvGyroskopecont));
			if (Preferences.debugmode) debug("Gyroscope sensor not found");
			unsupported+=lang[1]+"\n";
		}
		
			
		// Light
		if (test.contains(mLight)) {
			LinearLayout tvLightcont = (LinearLayout) findViewById(R.id.tvLightcont);
			
			if (Preferences.debugmode) debug("Light sensor found");
			
			if (Preferences.active_sensors.contains("lig")) {
				
				tvLightcont.setVisibility(View.VISIBLE);
				tvLightcont.setLayoutParams(yesheight);	
				light = true;
				tvLightText.append(light ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvLightImg.setOnClickListener(createImgClickListener(5));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivLightCloseGraph);  
				tclosebtn.setOnClickListener(createImgClickListener(5));	
				tvLightGraphicon.setOnClickListener(createImgClickListener(5));
				tvLightImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvLight.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvLightcont.setVisibility(View.INVISIBLE);
				tvLightcont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Light is disabled by user");
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvLightcont));
			if (Preferences.debugmode) debug("Light sensor not found");
			unsupported+=lang[2]+"\n";
		}
		

		
		// Magnetic FIELD
		if (test.contains(mMagnetic)) {
			LinearLayout tvMagneticcont = (LinearLayout) findViewById(R.id.tvMagneticcont);
			
			if (Preferences.debugmode) debug("Magnetic field sensor found");
			
			if (Preferences.active_sensors.contains("mag")) {
					
				tvMagneticcont.setVisibility(View.VISIBLE);
				tvMagneticcont.setLayoutParams(yesheight);				
				magnetic = true;
				tvMagneticText.append(magnetic ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvMagneticImg.setOnClickListener(createImgClickListener(2));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivMagneticCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(2));
				tvMagneticGraphicon.setOnClickListener(createImgClickListener(2));
				tvMagneticImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvMagnetic.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvMagneticcont.setVisibility(View.INVISIBLE);
				tvMagneticcont.setLayoutParams(noheight);

				if (Preferences.debugmode) debug("Magnetic field is disabled by user");

			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvMagneticcont));
			if (Preferences.debugmode) debug("Magnetic field sensor not found");
			unsupported+=lang[3]+"\n";
		}
		
		//		Orientation
		// On API 9 and above, orientation can also be derived from accelerometer + magnetic field
		if (!test.contains(mOrientation) && (!test.contains(mAccelerometer) || !test.contains(mMagnetic) || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) ) {
			// Orientation is removed only when no orientation sensor exists and it cannot be
			// derived, that is without an accelerometer, without a magnetic sensor, or below API
			// 9.
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvOrientationcont));
			if (Preferences.debugmode) debug("Orientation sensor not found");
			unsupported+=lang[4]+"\n";
		}
		else {
			LinearLayout tvOrientationcont = (LinearLayout) findViewById(R.id.tvOrientationcont);
			
			if (Preferences.debugmode) debug("Orientation sensor found");
			
			if (Preferences.active_sensors.contains("ori")) {
				
				tvOrientationcont.setVisibility(View.VISIBLE);
				tvOrientationcont.setLayoutParams(yesheight);
				orientation = true;
				tvOrientationText.append(orientation ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvOrientationImg.setOnClickListener(createImgClickListener(3));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivOrientationCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(3));
				tvOrientationGraphicon.setOnClickListener(createImgClickListener(3));
				tvOrientationImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvOrientation.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvOrientationcont.setVisibility(View.INVISIBLE);
				tvOrientationcont.setLayoutParams(noheight);

				if (Preferences.debugmode) debug("Orientation is disabled by user");
				
			}
		}
		
		//		Pressure
		if (test.contains(mPressure)) {
			LinearLayout tvPressurecont = (LinearLayout) findViewById(R.id.tvPressurecont);
			
			if (Preferences.debugmode) debug("Pressure sensor found");
			
			if (Preferences.active_sensors.contains("pre")) {
				
				tvPressurecont.setVisibility(View.VISIBLE);
				tvPressurecont.setLayoutParams(yesheight);
				pressure = true;
				tvPressureText.append(pressure ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvPressureImg.setOnClickListener(createImgClickListener(6));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivPressureCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(6));
				tvPressureGraphicon.setOnClickListener(createImgClickListener(6));
				tvPressureImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvPressure.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvPressurecont.setVisibility(View.INVISIBLE);
				tvPressurecont.setLayoutParams(noheight);

				if (Preferences.debugmode) debug("Pressure is disabled by user");
				
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvPressurecont));
			if (Preferences.debugmode) debug("Pressure sensor not found");
			unsupported+=lang[126]+"\n";
			// Without a pressure sensor the unit code is reset to 0.
			pressureunit = 0;
		}
		
		//		PROXIMITY
		if (test.contains(mProximity)) {
			LinearLayout tvProximitycont = (LinearLayout) findViewById(R.id.tvProximitycont);
			
			if (Preferences.debugmode) debug("Proximity sensor found");
			
			if (Preferences.active_sensors.contains("pro")) {
				
				tvProximitycont.setVisibility(View.VISIBLE);
				tvProximitycont.setLayoutParams(yesheight);
				proximity = true;
				tvProximityText.append(proximity ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				// Proximity has no graph, so its image takes a plain color and gets no graph
				// listener.
				findViewById(R.id.tvProximityImg).setBackgroundResource((rowIndex%2 == 0 ? color1 : color2));
				tvProximity.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));

			} else {
				tvProximitycont.setVisibility(View.INVISIBLE);
				tvProximitycont.setLayoutParams(noheight);

				if (Preferences.debugmode) debug("Proximity is disabled by user");
				
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvProximitycont));
			if (Preferences.debugmode) debug("Proximity sensor not found");
			unsupported+=lang[5]+"\n";
		}
		

		// TEMPERATURE
		if (!test.contains(mTemperature) && !test.contains(mTemperature2)) {
			// The temperature row is kept when either the older temperature type or the ambient
			// temperature type exists.
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvTemperaturecont));
			if (Preferences.debugmode) debug("Temperature sensor not found");
			unsupported+=lang[6]+"\n";
		}
		else {
			LinearLayout tvTemperaturecont = (LinearLayout) findViewById(R.id.tvTemperaturecont);
			
			if (Preferences.debugmode) debug("Temperature sensor found");
			
			if (Preferences.active_sensors.contains("tem")) {
				
				tvTemperaturecont.setVisibility(View.VISIBLE);
				tvTemperaturecont.setLayoutParams(yesheight);		
				
				// Reached only when one of the two types exists, so every branch that matches sets
				// the flag true.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {temperature = true;} 
				else if (test.contains(mTemperature)) {temperature = true;} 
				else if (test.contains(mTemperature2)) {temperature = true;} 
				
				tvTemperatureText.append(temperature ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvTemperatureImg.setOnClickListener(createImgClickListener(7));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivTemperatureCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(7));
				tvTemperatureGraphicon.setOnClickListener(createImgClickListener(7));
				tvTemperatureImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvTemperature.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvTemperaturecont.setVisibility(View.INVISIBLE);
				tvTemperaturecont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Temperature is disabled by user");
			}
		}
		
		
		//RELATIVE HUMIDITY
		if (test.contains(mHumidity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Humidity also requires API 14; both checks must pass for the row to stay.
			LinearLayout tvHumiditycont = (LinearLayout) findViewById(R.id.tvHumiditycont);
			
			if (Preferences.debugmode) debug("Relative Humidity sensor found");
			
			if (Preferences.active_sensors.contains("hum")) {

				tvHumiditycont.setVisibility(View.VISIBLE);
				tvHumiditycont.setLayoutParams(yesheight);
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {humidity = false;} 
				else {humidity = true;}
				tvHumidityText.append(humidity ? SensorActivity.lang[42] : SensorActivity.lang[131]);
				tvHumidityImg.setOnClickListener(createImgClickListener(12));
				ImageView tclosebtn = (ImageView) findViewById(R.id.ivHumidityCloseGraph);
				tclosebtn.setOnClickListener(createImgClickListener(12));
				tvHumidityGraphicon.setOnClickListener(createImgClickListener(12));
				tvHumidityImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
				tvHumidity.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
				
			} else {
				tvHumiditycont.setVisibility(View.INVISIBLE);
				tvHumiditycont.setLayoutParams(noheight);
				
				if (Preferences.debugmode) debug("Relative Humidity is disabled by user");
			}
		}
		else {
			mainLayout.removeView((LinearLayout) findViewById(R.id.tvHumiditycont));
			if (Preferences.debugmode) debug("Relative Humidity sensor not found");
			unsupported+=lang[34]+"\n";
		}

	    // Battery Information
		
		LinearLayout tvBatterycont = (LinearLayout) findViewById(R.id.tvBatterycont);
        // The battery row needs API 4 and is not tied to any sensor tag; its graph listeners use
        // code 114.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT) {	
		findViewById(R.id.tvBatteryImg).setBackgroundResource((rowIndex%2 == 0 ? color1 : color2));
		tvBattery.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
		
		tvBatterycont.setVisibility(View.VISIBLE);
		tvBatterycont.setLayoutParams(yesheight);
		tvBatteryImg.setOnClickListener(createImgClickListener(114));
		ImageView tclosebtn = (ImageView) findViewById(R.id.ivBatteryCloseGraph);
		tclosebtn.setOnClickListener(createImgClickListener(114));	
		tvBatteryGraphicon.setOnClickListener(createImgClickListener(114));	
		
        } else {
    		tvBatterycont.setVisibility(View.INVISIBLE);
    		tvBatterycont.setLayoutParams(noheight);
    		if (Preferences.debugmode) debug("Battery info is disabled by user");
        }
		
		LinearLayout tvSoundcont = (LinearLayout) findViewById(R.id.tvSoundcont);
		// Only the layout and the flag are set here; the sound listeners are wired in onResume.
		if (Preferences.active_sensors.contains("sou")) {
			tvSoundcont.setVisibility(View.VISIBLE);
			tvSoundcont.setLayoutParams(yesheight);
			tvSoundImg.setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
			tvSound.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
			sound = true;
		} else {
			tvSoundcont.setVisibility(View.INVISIBLE);
			// Disabled sound and clock rows are collapsed, and their flags stay false.
			tvSoundcont.setLayoutParams(noheight);
		}
		
		

		LinearLayout tvClockcont = (LinearLayout) findViewById(R.id.tvClockcont);
		
		
		// The clock row has no graph and no listeners; it is redrawn by code 99 updates.
		if (Preferences.active_sensors.contains("tim")) {
			tvClockcont.setVisibility(View.VISIBLE);
			tvClockcont.setLayoutParams(yesheight);
			findViewById(R.id.tvClockImg).setBackgroundResource((rowIndex%2 == 0 ? color11 : color12));
			tvClock.setBackgroundResource((rowIndex++%2 == 0 ? color1 : color2));
			// The clock flag is only set here and is never cleared.
			clock = true;
		} else {
			tvClockcont.setVisibility(View.INVISIBLE);
			tvClockcont.setLayoutParams(noheight);
		}
		
    }
	
	/**
	 * Redraws one row from the pool for the sensor code and decimal count in dP, then feeds its
	 * graph. Codes 1 to 13 and 99 are handled in the switch; 112 sound, 113 location, 114 battery
	 * and 115 NMEA are handled after it.
	 */
	protected void updateUI(int sensor, int dP) {
		int dP1 = 0;
		int dP2 = 0;
		switch (sensor) {
		case 1:
			tvAccelerometerText.setLength(0);
			// Power is rounded to one decimal: 0.237 mA becomes round(2.37)=2 and shows 0.2.
			// "%+.4f" prints a sign: 9.81 becomes +9.8100.
			tvAccelerometerText
			.append(lang[0]).append(": ")
			.append("( ").append(Math.round(vpool.AccelerometerSensorPower * 10) / 10f).append("mA )")
			.append("\n\t")

			.append("x:").append(String.format("%+." + dP + "f", vpool.AccelerometerXValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")

			.append("y:")
			.append(String.format("%+." + dP + "f", vpool.AccelerometerYValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")

			.append("z:")
			.append(String.format("%+." + dP + "f", vpool.AccelerometerZValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")
			
			.append("\u03A3:")
			.append(String.format("%+." + dP + "f", FloatMath.sqrt(vpool.AccelerometerXValue*vpool.AccelerometerXValue+vpool.AccelerometerYValue*vpool.AccelerometerYValue+vpool.AccelerometerZValue*vpool.AccelerometerZValue)))
			.append(" m/s").append("\u00B2");
			tvAccelerometer.setText(tvAccelerometerText.toString());
			// The fourth value is the magnitude sqrt(x²+y²+z²): (3, 4, 0) gives 5, a device lying
			// flat gives about 9.81.
			tvAccelerometerGraph.putVal(vpool.AccelerometerXValue,
					vpool.AccelerometerYValue, vpool.AccelerometerZValue, FloatMath.sqrt(vpool.AccelerometerXValue*vpool.AccelerometerXValue+vpool.AccelerometerYValue*vpool.AccelerometerYValue+vpool.AccelerometerZValue*vpool.AccelerometerZValue));
			break;
			
		case 9:
			tvGravityText.setLength(0);
			// Same layout as the accelerometer row, with gravity values.
			tvGravityText.append(lang[154]).append(": ").append("( ").append(Math.round(vpool.GravitySensorPower * 10) / 10f).append("mA )\n\t")
			.append("x:").append(String.format("%+." + dP + "f", vpool.GravityXValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")

			.append("y:")
			.append(String.format("%+." + dP + "f", vpool.GravityYValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")

			.append("z:")
			.append(String.format("%+." + dP + "f", vpool.GravityZValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")
			
			.append("\u03A3:")
			.append(String.format("%+." + dP + "f", FloatMath.sqrt(vpool.GravityXValue*vpool.GravityXValue+vpool.GravityYValue*vpool.GravityYValue+vpool.GravityZValue*vpool.GravityZValue)))
			.append(" m/s").append("\u00B2");
			tvGravity.setText(tvGravityText.toString());
			tvGravityGraph.putVal(vpool.GravityXValue,
					vpool.GravityYValue, vpool.GravityZValue, FloatMath.sqrt(vpool.GravityXValue*vpool.GravityXValue+vpool.GravityYValue*vpool.GravityYValue+vpool.GravityZValue*vpool.GravityZValue));
			break;
			
		case 10:
			tvLinearAccelerationText.setLength(0);
			// Same layout for linear acceleration; values near 0 mean the device is not
			// accelerating.
			tvLinearAccelerationText.append(lang[155]).append(": ").append("( ").append(Math.round(vpool.LinearSensorPower * 10) / 10f).append("mA )\n\t")
			.append("x:").append(String.format("%+." + dP + "f", vpool.LinearAccelerationXValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")

			.append("y:")
			.append(String.format("%+." + dP + "f", vpool.LinearAccelerationYValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")

			.append("z:")
			.append(String.format("%+." + dP + "f", vpool.LinearAccelerationZValue))
			.append(" m/s").append("\u00B2")
			.append("\n\t")
			
			.append("\u03A3:")
			.append(String.format("%+." + dP + "f", FloatMath.sqrt(vpool.LinearAccelerationXValue*vpool.LinearAccelerationXValue+vpool.LinearAccelerationYValue*vpool.LinearAccelerationYValue+vpool.LinearAccelerationZValue*vpool.LinearAccelerationZValue)))
			.append(" m/s").append("\u00B2");
			tvLinearAcceleration.setText(tvLinearAccelerationText.toString());
			tvLinearAccelerationGraph.putVal(vpool.LinearAccelerationXValue,
					vpool.LinearAccelerationYValue, vpool.LinearAccelerationZValue, FloatMath.sqrt(vpool.LinearAccelerationXValue*vpool.LinearAccelerationXValue+vpool.LinearAccelerationYValue*vpool.LinearAccelerationYValue+vpool.LinearAccelerationZValue*vpool.LinearAccelerationZValue));
			break;
			
		case 2://Magnetic
			tvMagneticText.setLength(0);
			// Magnetic values are labelled in microtesla and also get a magnitude line.
			tvMagneticText.append(lang[3]).append(": ").append("( ").append(Math.round(vpool.MagneticSensorPower * 10) / 10f).append("mA )\n\t")
			.append("X:").append(String.format("%+." + dP + "f", vpool.MagneticXValue))
			.append(" \u03BCT")
			.append("\n\t")

			.append("Y:").append(String.format("%+." + dP + "f", vpool.MagneticYValue))
			.append(" \u03BCT")
			.append("\n\t")

			.append("Z:").append(String.format("%+." + dP + "f", vpool.MagneticZValue))
			.append(" \u03BCT").append("\n\t")
			
			.append("\u03A3:").append(String.format("%+." + dP + "f", FloatMath.sqrt(vpool.MagneticXValue*vpool.MagneticXValue+vpool.MagneticYValue*vpool.MagneticYValue+vpool.MagneticZValue*vpool.MagneticZValue)))
			.append(" \u03BCT");
			tvMagnetic.setText(tvMagneticText.toString());
			tvMagneticGraph.putVal(vpool.MagneticXValue, vpool.MagneticYValue,
					vpool.MagneticZValue, FloatMath.sqrt(vpool.MagneticXValue*vpool.MagneticXValue+vpool.MagneticYValue*vpool.MagneticYValue+vpool.MagneticZValue*vpool.MagneticZValue));
			break;
			
		case 3://Orientation
			tvOrientationText.setLength(0);
			// Three angle lines labelled from lang entries 45, 43 and 44, in degrees; the graph
			// gets three values and no magnitude.
			tvOrientationText.append(lang[4]).append(": ").append("( ").append(Math.round(vpool.OrientationSensorPower * 10) / 10f).append("mA )\n\t")
							.append(SensorActivity.lang[45]).append(String.format("%+." + dP + "f", vpool.OrientationXValue)).append("° \n\t")							
							.append(SensorActivity.lang[43]).append(String.format("%+." + dP + "f", vpool.OrientationYValue)).append("° \n\t")
							.append(SensorActivity.lang[44]).append(String.format("%+." + dP + "f", vpool.OrientationZValue)).append("°");			
			
			tvOrientation.setText(tvOrientationText.toString());
			tvOrientationGraph.putVal(vpool.OrientationXValue,
					vpool.OrientationYValue, vpool.OrientationZValue);
			break;
			
		case 4: //gyroscope
			tvGyroskopeText.setLength(0);
			// The format ends with a space, so the unit string follows one space after the number.
			tvGyroskopeText.append(lang[1]).append(": ").append("( ").append(Math.round(vpool.GyroskopeSensorPower * 10) / 10f).append("mA ) \n\t")
					.append("X:").append(String.format("%+." + dP + "f ", vpool.GyroskopeXValue)).append(gyrounit).append("\n\t")
			
					.append("Y:").append(String.format("%+." + dP + "f ", vpool.GyroskopeYValue)).append(gyrounit).append("\n\t")
			
					.append("Z:").append(String.format("%+." + dP + "f ", vpool.GyroskopeZValue)).append(gyrounit);
			tvGyroskope.setText(tvGyroskopeText.toString());
			tvGyroskopeGraph.putVal(vpool.GyroskopeXValue, vpool.GyroskopeYValue,
					vpool.GyroskopeZValue);
			break;

		case 5: //Light
			tvLightText.setLength(0);
			// "% ." pads positive values with a space; lunit is lux or the foot-candle label.
			tvLightText.append(lang[2]).append(": ").append("( ").append(Math.round(vpool.LightSensorPower * 10) / 10f).append("mA )\n\t").append(String.format("% ." + dP + "f", vpool.LightValue)).append(lunit);
			tvLight.setText(tvLightText.toString());
			tvLightGraph.putVal(vpool.LightValue);
			break;

		case 6://Pressure
			tvPressureText.setLength(0);
			// The pressure value is appended as is, without the decimal format used by other rows.
			tvPressureText.append(lang[126]).append(": ").append("( ").append(Math.round(vpool.PressureSensorPower * 10) / 10f).append("mA )\n\t").append(vpool.PressureValue).append(" ").append(bunit);
			lastbaralt = SystemClock.uptimeMillis();
				// A barometric altitude line is added only with barometer altitude enabled, a
				// positive hPa reading, a positive non-NaN sea-level value and an altitude other
				// than the -9999 marker; the start setting marks it as a difference.
				if (!Preferences.baraltitudepref.equalsIgnoreCase("disabled")) {
					if (Preferences.baraltitudepref.equalsIgnoreCase("start")) {
						if (vpool.BarometerhPaValue > 0 && !Float.isNaN(vpool.SeaLevelPressureValue) && vpool.SeaLevelPressureValue > 0 && vpool.BarometerAltitudeValue != -9999)
								tvPressureText.append("\n").append(lang[13]).append(" (bar): ").append(String.format("%." + dP + "f", vpool.BarometerAltitudeValue)).append(" ").append(unit).append(" (diff)");
					} else
						if (vpool.BarometerhPaValue > 0 && !Float.isNaN(vpool.SeaLevelPressureValue) && vpool.SeaLevelPressureValue > 0 && vpool.BarometerAltitudeValue != -9999)
								tvPressureText.append("\n").append(lang[13]).append(" (bar): ").append(String.format("%." + dP + "f", vpool.BarometerAltitudeValue)).append(" ").append(unit);
				}				
			tvPressure.setText(tvPressureText.toString());
			// The second graph value is the barometric altitude, including the -9999 marker when
			// none is known.
			tvPressureGraph.putVal(vpool.PressureValue,vpool.BarometerAltitudeValue);
			break;

		case 7:// Temperature
			tvTemperatureText.setLength(0);
			// Same text for the older temperature type; tunit labels it without any conversion
			// here.
			tvTemperatureText.append(lang[6]).append(": ").append("( ").append(Math.round(vpool.TemperatureSensorPower * 10) / 10f).append("mA )\n\t").append(String.format("%+." + dP + "f", vpool.TemperatureValue)).append(tunit);
			tvTemperature.setText(tvTemperatureText.toString());
			tvTemperatureGraph.putVal(vpool.TemperatureValue);
			break;
			
		case 8:// Proximity
			tvProximityText.setLength(0);
			// Proximity has no graph, so only the text changes.
			tvProximityText.append(lang[5]).append(": ").append("( ").append(Math.round(vpool.ProximitySensorPower * 10) / 10f).append("mA )\n\t").append(String.format("% ." + dP + "f", vpool.ProximityValue)).append(dunit);
			tvProximity.setText(tvProximityText.toString());
			break;
			
		case 12:
			tvHumidityText.setLength(0);
			tvHumidityText.append(lang[34]).append(": ").append("( ").append(Math.round(vpool.HumiditySensorPower * 10) / 10f).append("mA )\n\t").append(String.format("% ." + dP + "f", vpool.HumidityValue)).append("%");
			tvHumidity.setText(tvHumidityText.toString());
			tvHumidityGraph.putVal(vpool.HumidityValue);
			break;

		
		// Ambient temperature shares the temperature row, builder and graph with code 7.
		case 13:// Ambient Temperature
			
			tvTemperatureText.setLength(0);
						
			tvTemperatureText.append(lang[6]).append(": ").append("( ").append(Math.round(vpool.TemperatureSensorPower * 10) / 10f).append("mA )\n\t").append(String.format("%+." + dP + "f", vpool.TemperatureValue)).append(tunit);
			tvTemperature.setText(tvTemperatureText.toString());
			tvTemperatureGraph.putVal(vpool.TemperatureValue);
			break;
			
		// No break follows the clock text, so every clock tick also runs the battery graph
		// sampling below.
		case 99: //TIME
			tvClockText.setLength(0);
			tvClockText.append(lang[158]).append(": \n\t").append(datefmt.format(new Date()));
			tvClock.setText(tvClockText.toString());
			
			
		// Thins battery points: the first tick moves the count from -1 to 0 and adds a slightly
		// shifted point, then one point is added every 11 ticks when the count passes 10 and
		// resets to 0.
		try {
			batgrcount++;
			if (batgrcount > 10) {
			tvBatteryGraph.putVal(vpool.BatteryTempValue,vpool.BatteryLvlValue);
			batgrcount=0; } else {
				if (batgrcount ==0) tvBatteryGraph.putVal(vpool.BatteryTempValue+0.00003f,vpool.BatteryLvlValue-0.00001f);			
			}
		} catch (Exception e) {
		}
			break;
		}

		// Sound values are shown in dB with the requested decimals.
		if (sensor == 112) {
			
			tvSoundText.setLength(0);
			tvSoundText.append(SensorActivity.lang[7]).append(": \n\t").append(String.format("% ." + dP + "f", vpool.SoundValue)).append(" dB");
			tvSound.setText(tvSoundText.toString());
			
			tvSoundGraph.putVal(vpool.SoundValue);
		}
		
		// Location uses decimals relative to dP: dP 4 gives 2 places for lengths and 6 for
		// coordinates, clamped to 0 to 8.
		if (sensor==113)
		{
			dP1 = dP - 2;
			dP2 = dP + 2;
			if (dP1 < 0) dP1 = 0;
			if (dP2 > 8) dP2 = 8;
			tvLocationText.setLength(0);

			tvLocationText.append(lang[10]).append(":").append(" \n\t");
			tvLocationText.append(lang[11]).append(": ");

			// -9999 is the not-set marker, compared after rounding so small float error still
			// matches.
			if (Math.round(vpool.LocationLatValue) != -9999) {		// Show lat/lon only if is set
			// Locationunit 2 formats through SensorRecorderService.dec2sex with dP; other values
			// print decimal degrees with dP2 places.
			if (locationunit == 2) {
			tvLocationText.append(SensorRecorderService.dec2sex(dP,vpool.LocationLatValue,true)).append(" \n\t");
			tvLocationText.append(lang[12]).append(": ").append(SensorRecorderService.dec2sex(dP,vpool.LocationLonValue,false)).append(" \n\t");
			tvLocationText.append(lang[13]).append(": ");
			} else {
			tvLocationText.append(String.format("% ." + dP2 + "f", vpool.LocationLatValue)).append(" \n\t");
			tvLocationText.append(lang[12]).append(": ").append(String.format("% ." + dP2 + "f", vpool.LocationLonValue)).append(" \n\t");
			tvLocationText.append(lang[13]).append(": ");
			}
			} else {
			tvLocationText.append(lang[9]).append(" \n\t");
			tvLocationText.append(lang[12]).append(": ").append(lang[9]).append(" \n\t");
			tvLocationText.append(lang[13]).append(": ");
			}

			// Altitude, heading and accuracy each fall back to the unavailable text when they
			// carry the -9999 marker; heading is left out entirely.
			if (Math.round(vpool.LocationAltValue) != -9999) {
			tvLocationText.append(String.format("% ." + dP1 + "f", vpool.LocationAltValue)).append(unit).append("");
			} else tvLocationText.append(lang[9]).append("");

			if (Math.round(vpool.LocationOriValue) != -9999)
			tvLocationText.append(" \n\t").append(lang[4].toLowerCase()).append(" (GPS): ").append(String.format("% ." + dP1 + "f", vpool.LocationOriValue)).append("°");

			// The web altitude line uses NaN, not -9999, as its missing marker.
			if (Double.isNaN(vpool.LocationWebAltitude)) {
				tvLocationText.append(" \n\t");	
				tvLocationText.append(lang[13]).append(" (google): ").append(lang[9]);
			} else {
			tvLocationText.append(" \n\t");
			tvLocationText.append(lang[13]).append(" (google): ").append(String.format("% ." + dP1 + "f", vpool.LocationWebAltitude)).append(unit);
			}

			if (Math.round(vpool.LocationAccValue) != -9999) {
			tvLocationText.append(" \n\t").append(lang[14]).append(": ").append(String.format("% ." + dP1 + "f", vpool.LocationAccValue)).append(unit).append(" \n\t");
			} else tvLocationText.append(" \n\t").append(lang[14]).append(": ").append(lang[9]).append(unit).append(" \n\t");

			tvLocationText.append(lang[15]).append(": ").append(vpool.LocationProvider);

			// The speed line is added only when a speed is known, with the label chosen in
			// onResume.
			if (Math.round(vpool.LocationSpdValue) != -9999) {
			tvLocationText.append(" \n\t").append(lang[111]).append(": ").append(String.format("% ." + dP1 + "f", vpool.LocationSpdValue)).append(spunit);
			}

			tvLocationText.append(" \n\t");
			// Shows the satellite count with the locked count in parentheses.
			tvLocationText.append(lang[150]).append(": ").append(vpool.LocationSats).append(" (" + vpool.LocationLockedSats + ")");


			tvLocation.setText(tvLocationText.toString());
			}
		
		if (sensor==115)
		{
			// The NMEA view is replaced only when the latest text contains a $GPGGA sentence;
			// other updates leave the old text.
			if (vpool.GpsNmeaValue.indexOf("$GPGGA") >= 0)
				tvGpsNmea.setText("GPS NMEA:\n" + vpool.GpsNmeaValue + "\n");
		}
		
		if (sensor==114)
		{
		tvBatteryText.setLength(0);
		
		// Load + Temp + Voltage + Tech
		tvBatteryText.append(lang[8]).append(":").append(" \n\t");
		// Temperature is rounded to 0.1, level to 0.01 and voltage to 0.001: 3.8765 V becomes
		// round(3876.5)=3877 and shows 3.877.
		tvBatteryText.append(lang[21]).append(": ").append(Math.round(vpool.BatteryTempValue*10)/10f).append(tunit).append(" \n\t");
		tvBatteryText.append(lang[22]).append(": ").append(Math.round(vpool.BatteryLvlValue*100)/100f).append("%").append(vpool.BatteryPowerDiff).append(" \n\t");
		tvBatteryText.append(lang[23]).append(": ").append(Math.round(vpool.BatteryVoltValue*1000)/1000f).append(" Volt").append(" \n\t");
		
		tvBatteryText.append(lang[24]).append(": ");
		// Status codes come from BatteryManager; any other value shows lang[20].
		switch (vpool.BatteryStatusValue) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			tvBatteryText.append(lang[16]);
			break;
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			tvBatteryText.append(lang[17]);
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			tvBatteryText.append(lang[18]);
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			tvBatteryText.append(lang[19]);
			break;
		default:
			tvBatteryText.append(lang[20]);
			break;
		}
		
		tvBatteryText.append(" \n\t");
		tvBatteryText.append(lang[56]).append(": ");
		// Unknown health codes share the text of BATTERY_HEALTH_UNKNOWN.
		switch (vpool.BatteryHealthValue) {
		case BatteryManager.BATTERY_HEALTH_GOOD:
			tvBatteryText.append(lang[57]);
			break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			tvBatteryText.append(lang[59]);
			break;
		case BatteryManager.BATTERY_HEALTH_DEAD:
			tvBatteryText.append(lang[58]);
			break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			tvBatteryText.append(lang[60]);
			break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			tvBatteryText.append(lang[61]);
			break;
		case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			tvBatteryText.append(lang[62]);
			break;		
		default:
			tvBatteryText.append(lang[62]);
			break;
		}
		
		tvBatteryText.append(" \n\t");
		tvBatteryText.append(lang[63]).append(": ");
		tvBatteryText.append(vpool.BatteryTechnology);
		
		tvBattery.setText(tvBatteryText.toString());
		
		// A full battery update always adds a graph point, independent of the clock-tick thinning.
		tvBatteryGraph.putVal(vpool.BatteryTempValue,vpool.BatteryLvlValue);
		
		if (Preferences.debugmode) debug("BatteryInfo Receiver finished");
		}
		 
	}
    
	/////////////////////////////////////////////////////////// SOME FUNCTIONS ///////////////////////////////////////////////////////
	

	
	private void initialize_texts_onresume() {
		// Help icons are hidden or shown together according to the showhelp preference.
		if (Preferences.showhelp==false) {
				tvLocationHelp.setVisibility(View.INVISIBLE);
				tvAccelerometerHelp.setVisibility(View.INVISIBLE);
				tvGyroskopeHelp.setVisibility(View.INVISIBLE);
				tvLightHelp.setVisibility(View.INVISIBLE);
				tvMagneticHelp.setVisibility(View.INVISIBLE);
				tvOrientationHelp.setVisibility(View.INVISIBLE);
				tvPressureHelp.setVisibility(View.INVISIBLE);
				tvProximityHelp.setVisibility(View.INVISIBLE);
				tvTemperatureHelp.setVisibility(View.INVISIBLE);
				tvHumidityHelp.setVisibility(View.INVISIBLE);
				tvSoundHelp.setVisibility(View.INVISIBLE);
				tvGravityHelp.setVisibility(View.INVISIBLE);
				tvLinearAccelerationHelp.setVisibility(View.INVISIBLE);
		} else {
				tvLocationHelp.setVisibility(View.VISIBLE);
				tvAccelerometerHelp.setVisibility(View.VISIBLE);
				tvGyroskopeHelp.setVisibility(View.VISIBLE);
				tvLightHelp.setVisibility(View.VISIBLE);
				tvMagneticHelp.setVisibility(View.VISIBLE);
				tvOrientationHelp.setVisibility(View.VISIBLE);
				tvPressureHelp.setVisibility(View.VISIBLE);
				tvProximityHelp.setVisibility(View.VISIBLE);
				tvTemperatureHelp.setVisibility(View.VISIBLE);
				tvHumidityHelp.setVisibility(View.VISIBLE);
				tvSoundHelp.setVisibility(View.VISIBLE);
				tvGravityHelp.setVisibility(View.VISIBLE);
				tvLinearAccelerationHelp.setVisibility(View.VISIBLE);
			}
			
			// Builders
			tvAccelerometerText = new StringBuilder();
			// New builders on every resume drop any text from the previous session; initiateUI and
			// updateUI append to these instances.
			tvGyroskopeText = new StringBuilder();
			tvLightText = new StringBuilder();
			tvMagneticText = new StringBuilder();
			tvOrientationText = new StringBuilder();
			tvPressureText = new StringBuilder();
			tvProximityText = new StringBuilder();
			tvTemperatureText = new StringBuilder();
			tvHumidityText = new StringBuilder();
			tvSoundText = new StringBuilder();
			tvBatteryText = new StringBuilder();
			
			tvLocationText = new StringBuilder();
			tvGravityText = new StringBuilder();
			tvLinearAccelerationText = new StringBuilder();
			
			tvGpsNmeaText = new StringBuilder();
			tvClockText = new StringBuilder();

			// Each header is the row name from lang followed by a colon and a tabbed new line,
			// ready for initiateUI to append a status.
			tvAccelerometerText.append(lang[0]).append(": \n\t");
			tvGyroskopeText.append(lang[1]).append(": \n\t");
			tvLightText.append(lang[2]).append(": \n\t");
			tvMagneticText.append(lang[3]).append(": \n\t");
			tvOrientationText.append(lang[4]).append(": \n\t");
			tvPressureText.append(lang[126]).append(": \n\t");
			tvProximityText.append(lang[5]).append(": \n\t");
			tvTemperatureText.append(lang[6]).append(": \n\t");
			tvHumidityText.append(lang[34]).append(": \n\t");
			// Sound starts as unavailable until its first 112 update, and battery starts with
			// lang[42].
			tvSoundText.append(lang[7]).append(": \n\t").append(lang[9]);
			tvBatteryText.append(lang[8]).append(": \n\t").append(lang[42]);
			
			tvGravityText.append(lang[154]).append(": \n\t");
			tvLinearAccelerationText.append(lang[155]).append(": \n\t");
			tvGpsNmeaText.append("GPS NMEA:\n");	
			tvClockText.append(lang[158]).append(": \n\t").append(datefmt.format(new Date()));

			
			tvAccelerometer.setText(tvAccelerometerText.toString());
			tvGyroskope.setText(tvGyroskopeText.toString());
			tvLight.setText(tvLightText.toString());
			tvMagnetic.setText(tvMagneticText.toString());
			tvOrientation.setText(tvOrientationText.toString());
			tvPressure.setText(tvPressureText.toString());
			tvProximity.setText(tvProximityText.toString());
			tvTemperature.setText(tvTemperatureText.toString());
			tvHumidity.setText(tvHumidityText.toString());
			tvSound.setText(tvSoundText.toString());
			tvBattery.setText(tvBatteryText.toString());		

			tvGravity.setText(tvGravityText.toString());	
			tvLinearAcceleration.setText(tvLinearAccelerationText.toString());	
	
			tvGpsNmea.setText(tvGpsNmeaText.toString());	
			
			tvClock.setText(tvClockText.toString());	
			
			// Applies the stored font size in sp units to every row view, matching what the font
			// buttons do.
			tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvAccelerometer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvGyroskope.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvLight.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvMagnetic.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvOrientation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvPressure.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvProximity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvTemperature.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvHumidity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvSound.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvBattery.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			
			tvGravity.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			tvLinearAcceleration.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
			
			tvGpsNmea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);

			tvClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);

			
	}
	
	
	 
}
