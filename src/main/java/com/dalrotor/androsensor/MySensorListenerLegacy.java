/*
 * Receives sensor events and throttles each sensor type to a minimum interval derived from
 * Preferences.update_interval. It converts and rounds each reading according to the unit flags and
 * decimalpoints inherited from SensorRecorderService. It stores the results in the shared vpool
 * and notifies the UI through sendMessageToUI with a code per sensor. It also keeps a running mean
 * of the time spent handling an accepted event in avgeventtime. Each handler stamps its last*
 * field on completion, so the throttle measures from when a reading was last processed.
 */
package com.dalrotor.androsensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.SystemClock;

public class MySensorListenerLegacy extends SensorRecorderService implements SensorEventListener
{
	public int eventcount = 0;
	/**
	 * Uptime in milliseconds of the last processed reading for each sensor type, checked against
	 * that type's minimum interval.
	 */
	public long lastAccel = 0, lastGyro = 0, lastLight = 0, lastMagnet = 0, lastOrient = 0, lastPressure = 0, lastProxi = 0, lastTemp;
	
	public boolean devicecoords = false;
	
	public MySensorListenerLegacy()
	{

	}
	/**
	 * An accelunit of 2 selects device coordinates, and any other value clears that choice, just
	 * as setAccelCoords does.
	 */
	public MySensorListenerLegacy(int accelunit)
	{
		if (accelunit == 2)
		{
			devicecoords = true;
		} else { devicecoords = false; }
	}
	public void setAccelCoords(int accelunit)
	{
		if (accelunit == 2)
		{
			devicecoords = true;
		} else { devicecoords = false; }
	}
    @Override
    public void onSensorChanged(SensorEvent event)
    {
    	long tmptime = SystemClock.uptimeMillis();
    	
    	// Other sensor types have no case, but they still reach the timing average below.
    	switch (event.sensor.getType())
    	{
    		case Sensor.TYPE_ACCELEROMETER:
    			// For example, an update_interval of 2 gives 25 + 64 = 89 ms as the shortest gap
    			// between accelerometer readings. Pressure and temperature use larger bases of 175
    			// and 300 ms.
    			if (tmptime - lastAccel < 25f+32f*Preferences.update_interval) return;
    			AccelerometerChange(event.values, event.sensor.getPower());
    			break;
    		case Sensor.TYPE_MAGNETIC_FIELD:
    			if (tmptime - lastMagnet < 25f+38f*Preferences.update_interval) return;
    			MagneticChange(event.values, event.sensor.getPower());
    			break;
    		case Sensor.TYPE_ORIENTATION:
    			if (tmptime - lastOrient < 25f+35f*Preferences.update_interval) return;
    			OrientationChange(event.values, event.sensor.getPower());
    			break;
    		case Sensor.TYPE_GYROSCOPE:
    			if (tmptime - lastGyro < 25f+30f*Preferences.update_interval) return;
    			GyroscopeChange(event.values, event.sensor.getPower());
        		break;
        	case Sensor.TYPE_LIGHT:
        		if (tmptime - lastLight < 25f+40f*Preferences.update_interval) return;
        		LightChange(event.values[0], event.sensor.getPower());
        		break;
        	case Sensor.TYPE_PRESSURE:
        		if (tmptime - lastPressure < 175f+50f*Preferences.update_interval) return;
        		PressureChange(event.values[0], event.sensor.getPower());
        		break;
        	case Sensor.TYPE_PROXIMITY:
        		if (tmptime - lastProxi < 25f+45f*Preferences.update_interval) return;
        		ProximityChange(event.values[0], event.sensor.getPower());
        		break;
        	case Sensor.TYPE_TEMPERATURE:
        		if (tmptime - lastTemp < 300f+50f*Preferences.update_interval) return;
        		TemperatureChange(event.values[0], event.sensor.getPower());
        		break;
    	}
    	// Incremental mean: the old mean times the old count, plus this event's elapsed time,
    	// divided by the new count. The post-increment makes the divisor the incremented value.
    	// For example, mean 2, count 3 and elapsed 6 give (6 + 6) / 4 = 3.
    	avgeventtime = (avgeventtime*eventcount++ + SystemClock.uptimeMillis() - tmptime)/(eventcount);
    }

    private void AccelerometerChange(float values[], float power)
    {
    	int dP = decimalpoints;
        
    	vpool.AccelerometerSensorPower = power;

        // With device coordinates selected and a rotation matrix available, the reading is
        // multiplied by the inverse of vpool.RotationMatrix. The w component is 0, so any
        // translation part of the matrix has no effect.
        if (devicecoords && vpool.hasrotationmatrix16)
        {
        	float[] invertedRM =  new float[16];
        	Matrix.invertM(invertedRM, 0, vpool.RotationMatrix, 0);
        	float[] rvalues = { values[0], values[1], values[2], 0 };
        	float[] procvalues = new float[4];
        	Matrix.multiplyMV(procvalues, 0, invertedRM, 0, rvalues, 0);
        	// Rounds to dP decimal places by scaling by 10^dP, rounding, and scaling back. For
        	// example, dP 3 turns 9.80665 into 9807, and then 9.807.
        	vpool.AccelerometerXValue = (float) Math.round(procvalues[0]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        	vpool.AccelerometerYValue = (float) Math.round(procvalues[1]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        	vpool.AccelerometerZValue = (float) Math.round(procvalues[2]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        } else
        {
        	vpool.AccelerometerXValue = (float) Math.round(values[0]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        	vpool.AccelerometerYValue = (float) Math.round(values[1]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        	vpool.AccelerometerZValue = (float) Math.round(values[2]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        }
        
        try
        {
        	sendMessageToUI(1, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }

        lastAccel = SystemClock.uptimeMillis();
    }

    private void GyroscopeChange(float values[], float power)
    {
    	int dP = decimalpoints;
        // Convert to degrees for better output.
        if (gyrodegrees)
        {
        	// Converts radians to degrees by writing back into the event's own values array, and
        	// uses two fewer decimals, never below zero.
        	values[0] = (float) (180.0f*values[0]/Math.PI);
            values[1] = (float) (180.0f*values[1]/Math.PI);
            values[2] = (float) (180.0f*values[2]/Math.PI);
            dP = decimalpoints-2;
	        if (dP < 0) dP = 0;
        }
        
    	vpool.GyroskopeSensorPower = power;

        vpool.GyroskopeXValue = (float) Math.round(values[0]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        vpool.GyroskopeYValue = (float) Math.round(values[1]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        vpool.GyroskopeZValue = (float) Math.round(values[2]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        
        try
        {
        	sendMessageToUI(4, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }

        lastGyro = SystemClock.uptimeMillis();
    }
    
    private void LightChange(float light, float power)
    {
    	int dP = decimalpoints;
    	if (usecandles)
    	{
    		// Convert lux to foot-candles.
    		light = light / 10.764f;
    	}
    	
    	vpool.LightSensorPower = power;

        vpool.LightValue = (float) Math.round(light* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        
        try
        {
        	sendMessageToUI(5, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }

        lastLight = SystemClock.uptimeMillis();
    }
    
    private void MagneticChange(float values[], float power)
    {
    	// Magnetic readings use two fewer decimals than the setting, never below zero, so a
    	// setting of 1 gives whole numbers.
    	int dP = decimalpoints-2;
        
        if (dP < 0)
        {
        	dP = 0;
        }
    	vpool.MagneticSensorPower = power;
    	
        vpool.MagneticXValue = (float) Math.round(values[0]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        vpool.MagneticYValue = (float) Math.round(values[1]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        vpool.MagneticZValue = (float) Math.round(values[2]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        
        try
        {
        	sendMessageToUI(2, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }
        
        lastMagnet = SystemClock.uptimeMillis();
    }

    private void OrientationChange(float values[], float power)
    {
    	int dP = decimalpoints-2;
        
        if (dP < 0)
        {
        	dP = 0;
        }
    	vpool.OrientationSensorPower = power;

        vpool.OrientationXValue = (float) Math.round(values[0]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        vpool.OrientationYValue = (float) Math.round(values[1]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        vpool.OrientationZValue = (float) Math.round(values[2]* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);

        try
        {
        	sendMessageToUI(3, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }

        lastOrient = SystemClock.uptimeMillis();
    }
    
    private void PressureChange(float pressure, float power)
    {
    	int dP = decimalpoints;
        
        if (dP < 0)
        {
        	dP = 0;
        }
        // The raw reading is kept in hPa before any unit conversion. PressureValue gets the
        // converted result, and a pressureunit outside 1–8 leaves the raw reading unrounded.
        vpool.BarometerhPaValue = pressure;
        
        switch(pressureunit)
        {
	        case 1: // mbar
	        	dP = decimalpoints-2;
			    if (dP < 0) dP = 0;
			    pressure = (float) Math.round(pressure*(float) Math.pow(10,dP))/ (float) Math.pow(10,dP);
			    break;
	        case 2:	// mmHg
	        	dP = decimalpoints-2;
			    if (dP < 0) dP = 0;
			    // For example, 1013.25 hPa with decimalpoints 3 gives dP 1. Then 10132.5 ×
			    // 0.7500638 ≈ 7600.0, which rounds to 7600 and gives 760.0.
			    pressure = (float) Math.round(pressure*(float) Math.pow(10,dP)* 0.7500638F)/ (float) Math.pow(10,dP);
	        	break;
	        case 3:	// atm
	        	// This case adds a decimal and applies no lower bound. With decimalpoints 3,
	        	// 1013.25 hPa becomes about 1.0 atm shown to four places.
	        	dP = decimalpoints+1;
			    pressure = (float) Math.round(pressure*(float) Math.pow(10,dP)*0.000986923F )/ (float) Math.pow(10,dP);
			    break;
        	case 4:	// inHg
	        	dP = decimalpoints;
	        	pressure = (float) Math.round(pressure*(float) Math.pow(10,dP)*0.02953006F)/ (float) Math.pow(10,dP);
        		break;
	        case 5: // Torr
	        	dP = decimalpoints-2;
			    if (dP < 0) dP = 0;
	        	pressure = (float) Math.round(pressure*(float) Math.pow(10,dP)*0.7500617F)/ (float) Math.pow(10,dP);
	        	break;
	        case 6: // Pa
	        	dP = decimalpoints-3;
			    if (dP < 0) dP = 0;
	        	pressure = (float) Math.round(pressure*(float) Math.pow(10,dP)*100)/ (float) Math.pow(10,dP);
	        	break;
	        case 7: // hPa
	        	dP = decimalpoints-2;
			    if (dP < 0) dP = 0;
			    pressure = (float) Math.round(pressure*(float) Math.pow(10,dP))/ (float) Math.pow(10,dP);
	        	break;
	        case 8: // kPa
	        	dP = decimalpoints-1;
			    if (dP < 0) dP = 0;
			    pressure = (float) Math.round(pressure*(float) Math.pow(10,dP)*0.1F )/ (float) Math.pow(10,dP);
	        	break;
        }
         
        vpool.PressureSensorPower = power;
        vpool.PressureValue = pressure;
        
        try
        {
        	sendMessageToUI(6, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }

        lastPressure = SystemClock.uptimeMillis();
    }
    
    private void ProximityChange(float proximity, float power)
    {
    	// Proximity shows between 0 and 2 decimals, so a setting of 4 gives 1 and a setting of 6
    	// gives 2.
    	int dP = decimalpoints-3;
        
        if (dP < 0)
        	dP = 0;
        else if (dP > 2)
        	dP = 2;
        
        if (usefeet)
        {
        	// With usefeet set, the reading is divided by 2.54. For example, 5 becomes 1.97 at two
        	// decimals.
        	proximity = proximity / 2.54F;
        }
        try
        {
        	sendMessageToUI(8, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }

        vpool.ProximitySensorPower = power;
        vpool.ProximityValue = (float) Math.round(proximity* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        
        lastProxi = SystemClock.uptimeMillis();
    }

    private void TemperatureChange(float temperature, float power)
    {
    	// Temperature is clamped to 0–2 decimals, like proximity.
    	int dP = decimalpoints-3;
    	if (dP < 0) dP = 0;
        else if (dP > 2) dP = 2;
    	
        if (usefahr)
        {
        	// Celsius to Fahrenheit: for example, 20 becomes 9 × 20 / 5 + 32 = 68.
        	temperature = 9f * temperature/5f + 32f;
        }
    	vpool.TemperatureSensorPower = power;
        vpool.TemperatureValue = (float) Math.round(temperature* (float) Math.pow(10,dP))/(float) Math.pow(10,dP);
        
        try
        {
        	sendMessageToUI(13, dP);
        }
        catch (Throwable t) 
        {
        	t.printStackTrace();
        }
        
        lastTemp = SystemClock.uptimeMillis();
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // Accuracy changes are ignored.
    }
}
