/*
 * Builds an email and hands it to an email app through the system chooser. The "purpose" extra
 * picks the mode. With "contact", the support recipient and subject are fixed and the user writes
 * the body. With "log", the user types the recipient, a read-only preview is filled from the
 * device log on a worker thread, and the saved log file is attached. refreshLog sets filename and
 * the static log, and the log send listener reads filename later. The send button is disabled on
 * each tap and re-enabled by mEnable through mHandler, 2.5 s after a send and 0.5 s after each
 * resume; onPause drops a pending re-enable.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Emailer.java
 * Allows the user to send emails directly to the developer, or any recipient
 */
public class Emailer extends Activity {
  public static String log;
  public static String subj;
  Button send;
  EditText address, subject, emailtext;
  public String filename;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there and may
   * touch views.
   */
  private Handler mHandler = new Handler();
  /**
   * Turns the send button back on; any exception from that call is ignored.
   */
  private Runnable mEnable = new Runnable() {
    public void run() {
      try {
        send.setEnabled(true);
      } catch (Exception ignored) {
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.emailer);

    send = (Button) findViewById(R.id.emailsendbutton);
    address = (EditText) findViewById(R.id.emailaddress);
    subject = (EditText) findViewById(R.id.emailsubject);
    emailtext = (EditText) findViewById(R.id.emailtext);
    subj = "";

    // The starting intent must carry a "purpose" extra; with a value other than "contact" or
    // "log", no send listener is set.
    if (getIntent().getExtras().get("purpose").equals("contact")) {
      address.setText("support@maker.example");
      address.setFocusable(false);
      address.setEnabled(false);
      subject.setText("AndroSensor Support");
      subject.setFocusable(false);
      subject.setEnabled(false);
      emailtext.setFocusable(true);
      emailtext.setEnabled(true);
      subj = "AndroSensor Support";
      send.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Disabled at once to block repeated taps, and mEnable turns it back on 2500 ms later.
          // The progress dialog is dismissed right after startActivity, which returns without
          // waiting for the chooser.
          send.setEnabled(false);
          // Show a ProgressDialog dialog
          ProgressDialog dialog = ProgressDialog.show(Emailer.this, "AndroSensor", SensorActivity.lang[144], true);
          final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          emailIntent.setType("message/rfc822");
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
            new String[]{address.getText().toString()});
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext.getText());
          startActivity(Intent.createChooser(emailIntent, "Email via..."));
          dialog.dismiss();

          mHandler.postDelayed(mEnable, 2500);
        }
      });
    } else if (getIntent().getExtras().get("purpose").equals("log")) {
      address.setText("");
      address.setFocusable(true);
      address.setEnabled(true);
      subject.setText("AndroSensor - My Android Logs");
      subject.setFocusable(false);
      subject.setEnabled(false);
      // Starts the background log load; the body field is then locked because its text is
      // generated, not typed.
      refresh();
      emailtext.setFocusable(false);
      emailtext.setEnabled(false);
      subj = "AndroSensor - My Android Logs";
      send.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          send.setEnabled(false);
          // Show a ProgressDialog dialog
          ProgressDialog dialog = ProgressDialog.show(Emailer.this, "AndroSensor", SensorActivity.lang[144], true);
          final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          emailIntent.setType("message/rfc822");
          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
            new String[]{address.getText().toString()});
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
          // filename is set by refreshLog on the worker thread, so it names the saved file only
          // once loading has finished; the attachment path below matches the folder and name
          // refreshLog writes to.
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Device logs by AndroSensor " + filename);
          // Add the attachment
          emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
            Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/"
              + getString(R.string.app_name), filename)));
          startActivity(Intent.createChooser(emailIntent, "Email via..."));
          dialog.dismiss();

          mHandler.postDelayed(mEnable, 2500);
        }
      });
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Drops a pending re-enable so it cannot run while the screen is paused; onResume posts a new
    // one.
    mHandler.removeCallbacks(mEnable);
  }

  @Override
  protected void onResume() {
    super.onResume();

    try {
      float avgeventtime = SensorActivity.avgeventtime;
    } catch (java.lang.NullPointerException e) {
      finish();
    }

    // Re-enables send 500 ms after every resume, including the first.
    mHandler.postDelayed(mEnable, 500);
  }

  private void refresh() {
    // Show a ProgressDialog dialog
    final ProgressDialog dialog = ProgressDialog.show(this, "Androsensor", "Loading", true);

    // With the emailsizelimit preference on, the last 250 log lines are kept; otherwise the last
    // 2000 are kept.
    final boolean limitsize = PreferenceManager.getDefaultSharedPreferences(Emailer.this).getBoolean(
      "emailsizelimit", false);

    Thread mainThr = new Thread() {
      public void run() {
        try {
          Thread.sleep(300);

          String tmplog = "";
          if (limitsize)
            tmplog = refreshLog(250);
          else {
            tmplog = refreshLog(2000);
          }
          final String log = tmplog;

          // Message.obtain with a Runnable makes it the message callback, so it runs on the main
          // thread where mHandler lives; the views and the dialog must be updated there, not on
          // this worker thread.
          mHandler.sendMessage(Message.obtain(mHandler, new Runnable() {
            public void run() {
              emailtext.setText(log);
              dialog.dismiss();
            }
          }));

        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    };
    mainThr.start();
  }

  /**
   * Runs logcat -d twice. The first dump is only counted, and the second is read with every line
   * whose index is below logsize - count skipped. For example, 3000 lines and a count of 250 skip
   * indices 0 to 2749 and keep 250 lines; if logsize is smaller than count, nothing is skipped.
   * Lines added to the log between the two dumps are kept as well.
   */
  private String refreshLog(int count) {
    try {
      // The -d option dumps the current log and exits, so the read loop reaches the end of the
      // stream.
      Process process = Runtime.getRuntime().exec("logcat -d");
      // first get the logsize
      BufferedReader countstream = new BufferedReader(new InputStreamReader(
        process.getInputStream()));
      int logsize = 0;

      while (countstream.readLine() != null) {
        logsize++;
      }
      process.destroy();
      countstream.close();
      System.gc();
      // now get the actual log
      process = Runtime.getRuntime().exec("logcat -d");
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
      String datetime = sdf.format(new Date());

      // The name is AndroSensor_ plus the current time as yyyyMMdd_HHmmss in US locale, then .log.
      filename = "AndroSensor_" + datetime + ".log";
      // The app-named folder on external storage must already exist; otherwise opening the stream
      // throws an IOException, which is caught below.
      FileOutputStream fos =
        new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/"
          + getString(R.string.app_name), filename));
      StringBuilder log = new StringBuilder();
      log.setLength(0);

      String line;
      int i = 0;
      // keep only the last count lines
      while ((line = bufferedReader.readLine()) != null) {
        if (i++ < logsize - count) {
          continue;
        }
        // The preview copy indents each line with a tab, while the file gets the line as read;
        // getBytes uses the platform default charset.
        log.append("\t").append(line).append("\n");
        fos.write(line.concat("\n").getBytes());
      }
      fos.close();
      process.destroy();
      bufferedReader.close();
      // store the whole log for the emailer
      Emailer.log = log.toString();
      // Cuts the preview to 600 characters; a shorter log is kept as it is.
      if (log.length() > 600) log.setLength(600);
      System.gc();
      return log.toString();
    } catch (IOException e) {
      Log.e("Androsensor LogView", "CollectLogTask.doInBackground failed", e);
      return "";
    }
  }
}
