/*
 * Runs as an Android service that reads device sensors, location, GPS NMEA text, microphone level
 * and battery state into the shared SensorValuesPool. It notifies bound clients through a
 * Messenger and, while recording, appends one CSV row per timer tick. onStartCommand loads
 * preferences, resets the static flags, registers listeners and the battery receiver, and may
 * start a timed recording from intent extras; clients drive the service with numbered messages
 * handled by IncomingHandler. A recording writes a header from the flags that registration set,
 * then a Timer runs mRecordTask, which must write its columns in the same order and flushes to a
 * temporary file every 100 rows; stopRecording renames that file to a dated .csv and appends the
 * rest. Much state is static, so it is shared with other classes and outlives a service instance
 * while the process lives.
 */
package com.dalrotor.androsensor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;
import android.util.FloatMath;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Several threads touch the static fields and vpool: callbacks posted to mHandler and
 * IncomingHandler run on the main thread, while the Timer task, each sound read and the web
 * lookups run on threads of their own.
 */
public class SensorRecorderService extends Service{
	/**
	 * Returns the live list held by vpool, not a copy; callers add and remove entries in place.
	 */
	protected ArrayList<Messenger> getConnectedClients() {
		return vpool.mClients;
	}
	/**
	 * Sends a message with what 1, arg1 the sensor type and arg2 the decimal count to every client
	 * when one is attached. Otherwise it parks the pair in messagesForLater until a client sends
	 * message 1.
	 */
	protected void sendMessageToUI(int sensortype,int dp) {
		if (activityisrunning && getConnectedClients().size()>0){
			sendMessageToActivity(Message.obtain(null, 1, sensortype, dp));
		}else{
			keepMessageForLater(sensortype,dp);
		}
	}
	/**
	 * Pending updates, one slot per sensor type. Each row is {type, dp}, and a type of 0 marks an
	 * empty slot, which is why every row starts as {0, 0}. Because the array is static, the queue
	 * is kept across service instances in one process.
	 */
	protected static int[][] messagesForLater = new int[20][2];
	/**
	 * Scans for the first slot that is empty or already holds this type. Example: with slots
	 * {112,3},{0,0}, keeping 113 fills the second slot, while keeping 112 again stops at the first
	 * slot and leaves its old dp. When all 20 slots hold other types, the update is dropped.
	 */
	protected void keepMessageForLater(int sensortype,int dp) {
		boolean already=false;
		for (int i=0;i<messagesForLater.length;i++){
			if (already==false){
				// No row is null as allocated; the check covers a row that has been set to null.
				if (messagesForLater[i]==null){
					already=true;
					messagesForLater[i]=new int[] {sensortype,dp};
				}else if (messagesForLater[i][0]==0){
					already=true;
					messagesForLater[i]=new int[] {sensortype,dp};
				}else if (messagesForLater[i][0]==sensortype){
					already=true;
				}
			}else{
				// Setting the index to the length ends the loop once a slot has been chosen or
				// matched.
				i=messagesForLater.length;
			}
		}
	}
	/**
	 * Replays each occupied slot through sendMessageToUI. The slots are not cleared, so a later
	 * client attach sends them again. While no client is attached, each replay lands on its own
	 * slot and changes nothing.
	 */
	protected void sendQueuedMessages() {
		for (int i=0;i<messagesForLater.length;i++){
			if (messagesForLater[i]!=null && messagesForLater[i][0]>0){
				sendMessageToUI(messagesForLater[i][0],messagesForLater[i][1]);
			}
		}
	}
	/**
	 * Sends the same Message to each client, starting from the last one. Only a RemoteException
	 * removes a client; other failures leave it in the list.
	 */
	protected void sendMessageToActivity(Message msg){
		ArrayList<Messenger> mc=getConnectedClients();
		for (int i = mc.size()-1; i >= 0; i--) {
			try {
				mc.get(i).send(msg);
			} catch (RemoteException e) {
				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				mc.remove(i);
			} catch (AndroidRuntimeException e){
				// Do not warn for now
			} catch (Exception e){
				// Do not warn for now
			}
		}
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, the main
	 * thread. Every Runnable posted here runs on that thread, including those that worker threads
	 * send through Message.obtain(mHandler, Runnable).
	 */
	private Handler mHandler = new Handler();
	public Service getService(){ 
		return (this); 
	}
	/**
	 * Either ends the service or initialises it. A "stoprec" extra finishes the recording, stops
	 * the service one second later and returns START_NOT_STICKY, so the system does not recreate
	 * it. Otherwise the order matters: preferences must load before initializeValues, which reads
	 * baraltitudepref, and before initializeSensors, which reads active_sensors and lang.
	 * START_STICKY asks the system to restart a killed service, with a null intent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId){
		debug("start service "+flags+","+startId);
		// The intent is null when the system restarts a sticky service, so each extra is read only
		// after a null check.
		if (intent!=null && intent.getBooleanExtra("stoprec", false)){
			finishRecording();
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					stopSelf();
				}
			}, 1000);
			return START_NOT_STICKY;
		}else{
			//load preferences and initialize stuff
			loadPreferences();
			// A later start command first drops the listeners and receiver of the earlier one.
			if (locationListener!=null) stopAllSensors();
		    initializeValues();
			initializeSensors();
			refreshSettings();
			registerReceiver(mBatInfoReceiver,
					  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		    //resume a recording that is still flagged as running when no activity is attached
			if (activityisrunning==false && getConnectedClients().size()==0 && checkFlagRecording()){
				makeBackground();
				// After a process restart srvisrec is false again, so this begins a fresh header
				// and rows rather than appending to the interrupted recording.
				initRecording();
			}
			//check for intent arguments
			if (intent!=null && intent.getBooleanExtra("startrec", false)){
				// Accepts values from 50 ms to one hour. The value is also saved as the
				// recordinterval preference, so the loadPreferences call inside initRecording
				// keeps it. This runs after initializeSensors, so the sensor rates and location
				// intervals chosen there still use the earlier update_interval.
				int tmpint=intent.getIntExtra("setinterval", 0);
				if (tmpint>=50 && tmpint<=3600000){
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("recordinterval", tmpint);
					editor.commit();
					recordinterval=tmpint;
					if (recordinterval<80) {
						update_interval=1;
					}else if (recordinterval<120) {
						update_interval=5;
					}else{
						update_interval=10;
					}
				}
				// Durations of 1000 ms or less are ignored. Example: 60000 finishes the recording
				// after 60 s and stops the service at 61 s. If the service ends first, onDestroy
				// removes both callbacks.
				final int tmpdur=intent.getIntExtra("setduration", 0);
				if (tmpdur>1000){
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							finishRecording();
						}
					}, tmpdur);
					mHandler.postDelayed(new Runnable(){
						@Override
						public void run() {
							stopSelf();
						}
					}, tmpdur+1000);
				}
				makeBackground();
				initRecording();
			}
			// On each start, files left in the emailqueue folder are handed, one thread each, to
			// Uploader together with the filtered address list. A missing folder, or a plain file
			// with that name, is replaced by an empty directory.
			if (sendemail && useremail.length()>4){
				Pattern EMAIL_ADDRESS_PATTERN = Pattern
						.compile(
								"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
										"\\@" +
										"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
										"(" +
										"\\." +
										"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
										")+"
								);
				String[] emails=useremail.split("[, ]");
				String emailtosend="";
				int mailcount=0;
				for (int i=0;i<emails.length;i++){
					boolean valid=EMAIL_ADDRESS_PATTERN.matcher(emails[i]).matches();
					if (valid){
						emailtosend+=(mailcount>0?",":"")+emails[i];
						mailcount++;
					}
				}
				if (emailtosend.length()>4){
					File f=new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/emailqueue");
					if (f.exists()){
						if (f.isDirectory()){
							final Uploader uploader=new Uploader();
							File[] files = f.listFiles();
							for (File file : files) {
								// Each thread gets final copies because the anonymous Thread can
								// capture only final locals.
								final String filepath=file.getAbsolutePath();
								final String emailstosend=emailtosend;
								new Thread() {
									public void run() {
										uploader.uploadFile(filepath,emailstosend);
									} 
								}.start();
							}
						}else{
							// A plain file named emailqueue is removed and a directory is created
							// in its place.
							f.delete();
							f.mkdir();
						}
					}else{
						f.mkdir();
					}
				}
			}
		}
		return START_STICKY;
	}
	/**
	 * Binding only loads preferences and hands out the Messenger binder. Sensors start only
	 * through onStartCommand, so a service that is only bound has no listeners.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		loadPreferences();
		Log.d("ANDROSENSOR", "bind service");
		return mMessenger.getBinder();
	}
	/**
	 * Passes the accelerometer coordinate setting to the listener used at this API level. When
	 * that listener is still null, the exception is swallowed.
	 */
	public void refreshSettings(){
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				sensorListener_legacy.setAccelCoords(accelerometercoord);
			}else{
				sensorListener.setAccelCoords(accelerometercoord);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Clients send their commands to this Messenger. It was built on the main thread, so
	 * IncomingHandler runs them there.
	 */
	protected final Messenger mMessenger = new Messenger(new IncomingHandler());

	/** Handler of incoming messages from clients. */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getConnectedClients().add(msg.replyTo);
				activityisrunning=true;
				sendQueuedMessages();
				break;
			case 2:
				getConnectedClients().remove(msg.replyTo);
				break;
			case 3:
				initRecording();
				break;
			case 4:
				finishRecording();
				break;
			case 5:
				// The reply goes to every connected client, not only to the sender.
				sendMessageToActivity(Message.obtain(null, 5,(srvisrec?1:0),0));
				break;
			case 21:
				// decimalpoints has no bound here. The sound poll and the location listener clamp
				// the precision they derive from it.
				decimalpoints++;
				break;
			case 22:
				decimalpoints--;
				break;
			case 9:
				getConnectedClients().remove(msg.replyTo);
				activityisrunning = false;
				if (!srvisrec){
					// imdying makes the battery receiver, the sound thread, the web lookups and
					// the GPS status listener drop further updates while the service ends.
					imdying = true;
					stopSelf();
				}
				break;
			default:
				super.handleMessage(msg);
			}
			debug("service processed message from activity "+msg.what+" --recording "+srvisrec+" no of connected clients:"+getConnectedClients().size());
		}
	}
	/**
	 * Parsed from the update_interval preference. Above 1, sensors register with SENSOR_DELAY_UI,
	 * otherwise with SENSOR_DELAY_FASTEST. It also scales the location request intervals and the
	 * random part of the type 99 ticker delay.
	 */
	public static float update_interval;
	public static boolean showhelp;
	/**
	 * Each sensor flag takes registerListener's result in initializeSensors. The flag decides
	 * whether the sensor's columns appear in the header and in every row.
	 */
	protected static boolean accelerometer=false;
	protected static boolean gyroscope=false;
	protected static boolean light=false;
	protected static boolean magnetic=false;
	protected static boolean orientation=false;
	protected static boolean proximity=false;
	protected static boolean pressure=false;
	protected static boolean temperature=false;
	protected static boolean humidity=false;
	protected static boolean sound=false;
	protected static boolean location=false;
	protected static boolean gravity=false;
	protected static boolean linearacceleration=false;
	public static boolean imdying=false;
	public static boolean calcbaralt=false;
	protected static boolean battery=false;
	public static boolean unavailable;
	protected static int pressureunit;
	public static boolean usefahr;
	public static boolean gyrodegrees=false;
	public static boolean usecandles;
	public static boolean lockorient;
	public static boolean usefeet;
	/**
	 * True from startRecording until stopRecording. While it is set, initializeValues and
	 * initializeSensors keep the timer and the buffered rows, and message 9 does not stop the
	 * service.
	 */
	public static boolean srvisrec=false;
	/**
	 * Set by message 1 and cleared by message 9, onDestroy and initializeValues. While it is
	 * false, or no client is attached, updates go to messagesForLater.
	 */
	public static boolean activityisrunning=false;
	public SensorValuesPool vpool=SensorValuesPool.getInstance();
	public static boolean screenon;
	public static float avgeventtime=0;
	public static double webaltitude=Double.NaN;
	public static double baraltitude=Double.NaN;
	public static boolean debugmode;
	/**
	 * readsound is 2 when active_sensors holds "sou", else 1. readsoundinit, 120 by default, is
	 * subtracted from each dB reading.
	 */
	public static int readsound,readsoundinit;
	/**
	 * Holds the header and the rows not yet flushed. mRecordTask writes it to sensorLogFile every
	 * 100 rows and then empties it.
	 */
	protected static StringBuilder vColText;
	public static int accelerometercoord;
	public static int locationunit;
	public static int speedunit;
	public static int language=0;
	/**
	 * Milliseconds between rows; it is the Timer period.
	 */
	public static int recordinterval;
	/**
	 * Samples per microphone read; startSoundRec sets it before the buffer is allocated.
	 */
	int SIZE;
	public static boolean recordbutton,snapshotbutton;
	private static short[] tempBuffer;
	private static Sensor mAccelerometer;
	private static Sensor mGyroskope;
	private static Sensor mLight;
	private static Sensor mMagnetic;
	private static Sensor mOrientation;
	private static Sensor mProximity;
	private static Sensor mPressure;
	private static Sensor mTemperature;
	private static Sensor mTemperature2;
	private static Sensor mHumidity;
	private static Sensor mGravity;
	private static Sensor mLinearAcceleration;
	private static LocationManager locationManager;
	private static MyLocationListener locationListener;
	/**
	 * Every attempt requests 44.1 kHz mono; only the encoding changes between attempts.
	 */
	private final static int FREQUENCY = 44100;
	private final static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private final static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private final static int ENCODING_8BIT = AudioFormat.ENCODING_PCM_8BIT;
	private final static int ENCODING_DEFAULT = AudioFormat.ENCODING_DEFAULT;
	private static AudioRecord mRecordInstance = null;
	private static SensorManager mSensorManager;
	private static MySensorListenerLegacy sensorListener_legacy;
	private static MySensorListener sensorListener;
	/**
	 * The localised string array chosen in loadPreferences. Code indexes it directly, for example
	 * lang[134] for the notification and start toast, and lang[115] and lang[116] for the save
	 * toasts.
	 */
	private String[] lang;
	private String unit;
	private String spunit;
	private String lunit;
	private String tunit;
	private String bunit;
	private String dunit;
	private String gyrounit;
	/**
	 * The field separator, which loadPreferences always sets to ";" or ",".
	 */
	private String csvformat;
	/**
	 * Preference string of three-letter tags. Tags are tested with contains, so their order does
	 * not matter.
	 */
	private String active_sensors;
	public static String secondsword="";
	protected static int sats,lockedsats;
	/**
	 * Uptime stamps of the last elevation and weather lookups. At 0, the elapsed time is the whole
	 * uptime, so the first fix usually triggers a lookup.
	 */
	protected long lastwebalt,lastbaralt,lastbaraltrate,lastweather;
	private String baraltitudepref;
	public static String useremail="";
	public static boolean sendemail=false;
	/**
	 * Created in initializeValues only when no recording is running. A cancelled Timer cannot be
	 * scheduled again, which is why startRecording falls back to a new one.
	 */
	Timer timer;
	public static int decimalpoints;
	public static int fontsize;
	protected static boolean gpsnmea;
	public MyGpsStatus mGpsStatus;
	/**
	 * Rows written since recording started; every 100th row triggers a flush.
	 */
	protected static int eventRecordCounter;
	public static boolean striped;
	public static int ssize;
	/**
	 * The temporary .tmp file, created at the first flush and renamed at stop. It stays null when
	 * fewer than 100 rows were recorded.
	 */
	File sensorLogFile;
	/**
	 * recordstart is the uptime of the first row, recordstartepoch the offset that turns uptime
	 * back into wall time, and recordtime the uptime offset of the latest row.
	 */
	private long recordstart,recordstartepoch,recordtime;
	/**
	 * A partial wake lock held while recording, so the CPU and the Timer keep running with the
	 * screen off.
	 */
	PowerManager.WakeLock wl;
	PowerManager pm;

    /**
     * Sends type 99 to clients about every 100 ms and reposts itself. The delay adds between 0 and
     * update_interval ms at random, for example 100 to 105 ms when update_interval is 5.
     * initializeSensors starts this ticker and stopAllSensors removes it.
     */
    private Runnable mDateTimeTask = new Runnable(){
        public void run() {
        	sendMessageToUI(99,0);
        	mHandler.postDelayed (mDateTimeTask, 100+Math.round(update_interval*Math.random()));
        } 
    };
    /**
     * Each poll reads one buffer on a new thread and posts the result to mHandler, which schedules
     * the next poll 300 ms later, so one chain of reads runs at a time.
     */
    private Runnable mSoundPollTask = new Runnable() {
        public void run() {
           try {
                  new Thread() {
                        public void run() {
                        	try {
                        		if (imdying == false) {
                        			// read blocks until SIZE samples arrive. If stopSoundRec has
                        			// cleared the instance, the call throws, the exception is
                        			// printed below, and the chain ends.
                        			mRecordInstance.read(tempBuffer, 0, SIZE);
                        			float sumsquares = 0;
                        			// Each squared 16-bit sample fits in an int, since 32767² is
                        			// about 1.07e9.
                        			for (int i : tempBuffer) {
                        				sumsquares += i * i;
                        			}
                        			// Level in dB relative to 2e-6, computed on raw sample values.
                        			// Example: an RMS of 1 gives 20·log10(500000) ≈ 114 dB, which
                        			// shows as ≈ -6 with readsoundinit 120. Any nonzero sample
                        			// keeps the result positive. An all-zero buffer gives log10(0)
                        			// = -Infinity and takes the restart branch.
                        			final float rmsdb=(float) (20.0 * Math.log10(FloatMath.sqrt(sumsquares / SIZE) / 2e-6));
                        			if (rmsdb<0){
                        				// Silence is treated as a failed recorder: the value shows
                        				// 0, the instance is released, and sound restarts 15 s
                        				// later.
                        				mHandler.sendMessage(Message.obtain(mHandler, new Runnable() {
                        					public void run() {
                        						// Uses one decimal fewer than the display, never
                        						// below 0.
                        						int dP=decimalpoints-1;
                        						if (dP<0)dP=0;
                        						vpool.SoundValue=0f;
                        						try {
                        							sendMessageToUI(112,dP);
                        						} catch (Throwable exception) {}
                        						stopSoundRec();
                        						debug("Sound thread has failed and is restarting.");
                        						mHandler.postDelayed(
                        								new Runnable() {
                        									public void run() {
                        										startSoundRec();
                        										mHandler.postDelayed(mSoundPollTask, 3*100);
                        									}
                        								}
                        								, 5*3000);
                        					}
                        				}));
                        			}else{
                        				mHandler.sendMessage(Message.obtain(mHandler, new Runnable() { 
                        					public void run() { 
                        						int dP=decimalpoints-1;
                        						if (dP<0)dP=0;
                        						// Rounds the offset level to dP decimals. Example:
                        						// rmsdb 85.437 with readsoundinit 120 and dP 3 gives
                        						// -34.563.
                        						vpool.SoundValue=Math.round((float) Math.pow(10.0,
                        								dP)*(rmsdb-readsoundinit))/
                        								(float) Math.pow(10.0, dP);
                        						try {
                        							sendMessageToUI(112,dP);
                        						} catch (Throwable exception) {} 
                        						mHandler.postDelayed(mSoundPollTask, 3*100);
                        					} 
                        				}));
                        			}
                        		}
                        	} catch (Exception ex) {
                        		ex.printStackTrace();
                        	} 
                        } 
                  }.start();
           } catch (Exception e) {
              e.printStackTrace();
           }
        } 
     };
	/**
	 * Clears the static flags first, so the UI and late callbacks see the service as idle, then
	 * cancels the timer and the handler callbacks before unregistering everything. Rows still in
	 * vColText are not written here; finishRecording is what saves them.
	 */
	@Override
	public void onDestroy(){
		if (debugmode) debug("Starting onDestroy service. Time to unregister sensors and receivers...");
		srvisrec=false;
		activityisrunning=false;
		try {SensorActivity.isrecording = srvisrec;}catch (NullPointerException ne){}
        // timer is created in initializeValues, which only onStartCommand calls; a service that was
        // only bound, or started with "stoprec", has none.
        if (timer!=null) timer.cancel();
		// A timed recording's pending finish and stop must not end a later service's recording.
		mHandler.removeCallbacksAndMessages(null);
		stopAllSensors();
		makeBackground();
		try {
			// wl is null when this instance never started a recording; the NullPointerException
			// catch covers that case.
			if (wl.isHeld()){
				wl.release();
				debug("Wakelock released in onDestroy");
			}
		} catch (SecurityException se){
		} catch (NullPointerException ne){
		} catch (RuntimeException re){
		} catch (Exception e) {}
		if (debugmode) debug("Finished onDestroy service....");
	}
	
    /**
     * The isrecording preference survives a process kill, and onStartCommand reads it back through
     * checkFlagRecording to resume. commit writes it synchronously.
     */
    private void flagRecordingStart() {
    	SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("isrecording", true);
    	editor.commit();
    }
    private void flagRecordingStop() {
    	SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putBoolean("isrecording", false);
    	editor.commit();
    }
    private boolean checkFlagRecording(){
    	return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isrecording", false);
    }
	/**
	 * Resets the per-session static flags before initializeSensors sets them again from the
	 * registration results. It reads baraltitudepref, so loadPreferences must run first.
	 */
	private void initializeValues() {
		eventRecordCounter=0;
		usefeet = false;
		usefahr = false;
		usecandles = false;
		activityisrunning=false;
		accelerometer = false;
		gyroscope = false;
		light = false;
		magnetic = false;
		orientation = false;
		proximity = false;
		pressure = false;
		temperature = false;
		humidity = false;
		location = false;
		sound = false;
		gravity = false;
		linearacceleration = false;
		gpsnmea = false;
		imdying=false;
		calcbaralt=false;
		lastwebalt=0;
		// With any barometer setting other than "api", lastbaralt starts at the current uptime;
		// with "api" it starts at 0.
		lastbaralt=SystemClock.uptimeMillis();
		lastbaraltrate=0;
		lastweather=0;
		if (baraltitudepref.equalsIgnoreCase("api"))lastbaralt=0;
		sats=0;
		lockedsats=0;
		// A recording still running keeps its flag and its timer.
		if (!srvisrec) timer = new Timer();
	}
	/**
	 * Creates the listeners, requests location updates, and registers each sensor that the device
	 * has and active_sensors names, storing each outcome in its flag. It then sets the display
	 * unit strings, starts sound and the type 99 ticker, and decides calcbaralt.
	 */
	private void initializeSensors() {
		locationListener = new MyLocationListener();
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
		if (debugmode) debug("created location listeners");
		// Below API 9 the legacy listener receives all events. From API 9 on, MySensorListener
		// receives them and is also given the barometer setting.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			sensorListener_legacy = new MySensorListenerLegacy(accelerometercoord);
		}else{
			sensorListener = new MySensorListener(accelerometercoord);
			sensorListener.setBarAltPref(baraltitudepref);
		}
		mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mGyroskope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		mMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mTemperature2 = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		mHumidity = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		mLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		if (debugmode) debug("created sensor listeners");
		// A recording still running keeps its rows.
		if (!srvisrec) vColText=new StringBuilder();
        if (active_sensors.contains("loc")){
        	location = true;
    		try {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                	// Network fixes. With update_interval 5, the minimum time is 15000 ms and the
                	// minimum distance 11 m.
                	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long) (5000 + 2000 * update_interval), 1 + 2 * update_interval, locationListener);
            		if (debugmode) debug("started coarse location listener");
                }else{
                	Log.i("Androsensor","Network location provider is disabled...");
                }
            } catch (Exception e) {
                Log.w("Location error","Can't get network location provider:\n" + e.getStackTrace());
            }
    		try {
    	        mGpsStatus = new MyGpsStatus();
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                	// GPS fixes. With update_interval 5, the minimum time is 700 ms and the
                	// minimum distance 0.6 m. The satellite status listener starts only when GPS
                	// is enabled.
                	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) (200 + 100 * update_interval), 0.1f + 0.1f *update_interval, locationListener);
	            	mGpsStatus.initialize();
                	// "allnm" keeps the latest sentence of every type, while "nmea" keeps only
                	// lines that hold $GPGGA. "allnm" is checked first, so it applies when both
                	// tags are present. NMEA listeners require an API level above 4.
                	if (active_sensors.contains("allnm") && (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)){
	        	        locationManager.addNmeaListener(new GpsStatus.NmeaListener(){
	        	        	public void onNmeaReceived(long timestamp, String tmpnmea) {
	        	        		// Group 1 is the sentence name, such as $GPGSV, and group 2 is the
	        	        		// rest of the line. The map keeps one entry per name, so each
	        	        		// update replaces that name's previous line. GpsNmeaValue then
	        	        		// lists every stored name with its latest data, one per line.
	        	        		Pattern p =Pattern.compile("(\\$\\w+)(.+)");
		        	        	Matcher m = p.matcher(tmpnmea);
		        	        	StringBuilder mdata=new StringBuilder();
	        	    		    while(m.find()) {
	        	    		    	String name=m.group(1);
	        	    		    	String data=m.group(2);
	        	    		    	if (name.length()>0 && data.length()>0)vpool.nmealines.put(name, data);
	        	    		    	for (String key:vpool.nmealines.keySet()){
	        	    		    		mdata.append(key).append(vpool.nmealines.get(key)).append("\n");
	        	    		    	}
	        	    		    }
	        	    		    vpool.GpsNmeaValue=mdata.toString().trim();
	        	    		   	sendMessageToUI(115,decimalpoints);
	        	            }
	        	        });
	            		gpsnmea = true;
	            	}else if (active_sensors.contains("nmea") && (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)){
	        	        locationManager.addNmeaListener(new GpsStatus.NmeaListener(){
	        	        	public void onNmeaReceived(long timestamp, String tmpnmea) {
	            	    		if (tmpnmea.indexOf("$GPGGA")>=0){
	            	    			vpool.GpsNmeaValue=tmpnmea.replaceAll("[\\n\\r]", "");
	            	    			sendMessageToUI(115,decimalpoints);
	            	    		}
	        	            }
	        	        });
	            		gpsnmea = true;
	            	}else{
	            		gpsnmea = false;
	            	}
            		if (debugmode) debug("started fine location and gpsStatus listeners");
                }else{
                	gpsnmea = false;
                	Log.i("Androsensor","GPS location provider is disabled...");
                }
            } catch (Exception e1) {
            	gpsnmea = false;
            	Log.w("Location error","Can't get GPS location provider:\n" + e1.getStackTrace());
            }
        }else{
        	gpsnmea = false;
        	location = false;
        }
		//start listeners
        if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mAccelerometer)) {
        	if (debugmode) debug("Accelerometer sensor found");
        	if (active_sensors.contains("acc")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        		// update_interval above 1 selects SENSOR_DELAY_UI, and 1 or less selects
	        		// SENSOR_DELAY_FASTEST.
	        		accelerometer = mSensorManager.registerListener(sensorListener_legacy, mAccelerometer, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		accelerometer = mSensorManager.registerListener(sensorListener, mAccelerometer, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					// lang[14] labels the resolution line. The NullPointerException catch covers a
					// null lang.
					vpool.AccelerometerExtra="\n\n\n"+lang[0]+":\n\n"+mAccelerometer.getName()+"\n"+mAccelerometer.getVendor()+" (v "+mAccelerometer.getVersion()+")\n\nMax: "+mAccelerometer.getMaximumRange()+"\n"+lang[14]+": "+mAccelerometer.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(accelerometer?"Accelerometer sensor started":"Accelerometer sensor failed to start");
        	}else if (debugmode) debug("Accelerometer is disabled by user");
		}else if (debugmode) debug("Accelerometer sensor not found");
        // Gravity and linear acceleration require API 9, so only the newer listener is used for
        // them.
        if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGravity) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) {
        	if (debugmode) debug("Gravity sensor found");
        	if (active_sensors.contains("gra")){
	        	gravity = mSensorManager.registerListener(sensorListener, mGravity, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
				try {
					vpool.GravityExtra="\n\n\n"+lang[154]+":\n\n"+mGravity.getName()+"\n"+mGravity.getVendor()+" (v "+mGravity.getVersion()+")\n\nMax: "+mGravity.getMaximumRange()+"\n"+lang[14]+": "+mGravity.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(gravity?"Gravity sensor started":"Gravity sensor failed to start");
        	}else if (debugmode) debug("Gravity is disabled by user");
		}else if (debugmode) debug("Gravity sensor not found");
        if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mLinearAcceleration) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) {
        	if (debugmode) debug("Linear Acceleration sensor found");
        	if (active_sensors.contains("lin")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        		linearacceleration = false;
	        	}else{
	        		linearacceleration = mSensorManager.registerListener(sensorListener, mLinearAcceleration, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.LinearExtra="\n\n\n"+lang[155]+":\n\n"+mLinearAcceleration.getName()+"\n"+mLinearAcceleration.getVendor()+" (v "+mLinearAcceleration.getVersion()+")\n\nMax: "+mLinearAcceleration.getMaximumRange()+"\n"+lang[14]+": "+mLinearAcceleration.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(linearacceleration?"Linear Acceleration sensor started":"Linear Acceleration sensor failed to start");
        	}else if (debugmode) debug("Linear Acceleration is disabled by user");
		}else if (debugmode) debug("Linear Acceleration sensor not found");
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGyroskope)) {
			if (debugmode) debug("Gyroscope sensor found");
			if (active_sensors.contains("gyr")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					gyroscope = mSensorManager.registerListener(sensorListener_legacy, mGyroskope, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		gyroscope = mSensorManager.registerListener(sensorListener, mGyroskope, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.GyroskopeExtra="\n\n\n"+lang[1]+":\n\n"+mGyroskope.getName()+"\n"+mGyroskope.getVendor()+" (v "+mGyroskope.getVersion()+")\n\nMax: "+mGyroskope.getMaximumRange()+"\n"+lang[14]+": "+mGyroskope.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(gyroscope?"Gyroscope sensor started":"Gyroscope sensor failed to start");
			}else if (debugmode) debug("Gyroscope is disabled by user");
		}else if (debugmode) debug("Gyroscope sensor not found");
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mLight)) {
			if (debugmode) debug("Light sensor found");
			if (active_sensors.contains("lig")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					light = mSensorManager.registerListener(sensorListener_legacy, mLight, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		light = mSensorManager.registerListener(sensorListener, mLight, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.LightExtra="\n\n\n"+lang[2]+":\n\n"+mLight.getName()+"\n"+mLight.getVendor()+" (v "+mLight.getVersion()+")\n\nMax: "+mLight.getMaximumRange()+"\n"+lang[14]+": "+mLight.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(light?"Light sensor started":"Light sensor failed to start");
			}else if (debugmode) debug("Light is disabled by user");
		}else if (debugmode) debug("Light sensor not found");
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mMagnetic)) {
			if (debugmode) debug("Magnetic field sensor found");
			if (active_sensors.contains("mag")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					magnetic = mSensorManager.registerListener(sensorListener_legacy, mMagnetic, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		magnetic = mSensorManager.registerListener(sensorListener, mMagnetic, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.MagneticExtra="\n\n\n"+lang[3]+":\n\n"+mMagnetic.getName()+"\n"+mMagnetic.getVendor()+" (v "+mMagnetic.getVersion()+")\n\nMax: "+mMagnetic.getMaximumRange()+"\n"+lang[14]+": "+mMagnetic.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(magnetic?"Magnetic field sensor started":"Magnetic field sensor failed to start");
			}else if (debugmode) debug("Magnetic field is disabled by user");
		}else if (debugmode) debug("Magnetic field sensor not found");
		// Orientation is offered when the device has the orientation sensor, or on API 9 and above
		// when both the accelerometer and the magnetometer exist.
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mOrientation)||
				(
					(mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mAccelerometer)) && 
					(mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mMagnetic)) && 
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				)) {
			if (debugmode) debug("Orientation sensor found");
			if (active_sensors.contains("ori")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					orientation = mSensorManager.registerListener(sensorListener_legacy, mOrientation, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
					try {
						vpool.OrientationExtra="\n\n\n"+lang[4]+":\n\n"+mOrientation.getName()+"\n"+mOrientation.getVendor()+" (v "+mOrientation.getVersion()+")\n\nMax: "+mOrientation.getMaximumRange()+"\n"+lang[14]+": "+mOrientation.getResolution();
					} catch (NullPointerException e1) {}
	        	}else{
	        		// On API 9 and above, gravity and magnetic are registered here even if the
	        		// user left them out, which sets their flags and adds their columns to a
	        		// recording. With accelerometer or gravity running together with magnetic,
	        		// orientation is marked on without registering the orientation sensor;
	        		// otherwise the orientation sensor itself is tried.
	        		if (!gravity && mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mGravity))
						gravity = mSensorManager.registerListener(sensorListener, mGravity, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        		if (!magnetic && mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mMagnetic))
						magnetic = mSensorManager.registerListener(sensorListener, mMagnetic, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        		if ((accelerometer || gravity) && magnetic){
	        			orientation=true;
	        		}else{
						orientation=mSensorManager.registerListener(sensorListener, mOrientation, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
						try {
							vpool.OrientationExtra="\n\n\n"+lang[4]+":\n\n"+mOrientation.getName()+"\n"+mOrientation.getVendor()+" (v "+mOrientation.getVersion()+")\n\nMax: "+mOrientation.getMaximumRange()+"\n"+lang[14]+": "+mOrientation.getResolution();
						} catch (NullPointerException e1) {}
	        		}
	        	}
				if (debugmode) debug(orientation?"Orientation sensor started":"Orientation sensor failed to start");
			}else if (debugmode) debug("Orientation is disabled by user");
		}else if (debugmode) debug("Orientation sensor not found");
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mPressure)) {
			if (debugmode) debug("Pressure sensor found");
			if (active_sensors.contains("pre")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					pressure = mSensorManager.registerListener(sensorListener_legacy, mPressure, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		pressure = mSensorManager.registerListener(sensorListener, mPressure, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.PressureExtra="\n\n\n"+lang[126]+":\n\n"+mPressure.getName()+"\n"+mPressure.getVendor()+" (v "+mPressure.getVersion()+")\n\nMax: "+mPressure.getMaximumRange()+"\n"+lang[14]+": "+mPressure.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(pressure?"Pressure sensor started":"Pressure sensor failed to start");
			}else if (debugmode) debug("Pressure is disabled by user");
		}else{
			// With no barometer, the pressure unit index is reset to 0.
			pressureunit=0;
			if (debugmode) debug("Pressure sensor not found");
		}
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mProximity)) {
			if (debugmode) debug("Proximity sensor found");
			if (active_sensors.contains("pro")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					proximity = mSensorManager.registerListener(sensorListener_legacy, mProximity, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		proximity = mSensorManager.registerListener(sensorListener, mProximity, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.ProximityExtra="\n\n\n"+lang[5]+":\n\n"+mProximity.getName()+"\n"+mProximity.getVendor()+" (v "+mProximity.getVersion()+")\n\nMax: "+mProximity.getMaximumRange()+"\n"+lang[14]+": "+mProximity.getResolution();
				} catch (NullPointerException e1) {}				
				if (debugmode) debug(proximity?"Proximity sensor started":"Proximity sensor failed to start");
			}else if (debugmode) debug("Proximity is disabled by user");
		}else if (debugmode) debug("Proximity sensor not found");
		// Either temperature type qualifies. Below API 9 only TYPE_TEMPERATURE is registered; from
		// API 9 it is preferred, and ambient temperature is the fallback. No Extra text is built
		// for temperature.
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mTemperature) || mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mTemperature2)) {
			if (debugmode) debug("Temperature sensor found");
			if (active_sensors.contains("tem")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					temperature = mSensorManager.registerListener(sensorListener_legacy, mTemperature, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}else{
	        		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mTemperature)){
	        			temperature = mSensorManager.registerListener(sensorListener, mTemperature, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        		}else if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mTemperature2)){
	        			temperature = mSensorManager.registerListener(sensorListener, mTemperature2, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        		}
	        	}
				if (debugmode) debug(temperature?"Temperature sensor started":"Temperature sensor failed to start");
			}else if (debugmode) debug("Temperature is disabled by user");
		}else if (debugmode) debug("Temperature sensor not found");
		// Humidity requires API 14 as well as the sensor.
		if (mSensorManager.getSensorList(Sensor.TYPE_ALL).contains(mHumidity) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			if (debugmode) debug("Relative Humidity sensor found");
			if (active_sensors.contains("hum")){
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					humidity = false;
	        	}else{
	        		humidity = mSensorManager.registerListener(sensorListener, mHumidity, (update_interval > 1) ? SensorManager.SENSOR_DELAY_UI:SensorManager.SENSOR_DELAY_FASTEST);
	        	}
				try {
					vpool.HumidityExtra="\n\n\n"+lang[34]+":\n"+mHumidity.getName()+"\n"+mHumidity.getVendor()+" (v "+mHumidity.getVersion()+")\n\nMax: "+mHumidity.getMaximumRange()+"\n"+lang[14]+": "+mHumidity.getResolution();
				} catch (NullPointerException e1) {}
				if (debugmode) debug(humidity?"Relative Humidity sensor started":"Relative Humidity sensor failed to start");
			}else if (debugmode) debug("Relative Humidity is disabled by user");
		}else if (debugmode) debug("Relative Humidity sensor not found");
		// The default active_sensors strings contain no "bat", so battery columns appear only when
		// the stored preference includes it. The battery receiver itself is registered either way.
		battery = active_sensors.contains("bat");
		// The display units come from the flags that loadPreferences set. spunit keeps its
		// previous value for any speed unit outside 1 to 4.
		if (usefahr){
			tunit=" °F";
		}else{
			tunit=" °C";
		}
		if (usefeet){
			dunit=" in";
			unit=" ft";
		}else{
			dunit=" cm";
			unit=" m";
		}
		if (usecandles){
			lunit=" "+lunit;
		}else{
			lunit=" lux";
		}
		if (speedunit==1){
			spunit=" "+lang[108];
		}else if (speedunit==2){
			spunit=" "+lang[109];
		}else if (speedunit==3){
			spunit=" "+lang[110];
		}else if (speedunit==4){
			spunit=" "+lang[120];
		}
		// Sound and the ticker start last. Removing the ticker callback before posting keeps a
		// single ticker chain.
		startSoundRec();
		mHandler.removeCallbacks(mDateTimeTask);
		mHandler.postDelayed(mDateTimeTask, 100);
		// calcbaralt is set only when a barometer is running and the setting is something other
		// than "disabled".
		if (pressure && !baraltitudepref.equalsIgnoreCase("disabled")) calcbaralt=true;
	}
	
	/**
	 * Each release sits in its own try block, so one failure does not skip the rest. The GPS
	 * status listener is removed before locationManager is cleared, because kill uses it.
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * and the RuntimeException catch absorbs it. Clearing locationListener lets onStartCommand's
	 * check see a stopped state.
	 */
	private void stopAllSensors() {
		try{
			unregisterReceiver(mBatInfoReceiver);
			if (debugmode) debug("BatteryInfo receiver unregistered");
		}catch (NullPointerException ne) {
			ne.printStackTrace();
			if (debugmode) debug("Failed to unregister BatteryInfo receiver");
		}catch (RuntimeException re) {
			re.printStackTrace();
			if (debugmode) debug("Failed to unregister BatteryInfo receiver");
		}catch (Exception e) {
			e.printStackTrace();
			if (debugmode) debug("Failed to unregister BatteryInfo receiver");
		}
		try {
			if (mGpsStatus.isinitialized){
				mGpsStatus.kill();
				if (debugmode) debug("GpsStatus listener unregistered");
			}else{
				if (debugmode) debug("No GpsStatus listener to unregister");
			}
			mGpsStatus=null;
		}catch (NullPointerException ne) {
			ne.printStackTrace();
			if (debugmode) debug("Failed to unregister GpsStatus listener");
		}catch (RuntimeException re) {
			re.printStackTrace();
			if (debugmode) debug("Failed to unregister GpsStatus listener");
		}catch (Exception e) {
			e.printStackTrace();
			if (debugmode) debug("Failed to unregister GpsStatus listener");
		}
		try {
			locationManager.removeUpdates(locationListener);
			locationManager=null;
			locationListener = null;
			if (debugmode) debug("Location listener unregistered");
		}catch (NullPointerException ne) {
			ne.printStackTrace();
			if (debugmode) debug("Failed to unregister Location listener");
		}catch (RuntimeException re) {
			re.printStackTrace();
			if (debugmode) debug("Failed to unregister Location listener");
		}catch (Exception e) {
			e.printStackTrace();
			if (debugmode) debug("Failed to unregister Location listener");
		}
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				// Unregistering a listener drops all of its sensors at once.
				mSensorManager.unregisterListener(sensorListener_legacy);
			}else{
				mSensorManager.unregisterListener(sensorListener);
			}
			mSensorManager = null;
			sensorListener = null;
			sensorListener_legacy=null;
			if (debugmode) debug("Sensor listeners unregistered");
		}catch (NullPointerException ne) {
			ne.printStackTrace();
			if (debugmode) debug("Failed to unregister sensor listeners");
		}catch (RuntimeException re) {
			re.printStackTrace();
			if (debugmode) debug("Failed to unregister sensor listeners");
		}catch (Exception e) {
			e.printStackTrace();
			if (debugmode) debug("Failed to unregister sensor listeners");
		}
		// Both sound polling and the ticker are driven by mHandler, so removing their callbacks
		// ends those chains.
		stopSoundRec();
		mHandler.removeCallbacks(mDateTimeTask);
	}
	/**
	 * Opens the microphone on a worker thread after a 1 s pause, trying the 16-bit, 8-bit and
	 * default encodings until one constructor and startRecording succeed. On success it starts the
	 * poll chain 250 ms later. If all three attempts fail, the main thread clears sound. When
	 * sound is not wanted, it only clears the state.
	 */
	public void startSoundRec(){
		if (readsound==2 && active_sensors.contains("sou")){
			sound=true;
			if (debugmode) debug("Initializing sound measure");
			final boolean debugg=debugmode;
			Thread soundThread = new Thread() {
				@Override
	            public void run() {
					try{Thread.sleep(1000);}catch (InterruptedException e){e.printStackTrace();}
					// Buffer size in samples: four times the minimum byte size, halved when above
					// 20000. Example: a 3584-byte minimum gives 14336, and a 7168-byte minimum
					// gives 28672, halved to 14336. The AudioRecord buffer is SIZE*2 bytes, which
					// fits SIZE 16-bit samples.
					SIZE=AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING)*4;
					if (SIZE>20000) SIZE=SIZE/2;
					// try the 16 bit, 8 bit and default encodings in turn
					try{
						mRecordInstance =
							new AudioRecord(
									MediaRecorder.AudioSource.MIC,
									FREQUENCY,
									CHANNEL,
									ENCODING,
									SIZE *2
							);
						sound=true;
						mRecordInstance.startRecording();
				    	// tempBuffer holds exactly SIZE samples, so read(tempBuffer, 0, SIZE)
				    	// fills it completely.
				    	tempBuffer = new short[SIZE];
				        mHandler.removeCallbacks(mSoundPollTask);
				        mHandler.postDelayed(mSoundPollTask, 250);
				        if (debugg) debug("Starting sound measure at frequency:"+FREQUENCY+" - channel:"+CHANNEL+" - encoding:"+ENCODING);
					}catch (Exception e){
						try{
							mRecordInstance =
								new AudioRecord(
										MediaRecorder.AudioSource.MIC,
										FREQUENCY,
										CHANNEL,
										ENCODING_8BIT,
										SIZE *2
								);
							sound=true;
							mRecordInstance.startRecording();
					    	tempBuffer = new short[SIZE];
					        mHandler.removeCallbacks(mSoundPollTask);
					        mHandler.postDelayed(mSoundPollTask, 250);
					        if (debugg) debug("Starting sound measure (at 2nd attempt) at frequency:"+FREQUENCY+" - channel:"+CHANNEL+" - encoding:"+ENCODING);
					    }catch (Exception e2){
					    	try{
								mRecordInstance =
									new AudioRecord(
											MediaRecorder.AudioSource.MIC,
											FREQUENCY,
											CHANNEL,
											ENCODING_DEFAULT,
											SIZE *2
									);
								sound=true;
								mRecordInstance.startRecording();
						    	tempBuffer = new short[SIZE];
						        mHandler.removeCallbacks(mSoundPollTask);
						        mHandler.postDelayed(mSoundPollTask, 250);
						        if (debugg) debug("Starting sound measure (at 3rd attempt) at frequency:"+FREQUENCY+" - channel:"+CHANNEL+" - encoding:"+ENCODING);
						    }catch (Exception e3){
						    	// The reset is posted to mHandler, so the state changes on the
						    	// main thread.
						    	mHandler.sendMessage(Message.obtain(mHandler, new Runnable() { 
						        	public void run() {
										mRecordInstance = null;
										sound = false;
						            	if (debugmode) debug("Failed to initialize sound measure due to handled error ");
						        	} 
						        }));
						    }
					    }
					}
		        } 
		    };
		    soundThread.start();
		}else {
			mRecordInstance = null;
			sound = false;
			if (debugmode) debug("Sound measure disabled by user");
		}
	}
	public void stopSoundRec(){
		// stop is called only while actually recording, but release happens whenever an instance
		// exists. Removing mSoundPollTask ends polling. A read already on its own thread then
		// meets a null instance, and its exception is printed there.
		if (readsound == 2 && active_sensors.contains("sou")){
			try{
				if (mRecordInstance != null) {
					if (mRecordInstance.getState() != AudioRecord.STATE_UNINITIALIZED) {
						if (mRecordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							mRecordInstance.stop();
							if (debugmode) debug("Sound measurement thread successfully killed");
						}
					}
				}
			}catch (NullPointerException e) {e.printStackTrace();}
			catch (RuntimeException r) {r.printStackTrace();}
	    	catch (Exception e2) {e2.printStackTrace();}
		}
		mHandler.removeCallbacks(mSoundPollTask);
		if (mRecordInstance!=null) {
			try {
				mRecordInstance.release();
			} catch (NullPointerException e) {}
		}
		mRecordInstance=null;
		tempBuffer=null;
	}
    /**
     * Runs on each ACTION_BATTERY_CHANGED broadcast. Temperature arrives in tenths of °C: 315
     * gives 31.5 °C, or 88.7 °F. Voltage above 1000 is taken as mV: 4123 gives 4.123 V. The
     * results go to vpool and to clients as type 114.
     */
    protected BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
    	// The uptime of the last level change and the level seen at the previous broadcast; both
    	// persist across broadcasts in this receiver.
    	long batLastChange=0;
    	float batLastLvl=0;
    	@Override
        public void onReceive(Context context, Intent intent)
    	{
    		if (imdying == false) {
    			float btemperature = intent.getIntExtra("temperature", 0)/10f;
    			if (usefahr) btemperature = (btemperature*9f/5f)+32.0f;
    			float voltage = intent.getIntExtra("voltage", 0);
    			if (voltage > 1000) voltage = voltage / 1000f;
    			vpool.BatteryStatusValue = intent.getIntExtra("status", 0);
    			vpool.BatteryHealthValue = intent.getIntExtra("health", 0);
    			vpool.BatteryTechnology = intent.getStringExtra("technology");
    			vpool.BatteryTempValue = Math.round(btemperature*10) / 10.0f;
    			// Math.round yields a whole percent, for example 87/100 gives 87. A scale of 0
    			// makes the quotient NaN or infinite, which Math.round turns into 0 or
    			// Integer.MAX_VALUE.
    			vpool.BatteryLvlValue = Math.round(((float) intent.getIntExtra("level", 0)
    					/ (float) intent.getIntExtra("scale", 0))*100*100/100.0f);
    			vpool.BatteryVoltValue = Math.round(voltage*1000) / 1000.0f;
    			// The rate runs from the last change stamp to now and is rounded to two decimals.
    			// Example: a level 1 lower than at the previous broadcast, 120 s after the stamp,
    			// gives -0.5% / min. No rate is written before a change has been stamped.
    			if (batLastChange > 0){
    				// change of charge level in percent per minute
    				vpool.BatteryPowerDiff=" ("+String.valueOf(Math.round((vpool.BatteryLvlValue-batLastLvl)*60f/((SystemClock.uptimeMillis()-batLastChange)/1000f)*100)/100f)+"% / min)";
    			}
    			// A change is stamped only when a previous level exists and the level moved by
    			// more than 0.04, so the first broadcast never sets the stamp.
    			if ((batLastLvl > 0) && (Math.abs(vpool.BatteryLvlValue-batLastLvl) > 0.04f))
    				batLastChange = SystemClock.uptimeMillis();
    			batLastLvl = vpool.BatteryLvlValue;
    			sendMessageToUI(114,decimalpoints);
    		}
    	}
    };
	/**
	 * Brings the service to the foreground with a notification, takes a partial wake lock and
	 * starts recording. It then sets the isrecording preference, so a restarted service resumes.
	 * It returns true in every case.
	 */
	public boolean initRecording(){
		loadPreferences();
		refreshSettings();
		makeForeground();
		try{
			pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// A lock still held by the running recording is kept rather than replaced.
			if (wl==null || !wl.isHeld()) {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getPackageName());
				wl.acquire();
				debug("Wakelock acquired");
			}
		}catch (SecurityException se){
			debug("Wakelock addon not installed so no wakelock acquired");
		}catch (NullPointerException ne){
			ne.printStackTrace();
		}catch (RuntimeException re){
			re.printStackTrace();
		}catch (Exception e) {e.printStackTrace();}
		startRecording();
		flagRecordingStart();
		try {SensorActivity.isrecording = srvisrec;}catch (NullPointerException e){}
	    return true;
	}

	/**
	 * stopRecording writes the file first. The flag, the wake lock and the foreground state are
	 * cleared afterwards, even when no recording was running.
	 */
	public boolean finishRecording(){
		stopRecording();
		flagRecordingStop();
		try {SensorActivity.isrecording = srvisrec;}catch (NullPointerException e){}
		try {
			if (wl.isHeld()){
				wl.release();
				debug("Wakelock released");
			}else{
				debug("No wakelock acquired, so not released");
			}
		} catch (SecurityException se){
			debug("No wakelock acquired, so not released");
		} catch (NullPointerException ne){
			debug("No wakelock acquired, so not released");
		} catch (RuntimeException re){
			debug("No wakelock acquired, so not released");
		} catch (Exception e) {e.printStackTrace();}
		makeBackground();
	    return true;
	}
	/**
	 * Uses notification id 2, with lang[134] as its text; tapping it opens SensorActivity.
	 */
	public void makeForeground(){
        Notification notification = new Notification(R.drawable.icon2, getText(R.string.servicename), System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, SensorActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, getText(R.string.servicename),lang[134], pendingIntent);
        startForeground(2, notification);
	}
	public void makeBackground(){
        // Passing true also removes the notification.
        stopForeground(true);
	}
	/**
	 * Acts only when no recording is running. It writes the header, whose column order must match
	 * mRecordTask's row order exactly, then starts a fixed-rate Timer with a 500 ms first delay.
	 */
	protected void startRecording() {
		if (srvisrec==false){
			eventRecordCounter=0;
			srvisrec=true;
			vColText.setLength(0);
			// loadPreferences leaves the raw unit settings here: the header takes the units the
			// values are recorded in.
			tunit=usefahr?" °F":" °C";
			unit=usefeet?" ft":" m";
			dunit=usefeet?" in":" cm";
			lunit=usecandles?" fc":" lux";
			// A first line of sep=; tells some spreadsheet programs which separator the file uses.
			if (csvformat.equalsIgnoreCase(";")){
				vColText.append("sep=;\n");
			}
			if (accelerometer){
				vColText.append(lang[0]).append(" X (m/s\u00B2)"+csvformat);
				vColText.append(lang[0]).append(" Y (m/s\u00B2)"+csvformat);
				vColText.append(lang[0]).append(" Z (m/s\u00B2)"+csvformat);
			}
			if (gravity){
				vColText.append(lang[154]).append(" X (m/s\u00B2)"+csvformat);
				vColText.append(lang[154]).append(" Y (m/s\u00B2)"+csvformat);
				vColText.append(lang[154]).append(" Z (m/s\u00B2)"+csvformat);
			}
			if (linearacceleration){
				vColText.append(lang[155]).append(" X (m/s\u00B2)"+csvformat);
				vColText.append(lang[155]).append(" Y (m/s\u00B2)"+csvformat);
				vColText.append(lang[155]).append(" Z (m/s\u00B2)"+csvformat);
			}
			if (gyroscope){
				vColText.append(lang[1]).append(" X ("+gyrounit+")"+csvformat);
				vColText.append(lang[1]).append(" Y ("+gyrounit+")"+csvformat);
				vColText.append(lang[1]).append(" Z ("+gyrounit+")"+csvformat);
			}
			if (light){
				vColText.append(lang[2]).append(" (").append(lunit).append(")"+csvformat);
			}
			if (magnetic){
				vColText.append(lang[3]).append(" X (\u03BCT)"+csvformat);
				vColText.append(lang[3]).append(" Y (\u03BCT)"+csvformat);
				vColText.append(lang[3]).append(" Z (\u03BCT)"+csvformat);
			}
			if (orientation){
				vColText.append(lang[4]).append(" Z (azimuth °)"+csvformat);
				vColText.append(lang[4]).append(" X (pitch °)"+csvformat);
				vColText.append(lang[4]).append(" Y (roll °)"+csvformat);
			}
			if (proximity){
				vColText.append(lang[5]).append(" (").append(dunit).append(")"+csvformat);
			}
			if (pressure){
				vColText.append(lang[126]).append(" (").append(bunit).append(")"+csvformat);
			}
			if (temperature){
				vColText.append(lang[6]).append(" (").append(tunit).append(")"+csvformat);
			}
			if (humidity){
				vColText.append(lang[34]).append(" (%)"+csvformat);
			}
			if (sound){
				vColText.append(lang[7]).append(" (dB)"+csvformat);
			}
			// Location adds latitude, longitude, altitude, web altitude, barometric altitude (only
			// with a barometer), speed, accuracy, bearing and the satellite count. mRecordTask
			// writes the same fields in this order.
			if (location){
				vColText.append(lang[10]).append(" ").append(lang[11]).append(" : "+csvformat);
				vColText.append(lang[10]).append(" ").append(lang[12]).append(" : "+csvformat);
				vColText.append(lang[10]).append(" ").append(lang[13]).append(" (").append(unit).append(")"+csvformat);
				vColText.append(lang[10]).append(" ").append(lang[13]+"-google").append(" (").append(unit).append(")"+csvformat);
				if (pressure)vColText.append(lang[10]).append(" ").append(lang[13]+"-"+lang[126].toLowerCase()).append(" (").append(unit).append(")"+csvformat);
				vColText.append(lang[10]).append(" ").append(lang[111]).append(" (").append(spunit).append(")"+csvformat);
				vColText.append(lang[10]).append(" ").append(lang[14]).append(" (").append(unit).append(")"+csvformat);
				vColText.append(lang[10]).append(" ").append(lang[4]).append(" (°)"+csvformat);
				vColText.append(lang[150]).append(csvformat);
			}
			if (gpsnmea){
				vColText.append("GPS NMEA"+csvformat);
			}
			if (battery){
				vColText.append(lang[21]).append(" (").append(tunit).append(")"+csvformat);
				vColText.append(lang[22]).append(" (%)"+csvformat);
				vColText.append(lang[23]).append(" (Volt)"+csvformat);
			}
			// The last two columns are elapsed milliseconds and the formatted date. The date label
			// has no separator after it, just as the date ends each row.
			vColText.append(lang[136]).append(" "+csvformat);
			vColText.append("YYYY-MO-DD HH-MI-SS_SSS");
			// recordstart is set 500 ms ahead to match the Timer's first delay, so the first row
			// shows a recordtime near 0. Example: for a start at uptime U and wall time W,
			// recordstart is U+500 and recordstartepoch is W−U. A row at uptime T then gets
			// recordepoch W−U+T, which is the wall time at T.
			recordstart = SystemClock.uptimeMillis()+500;
			recordstartepoch = System.currentTimeMillis()-recordstart+500;
			Toast.makeText(getBaseContext(), lang[134], Toast.LENGTH_LONG).show();
		    boolean badhap=false;
            try{
    			// At a fixed rate, rows stay on a recordinterval grid, and late runs are caught up
    			// in quick succession.
    			timer.scheduleAtFixedRate(
                    new TimerTask(){
                     @Override
                     public void run() {
                    	 mRecordTask.run();
                     }
                   },
                   500,  // initial delay
                   recordinterval  // subsequent rate
                );
    		}catch (IllegalStateException e2) {
    			badhap=true;
    		}catch (IllegalArgumentException e2) {
    			badhap=true;
    		}catch (Exception e0){
    			badhap=true;
    		}
            if (badhap){
            	timer = new Timer();
    			timer.scheduleAtFixedRate(
                    new TimerTask(){
                     @Override
                     public void run() {
                    	 mRecordTask.run();
                     }
                   },
                   500,  // initial delay
                   recordinterval  // subsequent rate
                );
            }
		}
	}
	/**
	 * Cancels the timer and names the file by the current date. It flags a long gap before the
	 * end, moves the temporary file to the csv name and appends the rows still in vColText.
	 */
	protected void stopRecording() {
		if (srvisrec){
			timer.cancel();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
			String dateStr = sdf.format(new Date());
			String filename = "Sensor_record_" + dateStr + "_AndroSensor.csv";
			srvisrec=false;
			boolean show_wakelock_warn=false;
			// Compares the time since the last row with two intervals plus 2 s. Example: with 500
			// ms rows, a last row older than 3000 ms sets the warning flag saved below.
			if (SystemClock.uptimeMillis()-recordstart-recordtime>(recordinterval*2+2000)){
				show_wakelock_warn=true;
				debug("Recording may have lost values due to device sleep. Will warn user on next app start."+(SystemClock.uptimeMillis()-recordstart-recordtime)+">"+(recordinterval*2+2000));
			}
			try {
				File file = new File(Environment.getExternalStorageDirectory()+"/AndroSensor", filename);
				// The .tmp file holds every flushed block. Renaming keeps its contents, and the
				// append below adds the remaining rows.
				if (sensorLogFile!=null)sensorLogFile.renameTo(file);
	        	FileOutputStream f = new FileOutputStream(file,true);
	        	writeLogDatatoFile(f);
	        	f.close();
	        	System.gc();
		    	flagRecordingStop();
		    	// Uses the same address filtering as onStartCommand, but only the new file is
		    	// handed to Uploader.
		    	if (sendemail && useremail.length()>4){
					Pattern EMAIL_ADDRESS_PATTERN = Pattern
							.compile(
									"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
											"\\@" +
											"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
											"(" +
											"\\." +
											"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
											")+"
									);
					String[] emails=useremail.split("[, ]");
					String emailtosend="";
					int mailcount=0;
					for (int i=0;i<emails.length;i++){
						boolean valid=EMAIL_ADDRESS_PATTERN.matcher(emails[i]).matches();
						if (valid){
							emailtosend+=(mailcount>0?",":"")+emails[i];
							mailcount++;
						}
					}
					if (emailtosend.length()>4){
						final String filepath=file.getAbsolutePath();
						final String emailstosend=emailtosend;
						new Thread() {
							public void run() {
								Uploader uploader=new Uploader();
								uploader.uploadFile(filepath,emailstosend);
							} 
						}.start();
					}
				}
	        	sensorLogFile=null;
				Toast.makeText(
					getBaseContext(), 
						lang[115]+"\n\""+
						Environment.getExternalStorageDirectory().getAbsolutePath()+
						"/AndroSensor/"+
						filename+"\"", Toast.LENGTH_LONG  
				).show();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putBoolean("show_wakelock_warn", show_wakelock_warn);
				editor.commit();
			} catch (IOException ex) {
				ex.printStackTrace();
				Toast.makeText(getBaseContext(), lang[116], Toast.LENGTH_LONG).show();
			}catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), lang[116], Toast.LENGTH_LONG).show();
			}
			mHandler.removeCallbacks(mRecordTask);
		}
	}
	/**
	 * getBytes encodes the text with the platform default charset.
	 */
	protected void writeLogDatatoFile(FileOutputStream f) throws IOException{
		f.write(vColText.toString().getBytes());
	}
	/**
	 * Runs on the Timer's thread once per recordinterval and appends one row in the header's
	 * order. Values that round to -9999 are left blank. That is the marker the listeners store for
	 * a missing value, as MyLocationListener does for altitude, bearing and speed.
	 */
	private Runnable mRecordTask = new Runnable(){
        public void run() {
				recordtime=SystemClock.uptimeMillis()-recordstart;
				final long recordepoch=recordstartepoch+recordstart+recordtime;
				// SimpleDateFormat is not thread-safe, so a new instance per row avoids sharing
				// one across threads.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS",Locale.US);
					vColText.append("\n");
					if (accelerometer){
						vColText.append(Math.round(vpool.AccelerometerXValue)==-9999?"":vpool.AccelerometerXValue).append(csvformat);
						vColText.append(Math.round(vpool.AccelerometerYValue)==-9999?"":vpool.AccelerometerYValue).append(csvformat);
						vColText.append(Math.round(vpool.AccelerometerZValue)==-9999?"":vpool.AccelerometerZValue).append(csvformat);
					}
					if (gravity){
						vColText.append(Math.round(vpool.GravityXValue)==-9999?"":vpool.GravityXValue).append(csvformat);
						vColText.append(Math.round(vpool.GravityYValue)==-9999?"":vpool.GravityYValue).append(csvformat);
						vColText.append(Math.round(vpool.GravityZValue)==-9999?"":vpool.GravityZValue).append(csvformat);
					}
					if (linearacceleration){
						vColText.append(Math.round(vpool.LinearAccelerationXValue)==-9999?"":vpool.LinearAccelerationXValue).append(csvformat);
						vColText.append(Math.round(vpool.LinearAccelerationYValue)==-9999?"":vpool.LinearAccelerationYValue).append(csvformat);
						vColText.append(Math.round(vpool.LinearAccelerationZValue)==-9999?"":vpool.LinearAccelerationZValue).append(csvformat);
					}
					if (gyroscope){
						vColText.append(Math.round(vpool.GyroskopeXValue)==-9999?"":vpool.GyroskopeXValue).append(csvformat);
						vColText.append(Math.round(vpool.GyroskopeYValue)==-9999?"":vpool.GyroskopeYValue).append(csvformat);
						vColText.append(Math.round(vpool.GyroskopeZValue)==-9999?"":vpool.GyroskopeZValue).append(csvformat);
					}
					if (light){
						vColText.append(Math.round(vpool.LightValue)==-9999?"":vpool.LightValue).append(csvformat);
					}
					if (magnetic){
						vColText.append(Math.round(vpool.MagneticXValue)==-9999?"":vpool.MagneticXValue).append(csvformat);
						vColText.append(Math.round(vpool.MagneticYValue)==-9999?"":vpool.MagneticYValue).append(csvformat);
						vColText.append(Math.round(vpool.MagneticZValue)==-9999?"":vpool.MagneticZValue).append(csvformat);
					}
					if (orientation){
						vColText.append(Math.round(vpool.OrientationXValue)==-9999?"":vpool.OrientationXValue).append(csvformat);
						vColText.append(Math.round(vpool.OrientationYValue)==-9999?"":vpool.OrientationYValue).append(csvformat);
						vColText.append(Math.round(vpool.OrientationZValue)==-9999?"":vpool.OrientationZValue).append(csvformat);
					}
					if (proximity){
						vColText.append(Math.round(vpool.ProximityValue)==-9999?"":vpool.ProximityValue).append(csvformat);
					}
					if (pressure){
						vColText.append(Math.round(vpool.PressureValue)==-9999?"":vpool.PressureValue).append(csvformat);
					}
					if (temperature){
						vColText.append(Math.round(vpool.TemperatureValue)==-9999?"":vpool.TemperatureValue).append(csvformat);
					}
					if (humidity){
						vColText.append(Math.round(vpool.HumidityValue)==-9999?"":vpool.HumidityValue).append(csvformat);
					}
					if (sound){
						vColText.append(Math.round(vpool.SoundValue)==-9999?"":vpool.SoundValue).append(csvformat);
					}
					if (location){
						if (locationunit==2){
							// A locationunit of 2 writes degrees, minutes and seconds through
							// dec2sex; any other value writes decimal degrees.
							vColText.append(Math.round(vpool.LocationLatValue)==-9999?"":dec2sex(decimalpoints,vpool.LocationLatValue,true)).append(csvformat);
							vColText.append(Math.round(vpool.LocationLonValue)==-9999?"":dec2sex(decimalpoints,vpool.LocationLonValue,false)).append(csvformat);
						}else{
							vColText.append(Math.round(vpool.LocationLatValue)==-9999?"":vpool.LocationLatValue).append(csvformat);
							vColText.append(Math.round(vpool.LocationLonValue)==-9999?"":vpool.LocationLonValue).append(csvformat);
						}
			    		vColText.append(Math.round(vpool.LocationAltValue)==-9999?"":vpool.LocationAltValue).append(csvformat);
						// Web altitude marks a missing value with NaN rather than -9999.
						vColText.append(Double.isNaN(vpool.LocationWebAltitude)?"":vpool.LocationWebAltitude).append(csvformat);
						if (pressure) vColText.append(Math.round(vpool.BarometerAltitudeValue)==-9999?"":vpool.BarometerAltitudeValue).append(csvformat);
			    		vColText.append(Math.round(vpool.LocationSpdValue)==-9999?"":vpool.LocationSpdValue).append(csvformat);
			    		vColText.append(Math.round(vpool.LocationAccValue)==-9999?"":vpool.LocationAccValue).append(csvformat);
			    		vColText.append(Math.round(vpool.LocationOriValue)==-9999?"":vpool.LocationOriValue).append(csvformat);
			    		// Written as locked / total, for example "7 / 11".
			    		vColText.append(vpool.LocationLockedSats).append(" / ").append(vpool.LocationSats).append(csvformat);
					}
					if (gpsnmea){
			    		// The NMEA text is quoted, and its line breaks become "::" so it stays in
			    		// one cell.
			    		vColText.append((vpool.GpsNmeaValue.length()>0)?"\""+vpool.GpsNmeaValue.replaceAll("[\\n\\r]", "::")+"\"":"").append(csvformat);
					}
					if (battery){
						vColText.append(Math.round(vpool.BatteryTempValue)==-9999?"":vpool.BatteryTempValue).append(csvformat);
			    		vColText.append(Math.round(vpool.BatteryLvlValue)==-9999?"":vpool.BatteryLvlValue).append(csvformat);
			    		vColText.append(Math.round(vpool.BatteryVoltValue)==-9999?"":vpool.BatteryVoltValue).append(csvformat);
					}
					vColText.append(recordtime).append(csvformat);
					vColText.append(formatter.format(new Date(recordepoch)));
					eventRecordCounter++;
					boolean io_failed=false;
					// flush the buffered rows to the temporary file every 100 events
					if ((eventRecordCounter%(100))==0){
						if (sensorLogFile==null){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US);
							String dateStr = sdf.format(new Date());
							// The tmp file goes into the folder named by app_name on external
							// storage.
							String filename = "Sensor_record_" + dateStr + "_AndroSensor.tmp";
							sensorLogFile=new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name), filename);
						}
						try {
							FileOutputStream f = new FileOutputStream(sensorLogFile,true);
							writeLogDatatoFile(f);
	            			f.close();
	            			vColText.setLength(0);
	            			io_failed=false;
	            			System.gc();
						} catch (IOException e) {
							io_failed=true;
							e.printStackTrace();
						}catch (Exception e) {
							io_failed=true;
							e.printStackTrace();
						}
					}
			    	// After a failed write the timer stops and the unwritten rows stay in
			    	// vColText; stopRecording still tries to save them. The toast is shown on the
			    	// main thread, as the Timer thread has no Looper.
			    	if (io_failed){
			    		timer.cancel();
			    		mHandler.post(new Runnable(){
			    			public void run() {
			    				Toast.makeText(getBaseContext(), lang[116], Toast.LENGTH_LONG).show();
			    			}
			    		});
					}
        }
    };
	public void debug(String msg) {
		Log.d("AndroSensor Debug",msg);
	}
	/**
	 * Reads every setting into the static fields and picks the string array. The system language
	 * only chooses the default for the languages preference, and that value is then written back,
	 * so the first choice holds until the user changes it. setDefaultValues with false applies the
	 * XML defaults only once.
	 */
	private void loadPreferences() {
		int mLocale=1;
		try{
			// Matches the locale's display name as shown in the device language, for example
			// "Deutsch". Chinese matches on its first character, and Vietnamese and Ukrainian
			// match on a substring.
			if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("English")){
				mLocale=1;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Ελληνικά")){
				mLocale=2;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Italiano")){
				mLocale=3;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Русский")){
				mLocale=4;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Español")){
				mLocale=5;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Français")){
				mLocale=6;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Magyar")){
				mLocale=7;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Deutsch")){
				mLocale=8;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Português")){
				mLocale=9;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Română")){
				mLocale=10;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().indexOf("中")==0){
				mLocale=11;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Nederlands")){
				mLocale=12;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Svenska")){
				mLocale=13;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Türkçe")){
				mLocale=14;	
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("한국어")){
				mLocale=15;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Čeština")){
				mLocale=16;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().equalsIgnoreCase("Polski")){
				mLocale=17;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().indexOf("Việt")>=0){
				mLocale=18;
			}else if (getResources().getConfiguration().locale.getDisplayLanguage().indexOf("Українська")>=0){
				mLocale=19;
			}else{
				mLocale=1;
			}
		} catch (NullPointerException e){
			mLocale=1;
		    e.printStackTrace();
		} catch (IllegalArgumentException e){
			mLocale=1;
		    e.printStackTrace();
		} catch (RuntimeException e){
			mLocale=1;
		    e.printStackTrace();
		} catch (Exception e) {
			mLocale=1;
		    e.printStackTrace();
		}
		
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		update_interval = Integer.parseInt(sp.getString("update_interval", "5"));
		unavailable = sp.getBoolean("show_unavailable", true);
		// Each unit setting is first read into its unit string and then turned into a flag.
		// initializeSensors and startRecording rebuild the display strings from those flags.
		tunit = sp.getString("temperature_units", "F");
		if (tunit.equalsIgnoreCase("F")) {
			usefahr = true;
		} else {
			usefahr = false;
		}
		gyrounit = sp.getString("gyro_units", "rad");
		if (gyrounit.equalsIgnoreCase("rad")) {
			gyrounit = "rad/s";
			gyrodegrees=false;
		} else {
			gyrounit = "°/s";
			gyrodegrees=true;
		}
		lunit = sp.getString("light_units", "lux");
		if (lunit.equalsIgnoreCase("fc")) {
			usecandles = true;
		} else {
			usecandles = false;
		}
		// A string that matches none of these leaves pressureunit unchanged; each known unit maps
		// to its own index, for example hPa to 7.
		bunit = sp.getString("pressure_units", "hPa");
		if (bunit.equalsIgnoreCase("mb")) pressureunit=1;
		if (bunit.equalsIgnoreCase("mmHg")) pressureunit=2;
		if (bunit.equalsIgnoreCase("atm")) pressureunit=3;
		if (bunit.equalsIgnoreCase("inHg")) pressureunit=4;
		if (bunit.equalsIgnoreCase("Torr")) pressureunit=5;
		if (bunit.equalsIgnoreCase("Pascal")) pressureunit=6;
		if (bunit.equalsIgnoreCase("hPa")) pressureunit=7;
		if (bunit.equalsIgnoreCase("kPa")) pressureunit=8;
		// "i" selects feet and inches through usefeet.
		dunit = sp.getString("distance_units", "i");
		if (dunit.equalsIgnoreCase("i")) {
			usefeet = true;
		} else {
			usefeet = false;
		}
		striped = sp.getBoolean("striped", false);
		csvformat = sp.getString("csvformat", ";");
		// Any value other than "," becomes ";".
		if (!csvformat.equalsIgnoreCase(",")){
			csvformat=";";
		}else{
			csvformat=",";
		}
		// An int preference with a default of 500 ms, also written by onStartCommand's setinterval
		// extra.
		recordinterval = sp.getInt("recordinterval", 500);
		screenon = sp.getBoolean("screenon", false);
		lockorient = sp.getBoolean("lockorient",false);
		showhelp = sp.getBoolean("showhelp",false);
    	readsoundinit = Integer.parseInt(sp.getString("readsoundinit", "120"));
		accelerometercoord = Integer.parseInt(sp.getString("accelerometercoord", "1"));
		locationunit = Integer.parseInt(sp.getString("locationunit", "1"));
		baraltitudepref = sp.getString("baraltitude", "disabled");
		vpool.SeaLevelPressureValue=0;
		// A setting made only of digits is a fixed sea-level pressure, so "1013" gives 1013.0.
		if (baraltitudepref.matches("^\\d+$")) vpool.SeaLevelPressureValue=Float.parseFloat(baraltitudepref);
		// "api" keeps the sea level that getWeather fetched last.
		if (baraltitudepref.equalsIgnoreCase("api")) vpool.SeaLevelPressureValue=vpool.WeatherSeaLevelValue;
		language=Integer.parseInt(sp.getString("languages",Integer.toString(mLocale)));
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("languages", Integer.toString(language));
		editor.commit();
		fontsize = Integer.parseInt(sp.getString("fontsize", "15"));
		decimalpoints = Integer.parseInt(sp.getString("decimalpoints", "4"));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// The default tag sets depend on API level: below 9 there is no gravity or linear
			// acceleration, and below 12 no temperature.
			active_sensors = sp.getString("active_sensors", "accXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXlocXXXtim");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			active_sensors = sp.getString("active_sensors", "accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXlocXXXtim");
		} else {
			active_sensors = sp.getString("active_sensors", "accXXXgraXXXlinXXXgyrXXXligXXXmagXXXoriXXXpreXXXproXXXhumXXXsouXXXtemXXXlocXXXtim");
		}
		String spunit=sp.getString("spunit", "kmh");
		// Debug logging is on regardless of any preference.
		debugmode=true;
		readsound=1;
		if (active_sensors.contains("sou")) readsound=2;
		if (spunit.equalsIgnoreCase("kmh")){
			speedunit=1;
		}else if (spunit.equalsIgnoreCase("mph")){
			speedunit=2;
		}else if (spunit.equalsIgnoreCase("ms")){
			speedunit=3;
		}else if (spunit.equalsIgnoreCase("kn")){
			speedunit=4;
		}
		useremail=sp.getString("useremail", "");
		sendemail=sp.getBoolean("sendemail", false);
		switch (language){
			case 1: {
				lang=getResources().getStringArray(R.array.english);break;
			}
			case 2: {
				lang=getResources().getStringArray(R.array.greek);break;
			}
			case 3: {
				lang=getResources().getStringArray(R.array.italian);break;
			}
			case 4: {
				lang=getResources().getStringArray(R.array.russian);break;
			}
			case 5: {
				lang=getResources().getStringArray(R.array.spanish);break;
			}
			case 6: {
				lang=getResources().getStringArray(R.array.french);break;
			}
			case 7: {
				lang=getResources().getStringArray(R.array.hungarian);break;
			}
			case 8: {
				lang=getResources().getStringArray(R.array.german);break;
			}
			case 9: {
				lang=getResources().getStringArray(R.array.portuguese);break;
			}
			case 10: {
				lang=getResources().getStringArray(R.array.romanian);break;
			}
			case 11: {
				lang=getResources().getStringArray(R.array.chinese);break;
			}
			case 12: {
				lang=getResources().getStringArray(R.array.nederlands);break;
			}
			case 13: {
				lang=getResources().getStringArray(R.array.swedish);break;
			}
			case 14: {
				lang=getResources().getStringArray(R.array.turkish);break;
			}
			case 15: {
				lang=getResources().getStringArray(R.array.korean);break;
			}
			case 16: {
				lang=getResources().getStringArray(R.array.czech);break;
			}
			case 17: {
				lang=getResources().getStringArray(R.array.polish);break;
			}
			case 18: {
				lang=getResources().getStringArray(R.array.vietnamese);break;
			}
			case 19: {
				lang=getResources().getStringArray(R.array.ukrainian);break;
			}
			default: {
				lang=getResources().getStringArray(R.array.english);break;
			}
		}
	}
	/**
	 * Splits decimal degrees into degrees, minutes and seconds, with dP decimals on the seconds.
	 * Example: 37.7749 → 37° 46‘ ≈29.64‘‘ N. Negative input keeps the sign on all three parts,
	 * e.g. -122.4194 → -122° -25‘ ≈-9.84‘‘ W. The letter comes from the sign of the value.
	 */
	public static String dec2sex(int dP,float coord,boolean islatitude) {
		int degrees=(int) (coord);
		int minutes=(int) (60f*(coord-degrees));
		// The space flag gives a positive seconds value a leading space, matching the width of a
		// minus sign.
		String seconds=String.format("% ."+dP+"f", 60f*(60f*(coord-degrees)-minutes));
		char ori='N';
		if (islatitude){
			if (coord>0){
				ori='N';
			}else{
				ori='S';
			}
		}else{
			if (degrees>180) degrees=degrees-180;
			if (coord>0){
				ori='E';
			}else{
				ori='W';
			}
		}
		return String.format("%d° %d‘ %s‘‘ %c", degrees,minutes,seconds,ori);
	}
	/**
	 * Looks up the ground elevation for a fix from the public Google Maps elevation service on a
	 * worker thread and hands the result to the main thread. The text between the first elevation
	 * tags is parsed, and metres become feet when usefeet is set: 100 gives 328.08. A reply
	 * without the tag gives NaN. Failures also give NaN, and both paths stamp lastwebalt, so the
	 * next lookup waits 20 s.
	 */
	public void getElevationFromGoogleMaps(final double longitud,final double latitud) {
		final boolean debugg=debugmode;
		Thread thr = new Thread() {
			@Override
            public void run() {
				try {
					if (imdying==false){
						if (debugg) debug("getElevationFromGoogleMaps thread starting");
						try{Thread.sleep(100);}catch (InterruptedException e){e.printStackTrace();}
						URL updateURL = new URL("http://maps.googleapis.com/maps/api/elevation/xml?locations="+String.valueOf(latitud)+","+String.valueOf(longitud)+"&sensor=true");
						URLConnection conn = updateURL.openConnection();
						InputStream is = conn.getInputStream();
						StringBuffer respStr = new StringBuffer();
						int r;
						while ((r = is.read()) != -1){
							// Each byte becomes one char, which is enough for the ASCII numbers
							// read from the tags.
							respStr.append((char)r);
						}
						is.close();
						final String tagOpen = "<elevation>";
						final String tagClose = "</elevation>";
						double result=Double.NaN;
						if (respStr.indexOf(tagOpen) != -1) {
						  int start = respStr.indexOf(tagOpen) + tagOpen.length();
						  int end = respStr.indexOf(tagClose);
						  String value = respStr.substring(start, end);
						  if (usefeet){
							  result=Double.parseDouble(value)*3.2808399;
						  }else{
							  result=Double.parseDouble(value);
						  }
						}
						final double googlealt=result;
						// Message.obtain with a Runnable makes mHandler run it on the main thread,
						// where the static fields are updated and clients are notified.
						mHandler.sendMessage(Message.obtain(mHandler, new Runnable(){
				        	public void run() {
				        		if (imdying==false){
									webaltitude=googlealt;
									vpool.LocationWebAltitude=webaltitude;
				            		if (debugg) debug("getElevationFromGoogleMaps thread finished");
									lastwebalt=SystemClock.uptimeMillis();
				            		sendMessageToUI(113,decimalpoints);
				        		}
				        	} 
				        }));
					}
        		} catch (Exception e) {
        			mHandler.sendMessage(Message.obtain(mHandler, new Runnable(){
			        	public void run() {
			        		if (imdying==false){
								webaltitude=Double.NaN;
								lastwebalt=SystemClock.uptimeMillis();
			            		sendMessageToUI(113,decimalpoints);
			        		}
			        	} 
			        }));
					if (debugg) debug("getElevationFromGoogleMaps thread exception thrown");
					if (debugg) e.printStackTrace();
        		}
            } 
        };
        thr.start();
	}
	/**
	 * With the setting "1013" it sets that sea-level pressure directly. With "api" it fetches the
	 * current weather for the fix from OpenWeatherMap on a worker thread. Any other setting
	 * changes nothing. Only a successful read updates lastweather, so after a failure the next fix
	 * tries again.
	 */
	public void getWeather(final double longitud,final double latitud) {
		final boolean debugg=debugmode;
		if (baraltitudepref.equalsIgnoreCase("1013")){
			vpool.SeaLevelPressureValue=1013;
		}else if (baraltitudepref.equalsIgnoreCase("api")){
			Thread thr = new Thread() {
				@Override
	            public void run() {
					try{
						if (debugg) debug("getAirPreassure at sealevel from openweathermap.org thread starting");
						try{Thread.sleep(100);}catch (InterruptedException e){e.printStackTrace();}
						URL updateURL = new URL("http://api.openweathermap.org/data/2.5/weather?lat="+String.valueOf(latitud)+"&lon="+String.valueOf(longitud)+"&mode=json");
						URLConnection conn = updateURL.openConnection();
						InputStream is = conn.getInputStream();
						StringBuffer respStr = new StringBuffer();
						int r;
						while ((r = is.read()) != -1){respStr.append((char)r);}
						is.close();
						// Takes the first value found under main, in the order sea_level,
						// grnd_level, pressure, first read as doubles and then as ints. The result
						// is NaN if none is found.
						JSONObject jObject = new JSONObject(respStr.toString());
						JSONObject jObjectMain=jObject.getJSONObject("main");
						float sea=Float.NaN;
						try{
							sea=(float) jObjectMain.getDouble("sea_level");
						}catch (Exception e){
							sea=Float.NaN;
							e.printStackTrace();
						}
						if (Float.isNaN(sea)) try{sea=(float) jObjectMain.getDouble("grnd_level");}catch (Exception e){sea=Float.NaN;}
						if (Float.isNaN(sea)) {
							try{
								sea=(float) jObjectMain.getDouble("pressure");
							}catch (Exception e){
								sea=Float.NaN;
								e.printStackTrace();
							}
						}
						if (Float.isNaN(sea)) try{sea=(float) jObjectMain.getInt("sea_level");}catch (Exception e){sea=Float.NaN;}
						if (Float.isNaN(sea)) try{sea=(float) jObjectMain.getInt("grnd_level");}catch (Exception e){sea=Float.NaN;}
						if (Float.isNaN(sea)) {
							try{
								sea=(float) jObjectMain.getInt("pressure");
							}catch (Exception e){
								sea=Float.NaN;
								e.printStackTrace();
							}
						}
						debug("got data from openweather : "+sea);
						debug(respStr.toString());
						if (!Float.isNaN(sea)){
							// Written from the worker thread, not through mHandler.
							// WeatherSeaLevelValue keeps the value for loadPreferences to reuse on
							// the "api" setting.
							vpool.SeaLevelPressureValue=vpool.WeatherSeaLevelValue=sea;
							lastbaralt=SystemClock.uptimeMillis();
							lastweather=SystemClock.uptimeMillis();
						}
					} catch (Exception e) {
						mHandler.sendMessage(Message.obtain(mHandler, new Runnable(){
				        	public void run() {
				        	} 
				        }));
						if (debugg) debug("getAirPreassure at sealevel from openweathermap.org thread exception thrown");
						if (debugg) e.printStackTrace();
					}
				} 
			};
			thr.start();
		}
	}
	/**
	 * Rounds each fix to the display precision, converts it to the chosen units and triggers
	 * elevation and weather lookups when they are due.
	 */
	public class MyLocationListener implements LocationListener {
		private long lastgpsloc=0;
		@Override
		public void onLocationChanged(Location location) {
			// network fixes are ignored while gps fixes keep arriving
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
				if ((SystemClock.uptimeMillis() - lastgpsloc) < 50000) return;
			}else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)){
				lastgpsloc=SystemClock.uptimeMillis();
			}
			// Altitude, bearing and speed use two decimals fewer than the display, at least 0,
			// while coordinates and accuracy use two more, at most 8. Example: decimalpoints 4
			// gives dP 2 and mdP 6, so an altitude of 123.456 m is stored as 123.46.
			int dP=decimalpoints-2;
			int mdP=decimalpoints+2;
			if (dP<0) dP=0;
			if (mdP>8) mdP=8;
			if (debugmode) debug("Location event received");
			double altitude = location.getAltitude();
			float bearing = location.getBearing();
			double accuracy  = location.getAccuracy();
			if (usefeet){
				// Converts metres to feet, so an accuracy of 10 m becomes 32.81 ft.
				accuracy=accuracy/.3048;
				altitude= altitude/.3048;
			}
			if (location.hasAltitude()) {vpool.LocationAltValue = (float) Math.round((float) Math.pow(10.0, dP) * altitude)/(float) Math.pow(10.0, dP);}else {vpool.LocationAltValue = -9999f;}
	    	if (location.hasBearing()){vpool.LocationOriValue = Math.round((float) Math.pow(10.0, dP) * bearing)/(float) Math.pow(10.0, dP);}else {vpool.LocationOriValue = -9999f;}
	    	vpool.LocationProvider=location.getProvider();
	    	if (location.hasSpeed()) {
	    		float speed=location.getSpeed();
	    		// Converts from m/s: ×3.6 for km/h, ×2.2374146 for mph and ×1.9438444 for knots;
	    		// unit 3 keeps m/s. Example: 10 m/s gives 36 km/h.
	    		if (speedunit==1){
	    			speed=speed*3.6f;
	    		}else if (speedunit==2){
	    			speed=speed*2.2374146f;
	    		}else if (speedunit==4){
	    			speed=speed*1.9438444f;
	    		}
	    		vpool.LocationSpdValue=Math.round((float) Math.pow(10.0, dP) * speed)/(float) Math.pow(10.0, dP);}else {vpool.LocationSpdValue = -9999f;
	    	}
			// Elevation is looked up at most every 20 s, and weather at most every 30 min.
			if (SystemClock.uptimeMillis()-lastwebalt> 20000){
	    		getElevationFromGoogleMaps(location.getLongitude(),location.getLatitude());
	    	}
			if (SystemClock.uptimeMillis()-lastweather> 1800000){
				getWeather(location.getLongitude(),location.getLatitude());
			}
			if (debugmode) debug("Location event handled");
			// Coordinates and accuracy are stored only while the service is not ending; altitude,
			// bearing and speed above are stored regardless.
			if (imdying==false){
				vpool.LocationAccValue=(float) Math.round((float) Math.pow(10.0, mdP)*accuracy)/(float) Math.pow(10.0, mdP);
		    	vpool.LocationLonValue=(float) Math.round(location.getLongitude()*(float) Math.pow(10.0, mdP))/(float) Math.pow(10.0, mdP);
		    	vpool.LocationLatValue=(float) Math.round(location.getLatitude()*(float) Math.pow(10.0, mdP))/(float) Math.pow(10.0, mdP);
		    	sendMessageToUI(113,decimalpoints);
	    	}
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	/**
	 * initialize and kill pair the registration with isinitialized, which stopAllSensors checks.
	 * Events arriving after kill are ignored.
	 */
	public class MyGpsStatus implements GpsStatus.Listener{
		GpsStatus gpsStatus;
		public boolean isinitialized=false;
		public void initialize(){
			locationManager.addGpsStatusListener(this);
			if (debugmode) debug("GPS Status listener successfully initialized");
			isinitialized=true;
		}
		public void kill(){
			locationManager.removeGpsStatusListener(this);
			if (debugmode) debug("GPS Status listener successfully removed");
			isinitialized=false;
		}
	    public void onGpsStatusChanged( int event )
	    {
	    	if (isinitialized){
		        switch( event )
		        {
		            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
		        		try {
		            		if (imdying==false){
		        				sats=0;
		        				lockedsats=0;
		    	                // getGpsStatus refills the object passed in, so one status object
		    	                // is reused across events.
		    	                gpsStatus = locationManager.getGpsStatus( gpsStatus );
		    	                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
		    	                Iterator<GpsSatellite> sat = satellites.iterator();
		    	                while (sat.hasNext()) {
		    	                	sats++;
		    	                	GpsSatellite gpsSatellite = sat.next();
		    	                	// Every reported satellite counts toward sats, and those used
		    	                	// in the fix also count toward lockedsats.
		    	                	if (gpsSatellite.usedInFix()) lockedsats++;
		    	                }
		        				vpool.LocationSats=sats;
		        				vpool.LocationLockedSats=lockedsats;
		            			sendMessageToUI(113, decimalpoints);
		            		}
		            	}catch (NullPointerException e01) {e01.printStackTrace();}
		            	catch (Exception e02) {e02.printStackTrace();}
		                break;
		            default:
		                break;
		         }
	    	}
	    }   
	}
}
