/*
 * Carries out a start or stop recording command, given as the launching intent's action, against
 * SensorRecorderService. onCreate makes sure the app folder exists on external storage, starts the
 * service if it is not running, and binds to it. Once connected, it registers a reply Messenger
 * (what 1) and asks for the recording status (what 5). The status reply triggers performAction,
 * which sends what 3 to start or what 4 to stop and then finishes. onPause unregisters with what 9
 * and unbinds.
 */
package com.dalrotor.androsensor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class ServiceControl extends Activity {
	Intent serviceintent;
	/**
	 * Captured in onCreate; it is acted on only after the status reply arrives.
	 */
	String mAction;
	/**
	 * Updated from arg1 of each status reply.
	 */
	boolean isrecording = false;
	/**
	 * Holds bindService's result and is cleared when the connection drops.
	 */
	boolean isbound = false;

	public static SensorValuesPool vpool = SensorValuesPool.getInstance();

    final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
	Messenger mService = null;
	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        mAction = intent.getAction();
        // The folder path is the external storage root followed by the app_name string.
        File f = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) );
		if (f.exists()) {
		   // A plain file with the folder's name is deleted and replaced by a directory, and
		   // mkdir's result is not checked on this path.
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
		
		vpool = SensorValuesPool.getInstance();
		
		serviceintent = new Intent(this, SensorRecorderService.class);
	
		// Starting the service before binding keeps it alive on its own after this activity
		// unbinds. With BIND_AUTO_CREATE alone, its life would follow the binding.
		if (!isRecorderServiceRunning()) {
			startService(serviceintent);
		}
		
		// Messages are sent only later, once onServiceConnected has set mService.
		isbound = bindService(serviceintent, mConnection, Context.BIND_AUTO_CREATE);
		Intent i = new Intent();
		// An empty OK result is set before any command has been sent.
		setResult(RESULT_OK,i);
    }
    
    /**
     * Scans the list of running services by class name and returns true on the first match with
     * SensorRecorderService.
     */
    private boolean isRecorderServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (SensorRecorderService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
    

    ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.d("AndroSensor","connected to service");
        	// Registration (what 1) is sent before the status request (what 5). Both carry
        	// mMessenger as replyTo so the service can answer.
        	mService = new Messenger(service);
        	try {
        		// register this client with the service
        		Message msg = Message.obtain(null, 1);
        		           msg.replyTo = mMessenger;
            	mService.send(msg);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        	}
        	
        	try {
        		// ask for the current recording status
        		Message msg = Message.obtain(null, 5);
        		           msg.replyTo = mMessenger;
            	mService.send(msg);
        	} catch (RemoteException e) {
        		e.printStackTrace();
        		
        	}

        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            isbound = false;
        	Log.d("AndroSensor","disconnected from service");
        }
    };    
    

    /**
     * Handles only what 5. An arg1 of 0 means not recording and any other value means recording;
     * the stored action then runs. Other codes fall through to the base handler.
     */
    class IncomingHandler extends Handler { // Handler of incoming messages from the service.

        @Override
        public void handleMessage(Message msg) {
            
        	switch (msg.what) {
                case 5: // recording status reply
                	if (msg.arg1==0) {
                		isrecording = false;
                	} else {  
                		isrecording = true;
                	}
                	// The command runs only here, so without a what 5 reply the activity stays
                	// open.
                	performAction(mAction);
                	
                	break;
            	
            default: 
                break;
        	}
        	super.handleMessage(msg);
        }
    }
    
    private void performAction(String action) {
      	// Matching is case-insensitive. Any other action sends nothing but still finishes.
      	if (action.equalsIgnoreCase("com.dalrotor.androsensor.STARTREC")) {
      		if (isbound) {
          		Message msg = Message.obtain(null, 3); // start recording
 
                try {
    				mService.send(msg);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				e.printStackTrace();
    			}
      		}
      	} else if (action.equalsIgnoreCase("com.dalrotor.androsensor.STOPREC")) {
      		// Stop also requires the service to appear in the running list, whereas start needs
      		// only the binding.
      		if (isbound && isRecorderServiceRunning()) {
          		Message msg = Message.obtain(null, 4); // stop recording
 
                try {
    				mService.send(msg);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			} catch (NullPointerException e) {
    				e.printStackTrace();
    			}
      		}
      	}
  		// Finishing leads to onPause, which unregisters and unbinds.
  		finish();
    }
    
    protected void onPause() {
    	super.onPause();
        try {
  			// Unregistering uses the same reply Messenger that was registered with what 1.
  			Message msg = Message.obtain(null, 9); // unregister this client
  			           msg.replyTo = mMessenger;
  	    mService.send(msg);
      	} catch (RemoteException e) {
  			e.printStackTrace();
  		} catch (NullPointerException e) {
			e.printStackTrace();
		}
    	// Unbinding runs on every pause, after the unregister attempt.
    	this.unbindService(mConnection);    
    }

}
