/*
 * Turns a STARTREC or STOPREC broadcast, or an incoming SMS that mentions androsensor, into a
 * start or stop command for SensorRecorderService. For an SMS, only the first message part is
 * read. A start message may also carry a poll interval and a record duration, both converted to
 * milliseconds. Once a command is chosen, the receiver makes sure the app folder exists and checks
 * whether the service runs. It then sends the command through startService with boolean and int
 * extras, starting only a stopped service and stopping only a running one.
 */
package com.dalrotor.androsensor;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceControlReceiver extends BroadcastReceiver {

	  @Override
	  public void onReceive(Context context, Intent intent) {
		  // Stays empty unless a shortcut action or the SMS text selects a command, and an empty
		  // value skips all the work below.
		  String action = "";
		  
		  Log.d("ANDROSENSOR RECEIVER", "AndroSensor receiver triggered.");

		  if (intent.getAction()!=null) {
			  // If it was a shortcut
			  if (intent.getAction().equalsIgnoreCase("com.dalrotor.androsensor.STARTREC")) {
				  action = "startRecording";
			  } else if (intent.getAction().equalsIgnoreCase("com.dalrotor.androsensor.STOPREC")) {
				  action = "stopRecording";
			  }
		  }
		  
		  // Both stay 0 unless an SMS supplies them, and a value of 0 leaves the matching extra
		  // out.
		  int set_pollinterval = 0;
		  int set_recordduration = 0;
		  
		  // If it was an incoming message
		  if (intent.getAction().equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {
			  Bundle bundle = intent.getExtras();
			  SmsMessage[] messages = null;
			    
			  if (bundle != null) {   
				  // Builds one SmsMessage per PDU in the bundle.
				  Object[] pdus = (Object[])bundle.get("pdus");
			        messages = new SmsMessage[pdus.length];
			        for (int i = 0; i < pdus.length; i++) {
			            messages[i] =SmsMessage.createFromPdu((byte[])pdus[i]);
			        }        
			        
			        // Only the first part's lowercased body is tested. start is checked before
			        // stop, so a body containing both starts recording.
			        if (messages.length>-1 && messages[0].getMessageBody()!=null && messages[0].getMessageBody().toLowerCase().indexOf("androsensor")>-1) {

			        	Log.d("ANDROSENSOR RECEIVER", "Message received: "+ messages[0].getMessageBody());
			        	
			        	if (messages[0].getMessageBody().toLowerCase().indexOf("start")>-1) {
			        		action = "startRecording";

			        		// "androsensor start <seconds>[.fraction] [duration seconds]"
			        		Pattern p = Pattern.compile("androsensor\\sstart\\s(\\d+)(?:[\\.,](\\d+))?(?:\\s+(\\d+))?");
			        		Matcher m = p.matcher(messages[0].getMessageBody().toLowerCase());
			        	 
			        		// If the body does not match exactly, recording still starts, just
			        		// without interval or duration extras.
			        		if (m.matches()) {
			        			if (m.group(1)!=null) {
			        				try {
				        				// Digits too long for an int throw here and leave the
				        				// interval at 0.
				        				set_pollinterval=Integer.parseInt(m.group(1))*1000;
			        				} catch (NumberFormatException nfe) {};
			        			}
			        			if (m.group(2)!=null) {
			        				try {
				        				// The fraction is read as 0.<digits>, so ".25" adds 250
				        				// ms, and the compound assignment truncates the float sum
				        				// to int.
				        				set_pollinterval+=1000*Float.parseFloat("0."+m.group(2));
			        				} catch (NumberFormatException nfe) {set_pollinterval+=0;};
			        			}
			        			if (m.group(3)!=null) {
			        			
			        				try {
			        					set_recordduration=Integer.parseInt(m.group(3))*1000;
			        				} catch (NumberFormatException nfe) {};
			        			}
			        		}
			        	} else if (messages[0].getMessageBody().toLowerCase().indexOf("stop")>-1) {
			        		action = "stopRecording";
			        	}
			        }
		   
			  }
		  }

		  // Both command strings contain "Recording", so this block runs for either start or stop.
		  if (action.indexOf("Recording")!=-1) {	
			  File f = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) );
			  if (f.exists()) {
				  if (! f.isDirectory()) {  
					  f.delete(); 
					  f.mkdir();
				  }  
			  } else {
				  boolean success = f.mkdir();    
			      if (success) {  
			    	  Log.d("AndroSensor","AndroSensor directory created successfully.");
			      } else {
			    	  Log.w("AndroSensor","An error occured while creating AndroSensor directory.");
			    	  }        
			  }
				
			  boolean isRecorderServiceRunning = false;
		      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		      // Checks every running service, and the flag turns true if any entry's class is
		      // SensorRecorderService.
		      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    	  if (SensorRecorderService.class.getName().equals(service.service.getClassName())) {
		    		  isRecorderServiceRunning = true;
		    	  }
		      }
			  
			  if (action.equalsIgnoreCase("startRecording")) {
				  Intent serviceintent = new Intent(context, SensorRecorderService.class);
				  serviceintent.putExtra("startrec", true);
				  if (set_pollinterval>0) serviceintent.putExtra("setinterval", set_pollinterval);
				  if (set_recordduration>0) serviceintent.putExtra("setduration", set_recordduration);

				  // A running service never receives startrec, interval or duration from here.
				  if (!isRecorderServiceRunning) context.startService(serviceintent);
			  } else if (action.equalsIgnoreCase("stopRecording")) {
				  Intent serviceintent = new Intent(context, SensorRecorderService.class);
				  serviceintent.putExtra("stoprec", true);
				  // Stop is sent as an extra through startService, and only to a running service,
				  // so stopping never launches it.
				  if (isRecorderServiceRunning) context.startService(serviceintent);
			  }

		  }
	}
}
