/*
 * Shows the last part of the device's logcat output in a text view, and offers menu entries to
 * re-read it, mail it, save the full dump to external storage, or open the settings and about
 * screens. onCreate adds a banner ad unless SensorActivity.ispaid is set, then calls refresh.
 * refresh reads the log on a worker thread behind a progress dialog and posts the text back
 * through mHandler to logtextview. Menu labels and dialog text come from the shared
 * SensorActivity.lang array, and a NullPointerException while using that shared state closes the
 * activity in several places. onResume also closes it when the log collector package is not signed
 * like the main app.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogView extends Activity {
	
	AdRequest request;
	/**
	 * Created on the UI thread along with the activity, so runnables sent through it from the
	 * worker thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The Runnable posted from the refresh thread reaches the view through this field.
	 */
	public TextView logtextview;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logview);
        logtextview = (TextView)findViewById(R.id.logtextview);
    
        // Stays false if the read throws. finish() does not end onCreate, so the ad code below
        // still runs in that case.
        boolean ispaid = false;
        try
		{
        	ispaid = SensorActivity.ispaid;
		}
		catch (NullPointerException npex)
		{
			// Return to SensorActivity.
	    	finish();
		}
        
        if (!ispaid)
        {
        	try
        	{
        		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);

        	    // The banner is built only when a WebViewDatabase instance is available. A
        	    // NullPointerException anywhere in this block is swallowed, leaving the screen
        	    // without an ad.
        	    if (webViewDB != null) {
        	    	// Create an ad.
        	        LinearLayout layout = (LinearLayout)findViewById(R.id.logviewframeLayout);

	        		AdView adView = new AdView(this);
	        		adView.setAdSize(AdSize.BANNER); 
	        		adView.setAdUnitId(this.getString(R.string.admobId));
        	        layout.addView(adView);
        	        adView.setFocusable(false);
        	        
        	        // Initiate a generic request.
                    this.request = new AdRequest.Builder().build();

        	        // Load the adView with the ad request.
                    adView.loadAd(this.request);
        	    }
        	}
        	catch(NullPointerException npex)
        	{ }
        }
        
        try
		{
        	// A failure here, such as a null lang array used for the dialog text, closes the
        	// activity instead of showing an empty log.
        	refresh();
		}
		catch (NullPointerException npex)
		{
			// Return to SensorActivity.
	    	finish();
		}
    }

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// This method runs each time the menu is about to be shown, so the old items are cleared
		// first or every opening would append another set.
		menu.clear();

		try
		{
	        // Items given an Intent start that activity when chosen. Items given a listener run
	        // the listener, which returns false, and they carry no intent of their own.
	        MenuItem item1 = menu.add(SensorActivity.lang[25]);
			item1.setIcon(android.R.drawable.ic_menu_preferences);
	        Intent settingsIntent = new Intent(this, Preferences.class);
	        item1.setIntent(settingsIntent);
	        
	        MenuItem item21 = menu.add(SensorActivity.lang[64]);
	        item21.setIcon(android.R.drawable.ic_menu_rotate);
	        item21.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	        	@Override
	        	public boolean onMenuItemClick (MenuItem item)
				{
	        		refresh();
	        		return false;
	        	}
	        });
	        
	        MenuItem item41 = menu.add(SensorActivity.lang[113]);
	        item41.setIcon(android.R.drawable.ic_menu_send);
			Intent mailIntent = new Intent(this, Emailer.class);
			// Emailer reads the "purpose" extra to know that the log is what should be sent.
			mailIntent.putExtra("purpose", "log");
			item41.setIntent(mailIntent);
	        
	        MenuItem item51 = menu.add(SensorActivity.lang[114]);
	        item51.setIcon(android.R.drawable.ic_menu_save);
	        item51.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	        	@Override
	        	public boolean onMenuItemClick (MenuItem item)
				{
	        		// Save the log to a file on external storage.
	        		try
	        		{
	        			// The name is stamped to the second in US locale, so the digits stay
	        			// ASCII. A second save within the same second opens the same name, and
	        			// FileOutputStream overwrites it.
	        			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
	        			String dateStr = sdf.format(new Date());
	        			String filename = "log" + dateStr + "_androsensor.txt";
	        			FileOutputStream f = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), filename));
		                
		                // With -d, logcat dumps the current buffer and exits, so the copy loop
		                // ends at end of stream. This saves the whole buffer, not just the lines
		                // shown on screen.
		                Process process = Runtime.getRuntime().exec("logcat -d");
		                
		                InputStream in = process.getInputStream();
						byte[] buffer = new byte[1024];
						// Copies the process output in chunks of up to 1024 bytes until read
						// returns -1.
						int len1 = 0;
						while ( (len1 = in.read(buffer,0,1024)) > 0 ) f.write(buffer,0,len1);

						f.close();
						in.close();
		                process.destroy();
		                System.gc();
			            
		            	Toast.makeText(getBaseContext(), SensorActivity.lang[115] + "\n" + "\"" +Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + filename + "\"", Toast.LENGTH_LONG).show();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        	        // Reached when the file cannot be created or written, for example when
	        	        // external storage is not writable.
	        	        Toast.makeText(getBaseContext(), SensorActivity.lang[116], Toast.LENGTH_LONG).show();
	        		}
	        		
	        		return false;
	        	}
	        });

	        MenuItem item31 = menu.add(SensorActivity.lang[26]);
			item31.setIcon(android.R.drawable.ic_menu_help);
	        Intent aboutIntent = new Intent(this, About.class);
	        item31.setIntent(aboutIntent);
	        
	        
		}
		catch (NullPointerException npex)
		{
			// Return to SensorActivity.
	    	finish();
		}

		// Returning true lets the rebuilt menu be displayed.
		return true;
	}
	
    protected void onResume()
	{
		super.onResume();
		try
		{
			float avgeventtime = SensorActivity.avgeventtime;
		}
		catch (NullPointerException npex)
		{
			// Return to SensorActivity.
	    	finish();
		}
		// Close unless the log collector is signed with the same key as the main app.
		if (getPackageManager().checkSignatures("com.dalrotor.androsensor", "com.dalrotor.androsensor_logcollector") != PackageManager.SIGNATURE_MATCH)
		{
			finish();
		}
		// Re-applied on each resume so that a font size changed in Preferences takes effect on
		// return.
		logtextview.setTextSize(TypedValue.COMPLEX_UNIT_SP, Preferences.fontsize);
	}    
    
    protected void onPause()
    {
    	super.onPause();
    }
    
    private void refresh()
    {
    	// An indeterminate dialog the user can cancel. Cancelling only hides it: the worker keeps
    	// running and still replaces the text.
    	final ProgressDialog dialog = ProgressDialog.show(this, "AndroSensor", SensorActivity.lang[144], true);
        dialog.setCancelable(true);
		// Start the lengthy operation in a background thread.
	    Thread mainThr = new Thread()
	    {
	        public void run()
	        {
	        	try
	            {
		        	Thread.sleep(300);
		        	
		        	final String log;
	            	// Set up the main handler / UI progress dialog and clean up afterwards.
	        	
		        	log = refreshLog(120);

			        // Message.obtain with a Runnable sets it as the message callback, so the
			        // Handler runs it directly and logtextview is touched only on the UI thread.
			        mHandler.sendMessage(Message.obtain(mHandler, new Runnable() {
		                public void run() {
				        	logtextview.setText(log);
				        	// The activity may be closed or rotated by now, its window gone with it.
				        	try { dialog.dismiss(); } catch (IllegalArgumentException e) {}
		                }
		            }));
	            } catch (Exception e) {
	            	// Any failure, including an interrupted sleep, is only printed. The text is
	            	// left unchanged, and the dialog stays until the user cancels it.
	            	e.printStackTrace();
	            }
	        }
	    };
	    mainThr.start();
    }
    
    /**
     * Runs logcat twice: first to count the lines, then on a fresh dump to keep the tail, with
     * each line prefixed by a tab and ended by a newline. Lines logged between the two runs are
     * not in the count, so slightly more than maxlines lines can be kept. On an IOException it
     * logs the error and returns an empty string.
     */
    private String refreshLog(int maxlines)
    {
    	Process process;
    	try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader(process.getInputStream()));
            
            int logsize = 0;
            int c = 0;
            
            String line;
            // First pass: count the lines of the log.
            while ((line = bufferedReader.readLine()) != null) 
            {
	            logsize++;
            }
            
            process.destroy();
            bufferedReader.close();
	        System.gc();
	        process = Runtime.getRuntime().exec("logcat -d");
	        bufferedReader = new BufferedReader(
	        new InputStreamReader(process.getInputStream()));
	        
	        StringBuilder log=new StringBuilder();
	        log.setLength(0);

	        // Second pass: keep only the last maxlines lines.
	        while ((line = bufferedReader.readLine()) != null) {
	            if (c++ < logsize - maxlines) continue;
	            log.append("\t"+line+"\n");
	        }
	        process.destroy();
	        bufferedReader.close();
	        String logcatstr = log.toString();
	        System.gc();
	        return logcatstr;
    	} catch (IOException e) {
    		Log.e("Androsensor LogView", "CollectLogTask.doInBackground failed", e);
    	}
    	
    	return "";
    }
}
