package com.dalrotor.androsensor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import standin.WebServices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 (e-mail of recordings) and 14 (recording from outside), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingControlTest {
	static final String START = "com.dalrotor.androsensor.STARTREC", STOP = "com.dalrotor.androsensor.STOPREC";
	File folder;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		folder = new File(Environment.getExternalStorageDirectory(), "AndroSensor");
	}

	@After
	public void tearDown() {
		if (HostContextShadow.controller != null) HostContextShadow.controller.destroy(); // a recording left running
		Phone.tearDown();
	}


	private File[] csvs() {
		File[] files = folder.listFiles((d, n) -> n.startsWith("Sensor_record_") && n.endsWith("_AndroSensor.csv"));
		return files == null ? new File[0] : files;
	}

	/** Waits for files to arrive in a folder; a mail counts once its address file is written. */
	private static File[] waitFiles(File dir, int count) throws InterruptedException {
		File[] files = new File[0];
		for (int i = 0; i < 100 && files.length < count; i++) {
			if (i > 0) Phone.run(100);
			File[] found = dir.listFiles((d, n) -> !n.endsWith(".to") && (!d.equals(Phone.mails) || new File(d, n + ".to").length() > 0));
			files = found == null ? new File[0] : found;
		}
		return files;
	}


	/** Job 13: a finished recording is mailed to the valid addresses; a failed one is queued and sent on the next start. */
	@Test
	public void recordingIsMailedAndFailedMailIsQueuedAndRetried() throws Exception {
		Phone.prefs().edit().putBoolean("sendemail", true).putString("useremail", "me@home.example, not-an-address,you@work.example").commit();
		ActivityController<SensorActivity> app = Phone.launch();
		SensorActivity.ivRecord.performClick();
		Phone.run(1500);
		SensorActivity.ivRecord.performClick();
		Phone.idle();
		File[] mails = waitFiles(Phone.mails, 1);
		assertEquals(1, mails.length);
		File csv = csvs()[0];
		assertEquals("1_" + csv.getName(), mails[0].getName());
		assertEquals(Phone.read(csv), Phone.read(mails[0]));
		assertEquals("me@home.example,you@work.example", Phone.read(new File(mails[0].getPath() + ".to")));

		// the mail upload is down: the next recording is kept in emailqueue
		String port = System.getProperty("http.proxyPort");
		Phone.web.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		csv.delete();
		for (File f : Phone.mails.listFiles()) f.delete();
		SensorActivity.ivRecord.performClick();
		Phone.run(1500);
		SensorActivity.ivRecord.performClick();
		Phone.idle();
		File queue = new File(folder, "emailqueue");
		File[] queued = waitFiles(queue, 1);
		assertEquals(1, queued.length);
		assertEquals(csvs()[0].getName(), queued[0].getName());
		app.pause().stop().destroy();
		Phone.idle();
		assertNull(HostContextShadow.service());

		// the upload is back: the next service start sends the queue and empties it
		Phone.web = new WebServices(Phone.mails);
		app = Phone.launch();
		mails = waitFiles(Phone.mails, 1);
		for (int i = 0; i < 50 && queue.list().length > 0; i++) Phone.run(100);
		assertEquals(0, queue.list().length);
		assertEquals(1, mails.length);
		assertEquals(queued[0].getName(), mails[0].getName().substring(2));
		assertEquals("me@home.example,you@work.example", Phone.read(new File(mails[0].getPath() + ".to")));
		app.pause().stop().destroy();
	}

	private static void idle(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static boolean recording() {
		return HostContextShadow.service() != null && SensorRecorderService.srvisrec;
	}

	private static Intent shortcut(Class<? extends Activity> maker) {
		Activity activity = Robolectric.buildActivity(maker).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	private static void runShortcut(Intent intent) {
		assertEquals(ServiceControl.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		ActivityController<ServiceControl> control = Robolectric.buildActivity(ServiceControl.class, intent).setup();
		Phone.idle();
		assertTrue(control.get().isFinishing());
		control.pause().stop().destroy();
		Phone.idle();
	}

	/** Job 14: the launcher shortcuts start and stop a recording through ServiceControl. */
	@Test
	public void shortcutsStartAndStopRecording() throws Exception {
		Intent start = shortcut(RecordingStarter.class), stop = shortcut(RecordingStopper.class);
		assertEquals(START, start.getAction());
		assertEquals(STOP, stop.getAction());
		runShortcut(start);
		assertTrue(recording());
		Phone.run(1200);
		runShortcut(stop);
		assertNull(HostContextShadow.service());
		assertEquals(1, csvs().length);
		assertTrue(Phone.read(csvs()[0]).startsWith("sep=;\n"));
	}

	/** Job 14: STARTREC / STOPREC broadcasts start and stop a recording. */
	@Test
	public void broadcastsStartAndStopRecording() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(START));
		Phone.idle();
		assertTrue(recording());
		Phone.run(1200);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(STOP));
		Phone.idle();
		assertEquals(1, csvs().length);
		idle(2);
		assertNull(HostContextShadow.service());
	}

	/** Job 14: "androsensor start 1.5 60" records every 1.5 s for 60 s. */
	@Test
	public void smsStartsTimedRecording() throws Exception {
		Phone.sms("5551234", "androsensor start 1.5 60");
		Phone.idle();
		assertTrue(recording());
		assertEquals(1500, Phone.prefs().getInt("recordinterval", 0));
		idle(58);
		assertTrue(recording());
		assertEquals(0, csvs().length);
		idle(4);
		assertEquals(1, csvs().length);
		assertNull(HostContextShadow.service());
		// a recording stopped before its time is up does not end a later one at that time
		Phone.sms("5551234", "androsensor start 1 6");
		Phone.idle();
		idle(2);
		Phone.sms("5551234", "androsensor stop");
		Phone.idle();
		idle(2);
		assertNull(HostContextShadow.service());
		Phone.sms("5551234", "androsensor start 2");
		Phone.idle();
		idle(5);
		assertTrue(recording());
	}

	/** Rule: the SMS command pattern (decimals with point or comma, optional duration, stop, unrelated text). */
	@Test
	public void smsCommandPattern() throws Exception {
		Phone.sms("5551234", "see you at start of the game");
		Phone.idle();
		assertNull(HostContextShadow.service());
		Phone.sms("5551234", "androsensor start 2");
		Phone.idle();
		assertEquals(2000, Phone.prefs().getInt("recordinterval", 0));
		idle(600);
		assertTrue(recording());
		Phone.sms("5551234", "androsensor stop");
		Phone.idle();
		idle(2);
		assertNull(HostContextShadow.service());
		assertEquals(1, csvs().length);
		Phone.sms("5551234", "AndroSensor start 0,25 5");
		Phone.idle();
		assertEquals(250, Phone.prefs().getInt("recordinterval", 0));
		assertTrue(recording());
		idle(7);
		assertNull(HostContextShadow.service());
	}

	private void recordByBroadcast(String addresses) throws Exception {
		Phone.prefs().edit().putBoolean("sendemail", true).putString("useremail", addresses).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(START));
		Phone.idle();
		// over a second, so that each recording's file name (its stop time in seconds) differs
		Phone.run(1100);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(STOP));
		Phone.idle();
		idle(2);
	}

	/** Rule: the e-mail address filter keeps valid addresses (comma or space separated), joined by commas. */
	@Test
	public void emailAddressFilter() throws Exception {
		recordByBroadcast("first+tag@x.example a.b@c-d.example bad@nodot");
		File[] mails = waitFiles(Phone.mails, 1);
		assertEquals("first+tag@x.example,a.b@c-d.example", Phone.read(new File(mails[0].getPath() + ".to")));
		recordByBroadcast("nobody, @x.example");
		Phone.run(1500);
		assertEquals(1, waitFiles(Phone.mails, 1).length);
		assertEquals(2, csvs().length);
		assertEquals(0, new File(folder, "emailqueue").list().length);
	}

	/** Rules: a service that was only bound ends cleanly; a start command that reaches a running recording
	 * leaves it, its wake lock and its listeners as they are, and its stop ends every row. */
	@Test
	public void startsAndBindsOutOfTurnKeepOneRecording() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, SensorRecorderService.class);
		ServiceConnection connection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder binder) { }
			@Override public void onServiceDisconnected(ComponentName name) { }
		};
		app.bindService(service, connection, Context.BIND_AUTO_CREATE);
		Phone.idle();
		assertNotNull(HostContextShadow.service());
		app.unbindService(connection);
		Phone.idle();
		assertNull(HostContextShadow.service());

		int timers = timers();
		app.sendBroadcast(new Intent(START));
		Phone.idle();
		assertTrue(recording());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		int sensorListeners = shadowOf(Phone.sensorManager()).getListeners().size();
		int locationListeners = shadowOf(Phone.locationManager()).getLocationUpdateListeners().size();
		Phone.run(600);
		app.startService(new Intent(service).putExtra("startrec", true));
		Phone.idle();
		assertTrue(recording());
		assertEquals(sensorListeners, shadowOf(Phone.sensorManager()).getListeners().size());
		assertEquals(locationListeners, shadowOf(Phone.locationManager()).getLocationUpdateListeners().size());
		Phone.run(1100);
		app.sendBroadcast(new Intent(STOP));
		Phone.idle();
		idle(2);
		assertNull(HostContextShadow.service());
		assertFalse(lock.isHeld());
		assertEquals(1, csvs().length);
		for (int i = 0; i < 20 && timers() > timers; i++) Phone.run(50);
		assertEquals("record timers left running", timers, timers());
	}

	private static int timers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-") && thread.isAlive()) count++;
		}
		return count;
	}

	/** Rule: when the rows can't be written during a recording (the app folder is gone), a toast tells it. */
	@Test
	public void failedWriteDuringRecordingIsToldInAToast() throws Exception {
		Phone.prefs().edit().putInt("recordinterval", 50).commit();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(START));
		Phone.idle();
		assertTrue(recording());
		assertTrue(folder.delete() && folder.createNewFile());
		String failed = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.english)[116];
		for (int i = 0; i < 100 && !ShadowToast.showedToast(failed); i++) Phone.run(100);
		assertTrue(ShadowToast.showedToast(failed));
	}
}
