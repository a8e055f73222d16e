/*
 * Receives Android sensor events, throttles each sensor type against update_interval using
 * per-type timestamps, and turns readings into rounded, unit-converted values in the shared vpool.
 * After storing a value it may call sendMessageToUI with a per-sensor code and the number of
 * decimals used. Orientation is derived from the newest gravity vector (or an accelerometer
 * fallback) together with the newest magnetic vector through a rotation matrix, and that matrix is
 * kept in vpool. The accelerometer, gravity and linear-acceleration handlers use it when
 * devicecoords is set. Each onSensorChanged call that is not dropped by a throttle also updates a
 * running average of handler time.
 */
package com.dalrotor.androsensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.SystemClock;

public class MySensorListener extends SensorRecorderService implements SensorEventListener {

	/**
	 * Number of events folded into the avgeventtime running mean; it grows by one at the end of
	 * each onSensorChanged call that is not dropped by a throttle.
	 */
	public int eventcount = 0;
	/**
	 * Uptime in ms of the last time each sensor's value was stored in vpool; the throttle in
	 * onSensorChanged compares against these.
	 */
	public long lastAccel = 0;
	public long lastGyro = 0;
	public long lastLight = 0;
	public long lastMagnet = 0;
	public long lastOrient = 0;
	public long lastPressure = 0;
	public long lastProxi = 0;
	public long lastTemp = 0;
	public long lastGrav = 0;
	public long lastHum = 0;
	public long lastLinear = 0;
	public long lastAccelGrav = 0;
	/**
	 * Uptime in ms of the last UI message per sensor; it is set only after sendMessageToUI returns
	 * without throwing, so a failed send leaves the next event free to try again.
	 */
	public long lastAccelshow = 0;
	public long lastGyroshow = 0;
	public long lastLightshow = 0;
	public long lastMagnetshow = 0;
	public long lastOrientshow = 0;
	public long lastPressureshow = 0;
	public long lastProxishow = 0;
	public long lastTempshow = 0;
	public long lastGravshow = 0;
	public long lastHumshow = 0;
	public long lastLinearshow = 0;
	public long lastAccelGravshow = 0;
	/**
	 * When true and vpool holds a 4x4 rotation matrix, accelerometer, gravity and
	 * linear-acceleration vectors are rotated before they are stored.
	 */
	public boolean devicecoords = false;
	/**
	 * Each flag flips once per event of its sensor that passes the throttle.
	 */
	public boolean updAccel = true;
	public boolean updGyro = true;
	public boolean updLight = true;
	public boolean updMagnet = true;
	public boolean updOrient = true;
	public boolean updPressure = true;
	public boolean updProxi = true;
	public boolean updTemp = true;
	public boolean updGrav = true;
	public boolean updHum = true;
	public boolean updLinear = true;
	/**
	 * "disabled" turns barometric altitude off, "start" takes the first usable reading as the
	 * reference, and any other value computes altitude from vpool.SeaLevelPressureValue on every
	 * pressure event.
	 */
	public String baraltitudepref = "disabled";
	final short CHECKTIME = 3;
	
	public MySensorListener()
	{
		super();
		this.devicecoords = false;
	}
	
	/**
	 * Only accelunit 2 turns on the rotated output; every other value leaves devicecoords false.
	 */
	public MySensorListener(int accelunit)
	{
		super();
		this.devicecoords = (accelunit==2);
	}
	
	public void setAccelCoords(int accelunit)
	{
		this.devicecoords = (accelunit==2);
	}
	
	public void setBarAltPref(String bpref)
	{
		this.baraltitudepref = bpref;
	}
	
	/**
	 * Stores the accelerometer power and X/Y/Z in vpool, rounded to decimalpoints places, then
	 * stamps lastAccel whether or not a UI message went out.
	 */
	private void AccelerometerChange(float[] values, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints;
		vpool.AccelerometerSensorPower = sensorPower;
		
		if (devicecoords && vpool.hasrotationmatrix16)
		{
			// android.opengl.Matrix reads arrays column-major, so it sees the row-major matrix as
			// its transpose. Inverting that transposed rotation gives back the stored rows, so the
			// result is each row H, M, A (from getRotationMatrixAndroSensor) dotted with the
			// reading. The w component of 0 keeps any translation out.
			float[] invertedRM = new float[16];
			Matrix.invertM(invertedRM, 0, vpool.RotationMatrix, 0);
			float[] rvalues = {values[0] , values[1] , values[2] , 0f};
			float[] procvalues = new float[4];
			Matrix.multiplyMV(procvalues, 0, invertedRM, 0, rvalues, 0);
			// Rounds to dP decimals by scaling, rounding and scaling back, e.g. dP 3: 9.80665
			// becomes 9807, then 9.807.
			vpool.AccelerometerXValue = (float)Math.round(procvalues[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.AccelerometerYValue = (float)Math.round(procvalues[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.AccelerometerZValue = (float)Math.round(procvalues[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		}
		else
		{
			vpool.AccelerometerXValue = (float)Math.round(values[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.AccelerometerYValue = (float)Math.round(values[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.AccelerometerZValue = (float)Math.round(values[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		}
		
		if (sendmessage)
		{
			try
			{
				// Code 1 tells the UI which sensor changed, and dP tells it how many decimals to
				// show.
				sendMessageToUI(1,dP);
				lastAccelshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastAccel = SystemClock.uptimeMillis();
	}
	
	/**
	 * Same flow as AccelerometerChange, including the optional rotation, for the gravity sensor;
	 * it sends UI code 9.
	 */
	private void GravityChange(float[] values, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints;
		vpool.GravitySensorPower = sensorPower;
		
		if (devicecoords && vpool.hasrotationmatrix16)
		{
			float[] invertedRM = new float[16];
			Matrix.invertM(invertedRM, 0, vpool.RotationMatrix, 0);
			float[] rvalues = {values[0] , values[1] , values[2] , 0f};
			float[] procvalues = new float[4];
			Matrix.multiplyMV(procvalues, 0, invertedRM, 0, rvalues, 0);
			vpool.GravityXValue = (float)Math.round(procvalues[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.GravityYValue = (float)Math.round(procvalues[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.GravityZValue = (float)Math.round(procvalues[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		}
		else
		{
			vpool.GravityXValue = (float)Math.round(values[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.GravityYValue = (float)Math.round(values[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.GravityZValue = (float)Math.round(values[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		}
		
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(9,dP);
				lastGravshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastGrav = SystemClock.uptimeMillis();
	}
	
	/**
	 * Same flow as AccelerometerChange for linear acceleration; it sends UI code 10.
	 */
	private void LinearAccelerationChange(float[] values, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints;
		vpool.LinearSensorPower = sensorPower;
		
		if (devicecoords && vpool.hasrotationmatrix16)
		{
			float[] invertedRM = new float[16];
			Matrix.invertM(invertedRM, 0, vpool.RotationMatrix, 0);
			float[] rvalues = {values[0] , values[1] , values[2] , 0f};
			float[] procvalues = new float[4];
			Matrix.multiplyMV(procvalues, 0, invertedRM, 0, rvalues, 0);
			vpool.LinearAccelerationXValue = (float)Math.round(procvalues[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.LinearAccelerationYValue = (float)Math.round(procvalues[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.LinearAccelerationZValue = (float)Math.round(procvalues[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		}
		else
		{
			vpool.LinearAccelerationXValue = (float)Math.round(values[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.LinearAccelerationYValue = (float)Math.round(values[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
			vpool.LinearAccelerationZValue = (float)Math.round(values[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		}
		
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(10,dP);
				lastLinearshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastLinear = SystemClock.uptimeMillis();
	}
	
	private void GyroscopeChange(float[] values, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints;
		// Converts rad/s to deg/s in place, which overwrites the caller's array (event.values). It
		// then uses two fewer decimals, never below 0.
		if (gyrodegrees)
		{
			values[0] = (float)(values[0]*180f/Math.PI);
			values[1] = (float)(values[1]*180f/Math.PI);
			values[2] = (float)(values[2]*180f/Math.PI);
			dP = decimalpoints-2;
			if (dP < 0) dP = 0;
		}
		vpool.GyroskopeSensorPower = sensorPower;
		vpool.GyroskopeXValue = (float)Math.round(values[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		vpool.GyroskopeYValue = (float)Math.round(values[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		vpool.GyroskopeZValue = (float)Math.round(values[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(4,dP);
				lastGyroshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastGyro = SystemClock.uptimeMillis();
	}
	
	/**
	 * Stores the light level in vpool, divided by 10.764 when usecandles is set; it sends UI code
	 * 5.
	 */
	private void LightChange(float lux, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints;
		float lightnum = lux;
		if (usecandles)
		{
			lightnum = lightnum / 10.764f;
		}
		vpool.LightSensorPower = sensorPower;
		vpool.LightValue = (float)Math.round(lightnum*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(5,dP);
				lastLightshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastLight = SystemClock.uptimeMillis();
	}
	
	private void MagneticChange(float[] values, float sensorPower, boolean sendmessage)
	{
		// Magnetic values use two fewer decimals than decimalpoints, clamped at 0, e.g.
		// decimalpoints 1 gives whole numbers.
		int dP = decimalpoints-2;
		if (dP < 0) dP = 0;
		vpool.MagneticSensorPower = sensorPower;
		vpool.MagneticXValue = (float)Math.round(values[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		vpool.MagneticYValue = (float)Math.round(values[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		vpool.MagneticZValue = (float)Math.round(values[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(2,dP);
				lastMagnetshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastMagnet = SystemClock.uptimeMillis();
	}
	
	/**
	 * Stores azimuth, pitch and roll in degrees with two fewer decimals; both the hardware
	 * orientation sensor and the derived rotation-matrix path call it.
	 */
	private void OrientationChange(float[] values, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints-2;
		if (dP < 0) dP = 0;
		vpool.OrientationSensorPower = sensorPower;
		vpool.OrientationXValue = (float)Math.round(values[0]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		vpool.OrientationYValue = (float)Math.round(values[1]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		vpool.OrientationZValue = (float)Math.round(values[2]*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(3,dP);
				lastOrientshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastOrient = SystemClock.uptimeMillis();
	}
	
	private void PressureChange(float pressure, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints;
		if (dP < 0) dP = 0;
		
		// The unconverted reading is kept here because the altitude formula below works from it,
		// not from the converted PressureValue.
		vpool.BarometerhPaValue = pressure;
		
		// Each unit code scales the reading by its factor and picks its own decimal count. For
		// example, with code 2, decimalpoints 3 and a reading of 1013.25, dP is 1 and 1013.25 *
		// 0.7500638 rounds to 760.0. A code with no case leaves the value unrounded while dP stays
		// at decimalpoints.
		switch (pressureunit)
		{
			case 1:
				dP = decimalpoints-2;
				if (dP < 0) dP = 0;
				pressure = (float)Math.round(pressure*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
				break;
			case 2:
				dP = decimalpoints-2;
				if (dP < 0) dP = 0;
				pressure = (float)Math.round((float)Math.pow(10, dP)*pressure*0.7500638f) / (float)Math.pow(10,dP);
				break;
			case 3:
				dP = decimalpoints+1;
				pressure = (float)Math.round((float)Math.pow(10, dP)*pressure*0.000986923f) / (float)Math.pow(10,dP);
				break;
			case 4:
				dP = decimalpoints;
				pressure = (float)Math.round((float)Math.pow(10, dP)*pressure*0.02953006f) / (float)Math.pow(10,dP);
				break;
			case 5:
				dP = decimalpoints-2;
				if (dP < 0) dP = 0;
				pressure = (float)Math.round((float)Math.pow(10, dP)*pressure*0.7500617f) / (float)Math.pow(10,dP);
				break;
			case 6:
				dP = decimalpoints-4;
				if (dP < 0) dP = 0;
				pressure = (float)Math.round((float)Math.pow(10, dP)*pressure*100f) / (float)Math.pow(10,dP);
				break;
			case 7:
				dP = decimalpoints-2;
				if (dP < 0) dP = 0;
				pressure = (float)Math.round(pressure*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
				break;
			case 8:
				dP = decimalpoints-1;
				if (dP < 0) dP = 0;
				pressure = (float)Math.round((float)Math.pow(10, dP)*pressure*0.1f) / (float)Math.pow(10,dP);
				break;
		}
		vpool.PressureSensorPower = sensorPower;
		vpool.PressureValue = pressure;
		
		if (!baraltitudepref.equalsIgnoreCase("disabled"))
		{
			// A refpressure of 0 means no reference is available yet; the altitude check below
			// then skips, and the previous BarometerAltitudeValue stays.
			float refpressure = 0;
			// If the value was defined before (or at start)
			if (baraltitudepref.equalsIgnoreCase("start"))
			{
				// The first positive reading becomes the reference while none is set (below 1) and
				// more than 1500 ms have passed since lastbaralt. That reading yields altitude 0.
				// Otherwise refpressure stays 0 and the altitude is left unchanged.
				if (vpool.BarometerhPaValue > 0 && vpool.SeaLevelPressureValue < 1 && (SystemClock.uptimeMillis() - lastbaralt) > 1500)
				{
					vpool.SeaLevelPressureValue = vpool.BarometerhPaValue;
					refpressure = vpool.BarometerhPaValue;
				}
				else if (vpool.BarometerhPaValue > 0 && vpool.SeaLevelPressureValue > 1) refpressure = vpool.SeaLevelPressureValue;
				
				// The checks for positive, non-NaN values keep Math.log away from a zero or
				// negative ratio.
				if (refpressure > 0 && vpool.BarometerhPaValue > 0 && !Float.isNaN(vpool.SeaLevelPressureValue) && vpool.SeaLevelPressureValue > 0)
				{
					// Barometric altitude from the sea level reference pressure
					float baraltitude = (float)(vpool.SeaLevelPressureValue*100f/11.865986*Math.log(vpool.SeaLevelPressureValue/vpool.BarometerhPaValue));
					if (usefeet) baraltitude = baraltitude * 3.28084f; 
					vpool.BarometerAltitudeValue = baraltitude;
				}
			}
			
			// If it must always be calculated
			else if (vpool.BarometerhPaValue > 0 && !Float.isNaN(vpool.SeaLevelPressureValue) && vpool.SeaLevelPressureValue > 0)
			{
				// Worked case: with a reference of 1013.25 and a reading of 1000, 101325/11.865986
				// is about 8539. Multiplied by ln(1.01325) ≈ 0.01316, that gives about 112.4, or
				// about 368.8 after the 3.28084 factor when usefeet is set. Equal pressures give
				// 0.
				float baraltitude = (float)(vpool.SeaLevelPressureValue*100f/11.865986*Math.log(vpool.SeaLevelPressureValue/vpool.BarometerhPaValue));
				if (usefeet) baraltitude = baraltitude * 3.28084f;
				vpool.BarometerAltitudeValue = baraltitude;
			}
		}
		
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(6,dP);
				lastPressureshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastPressure = SystemClock.uptimeMillis();
	}
	
	private void ProximityChange(float proximity, float sensorPower, boolean sendmessage)
	{
		// Decimals are decimalpoints minus 3, clamped to 0..2, e.g. 4 gives 1 and 7 gives 2.
		int dP = decimalpoints-3;
		if (dP < 0) dP = 0; else if (dP>2) dP=2;
		if (usefeet)
		{
			// With usefeet, the reading is divided by 2.54 before rounding.
			proximity = proximity / 2.54f;
		}
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(8,dP);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		vpool.ProximitySensorPower = sensorPower;
		vpool.ProximityValue = (float)Math.round(proximity*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		lastProxi = SystemClock.uptimeMillis();
	}
	
	private void TemperatureChange(float temperature, float sensorPower, boolean sendmessage)
	{
		int dP = decimalpoints-3;
		if (dP < 0) dP = 0; else if (dP>2) dP=2;
		float temp = temperature;
		if (usefahr)
		{
			// Celsius to Fahrenheit, e.g. 25 gives 45 + 32 = 77.
			temp = (9f*temp/5f) + 32f;
		}
		vpool.TemperatureSensorPower = sensorPower;
		vpool.TemperatureValue = (float)Math.round(temp*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(13,dP);
				lastTempshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		lastTemp = SystemClock.uptimeMillis();
	}
	
	private void HumidityChange(float humidity, float sensorPower, boolean sendmessage)
	{
		// Same 0..2 decimal clamp as proximity and temperature; it sends UI code 12.
		int dP = decimalpoints-3;
		if (dP < 0) dP = 0; else if (dP>2) dP=2;
		if (sendmessage)
		{
			try
			{
				sendMessageToUI(12,dP);
				lastHumshow = SystemClock.uptimeMillis();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		vpool.HumiditySensorPower = sensorPower;
		vpool.HumidityValue = (float)Math.round(humidity*(float)Math.pow(10, dP)) / (float)Math.pow(10,dP);
		lastHum = SystemClock.uptimeMillis();
	}
	
	
	/**
	 * Expands a row-major 3x3 into a 4x4 with zero translation and a 1 in the corner. On a wrong
	 * length it returns false and leaves R16 untouched, and that result becomes
	 * vpool.hasrotationmatrix16.
	 */
	private static boolean getRotationMatrix16from9(float[] R16, float[] R9)
	{
		if (R16.length!=16 || R9.length!=9) return false;
		R16[0]  = R9[0];
		R16[1]  = R9[1];
		R16[2]  = R9[2];
		R16[3]  = 0f;
		R16[4]  = R9[3];
		R16[5]  = R9[4];
		R16[6]  = R9[5];
		R16[7]  = 0f;
		R16[8]  = R9[6];
		R16[9]  = R9[7];
		R16[10] = R9[8];
		R16[11] = 0f;
		R16[12] = 0f;
		R16[13] = 0f;
		R16[14] = 0f;
		R16[15] = 1f;
		
		return true;
	}
	
	/**
	 * Builds an orthonormal basis from gravity A and geomagnetic E. H = E x A is horizontal and
	 * perpendicular to the field, M = A x H completes the set, and R gets the rows H, M, A. It
	 * returns false and writes nothing when |H| < 0.1, which happens when the vectors are nearly
	 * parallel or gravity is near zero.
	 */
	private static boolean getRotationMatrixAndroSensor(float[] R, float[] I, float[] gravity, float[] geomagnetic)
	{
		boolean ret = true;
   	    float Ax = gravity[0];
        float Ay = gravity[1];
        float Az = gravity[2];
        final float Ex = geomagnetic[0];
        final float Ey = geomagnetic[1];
        final float Ez = geomagnetic[2];
        float Hx = Ey*Az - Ez*Ay;
        float Hy = Ez*Ax - Ex*Az;
        float Hz = Ex*Ay - Ey*Ax;
        final float normH = (float)Math.sqrt(Hx*Hx + Hy*Hy + Hz*Hz);
        if (normH < 0.1f) {
            // device is close to free fall, or close to
            // magnetic north pole.
            ret = false;
        }
        else
        {

            final float invH = 1.0f / normH;
            Hx *= invH;
            Hy *= invH;
            Hz *= invH;
            // A is normalised only after the normH check, so a zero gravity vector (which makes
            // normH 0) never reaches this division.
            final float invA = 1.0f / (float)Math.sqrt(Ax*Ax + Ay*Ay + Az*Az);
            Ax *= invA;
            Ay *= invA;
            Az *= invA;
            final float Mx = Ay*Hz - Az*Hy;
            final float My = Az*Hx - Ax*Hz;
            final float Mz = Ax*Hy - Ay*Hx;
            // R may be null; a length other than 9 or 16 is left unwritten while the method still
            // returns true.
            if (R != null)
            {
	            if (R.length == 9) {
	                R[0] = Hx;     R[1] = Hy;     R[2] = Hz;
	                R[3] = Mx;     R[4] = My;     R[5] = Mz;
	                R[6] = Ax;     R[7] = Ay;     R[8] = Az;
	            } else if (R.length == 16) {
	                R[0]  = Hx;    R[1]  = Hy;    R[2]  = Hz;   R[3]  = 0;
	                R[4]  = Mx;    R[5]  = My;    R[6]  = Mz;   R[7]  = 0;
	                R[8]  = Ax;    R[9]  = Ay;    R[10] = Az;   R[11] = 0;
	                R[12] = 0;     R[13] = 0;     R[14] = 0;    R[15] = 1;
	            }
            }
            if (I != null)
            {
	            // compute the inclination matrix by projecting the geomagnetic
	            // vector onto the Z (gravity) and X (horizontal component
	            // of geomagnetic vector) axes.
	            final float invE = 1.0f / (float)Math.sqrt(Ex*Ex + Ey*Ey + Ez*Ez);
	            final float c = (Ex*Mx + Ey*My + Ez*Mz) * invE;
	            final float s = (Ex*Ax + Ey*Ay + Ez*Az) * invE;
	            if (I.length == 9) {
	                I[0] = 1;     I[1] = 0;     I[2] = 0;
	                I[3] = 0;     I[4] = c;     I[5] = s;
	                I[6] = 0;     I[7] =-s;     I[8] = c;
	            } else if (I.length == 16) {
	                I[0] = 1;     I[1] = 0;     I[2] = 0;
	                I[4] = 0;     I[5] = c;     I[6] = s;
	                I[8] = 0;     I[9] =-s;     I[10]= c;
	                I[3] = I[7] = I[11] = I[12] = I[13] = I[14] = 0;
	                I[15] = 1;
	            }
            }
        }
        return ret;
    }
	
	/**
	 * Extracts azimuth, pitch and roll in degrees from a row-major rotation matrix. Length 9 uses
	 * 3x3 indices, and any other length is indexed as 4x4.
	 */
	private static float[] getOrientationAndroSensor(float[] R)
	{
		float[] values = new float[3];
		if (R.length==9)
		{
	        values[0] = (float)Math.atan2(R[1], R[4]);
	        values[1] = (float)Math.asin(-R[7]);
	        values[2] = (float)Math.atan2(-R[6], R[8]);
		}
		else
		{
	        values[0] = (float)Math.atan2(R[1], R[5]);
	        values[1] = (float)Math.asin(-R[9]);
	        values[2] = (float)Math.atan2(-R[8], R[10]);
		}
        values[0] = (float)(values[0]*180f/Math.PI);
        // Azimuth from atan2 lies in -180..180 and is moved into 0..360, e.g. -90 becomes 270.
        // Pitch stays in -90..90 and roll in -180..180.
        if (values[0]<0) values[0]+=360;
        values[1] = (float)(values[1]*180f/Math.PI);
        values[2] = (float)(values[2]*180f/Math.PI);
        return values;
    }

    /**
     * hasGravity becomes true on the first accepted gravity event. After that the accelerometer no
     * longer feeds mGravity, while gravityFromAccel keeps any earlier true value.
     */
    boolean hasGravity = false;
    boolean gravityFromAccel = false;
    /**
     * Latest gravity and magnetic vectors, shared between events so a magnetic event can combine
     * with the most recent gravity.
     */
    float[] mGravity = new float[3];
    float[] mGeomagnetic = new float[3];

	/**
	 * Each case uses two throttles. With update_interval above 50, the UI message is suppressed
	 * until update_interval ms have passed since the last show, and the event is dropped if under
	 * a third of it has passed since the last store. With update_interval below 50, only a
	 * per-sensor drop window applies. Exactly 50 skips both.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		long tmptime = SystemClock.uptimeMillis();
		
		boolean sendmessage = true;
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				// E.g. update_interval 300: values are stored at most every 100 ms, and the UI is
				// messaged at most every 300 ms.
				if (update_interval > 50 && (tmptime-lastAccelshow) < update_interval)
				{
					sendmessage = false;
				}
				
				// E.g. update_interval 20 gives a minimum gap of 20*14+12 = 292 ms between stored
				// accelerometer readings. Each sensor has its own multiplier and offset.
				if ((update_interval > 50 && (tmptime-lastAccel) < update_interval/3f) || (update_interval < 50 && (tmptime-lastAccel) < update_interval*14+12)) return;
				if (accelerometer) AccelerometerChange(event.values,event.sensor.getPower(),sendmessage);
				
				// Use accel as gravity sensor if phone has no gravity
				if (hasGravity==false && ((update_interval > 50 && (tmptime-lastAccelGrav) > update_interval) || (update_interval < 50 && (tmptime-lastAccelGrav) > update_interval*15+12)))
				{
					for (int i=0 ; i<3 ; i++)
					{
						// Rounds to 5 decimals, e.g. 9.806652 becomes 9.80665.
						mGravity[i]=((float)Math.round(event.values[i]*100000f))/100000f;
					}
					
					gravityFromAccel = true;
					lastAccelGrav = SystemClock.uptimeMillis();
				}
				
				updAccel = (updAccel ? false : true);
				break;
			
			
			case Sensor.TYPE_GRAVITY:
				if (update_interval > 50 && (tmptime-lastGravshow) < update_interval)
				{
					sendmessage = false;
				}
				
				if ((update_interval > 50 && (tmptime-lastGrav) < update_interval/3f) || (update_interval < 50 && (tmptime-lastGrav) < update_interval*15+12)) return;
				
				hasGravity = true;
				GravityChange(event.values,event.sensor.getPower(),sendmessage);
				
				// Unlike the accelerometer fallback, the gravity sensor's values are kept
				// unrounded.
				mGravity[0] = event.values[0];
				mGravity[1] = event.values[1];
				mGravity[2] = event.values[2];
				
				updGrav = (updGrav ? false : true);
				break;
			
			case Sensor.TYPE_LINEAR_ACCELERATION:
				if (update_interval > 50 && (tmptime-lastLinearshow) < update_interval)
				{
					sendmessage = false;
				}
				
				if ((update_interval > 50 && (tmptime-lastLinear) < update_interval/3f) || (update_interval < 50 && (tmptime-lastLinear) < update_interval*16+12)) return;
				LinearAccelerationChange(event.values,event.sensor.getPower(),sendmessage);
				updLinear = (updLinear ? false : true);
				break;
				
			case Sensor.TYPE_GYROSCOPE:
				if (update_interval > 50 && (tmptime-lastGyroshow) < update_interval)
				{
					sendmessage = false;
				}
				
				if ((update_interval > 50 && (tmptime-lastGyro) < update_interval/3f) || (update_interval < 50 && (tmptime-lastGyro) < update_interval*20+10)) return;
				GyroscopeChange(event.values,event.sensor.getPower(),sendmessage);
				updGyro = (updGyro ? false : true);
				break;
			
			case Sensor.TYPE_LIGHT:
				if (update_interval > 50 && (tmptime-lastLightshow) < update_interval)
				{
					sendmessage = false;
				}
				
				if ((update_interval > 50 && (tmptime-lastLight) < update_interval/3f) || (update_interval < 50 && (tmptime-lastLight) < update_interval*30+20)) return;
				LightChange(event.values[0],event.sensor.getPower(),sendmessage);
				break;
				
			case Sensor.TYPE_MAGNETIC_FIELD:
				if (update_interval > 50 && (tmptime-lastMagnetshow) < update_interval)
				{
					sendmessage = false;
				}
				
				if ((update_interval > 50 && (tmptime-lastMagnet) < update_interval/3f) || (update_interval < 50 && (tmptime-lastMagnet) < update_interval*18+12)) return;
				// The magnetic values are stored only when the magnetic flag is set, but
				// mGeomagnetic is refreshed on every event that passes the throttle, so
				// orientation keeps working.
				if (magnetic) MagneticChange(event.values,event.sensor.getPower(),sendmessage);
								
				// Rounded to whole numbers before use in the rotation matrix.
				for (int i=0 ; i<3 ; i++)
					mGeomagnetic[i] = (float)Math.round(event.values[i]);
				
				// sendmessage is only ever cleared, so an orientation message needs both the
				// magnetic and the orientation show windows to have passed.
				if (update_interval > 50 && (tmptime-lastOrientshow) < update_interval)
				{
					sendmessage = false;
				}
				
				// break rather than return: the average handler time is still updated, but
				// updMagnet does not flip.
				if (update_interval < 50 && (tmptime-lastOrient) < update_interval*15+35) break;
				if ((hasGravity || gravityFromAccel) && mGeomagnetic != null) {
					float[] rotationMatrix = new float[9];
			        boolean success = getRotationMatrixAndroSensor(rotationMatrix,null,mGravity,mGeomagnetic);
			        if (success)
			        {
				        // The matrix is stored before orientation is computed, so later
				        // accelerometer, gravity and linear events can rotate with it.
				        vpool.hasrotationmatrix16 = getRotationMatrix16from9(vpool.RotationMatrix,rotationMatrix);
				        float[] values = getOrientationAndroSensor(rotationMatrix);
				        // The derived orientation reports the magnetic sensor's power.
				        OrientationChange(values,event.sensor.getPower(),sendmessage);
			        }
			    }
				
				updMagnet = (updMagnet ? false : true);
				break;
				
			case Sensor.TYPE_ORIENTATION:
				if (update_interval > 50 && (tmptime-lastOrientshow) < update_interval)
				{
					sendmessage = false;
				}
				
				// Hardware orientation shares lastOrient and lastOrientshow with the derived
				// orientation above, so each one throttles the other.
				if ((update_interval > 50 && (tmptime-lastOrient) < update_interval/3f) || (update_interval < 50 && (tmptime-lastOrient) < update_interval*15+15)) return;
				OrientationChange(event.values,event.sensor.getPower(),sendmessage);
				updOrient = (updOrient ? false : true);
				break;
				
			case Sensor.TYPE_PRESSURE:
				if (update_interval > 50 && (tmptime-lastPressureshow) < update_interval)
				{
					sendmessage = false;
				}
				
				if ((update_interval > 50 && (tmptime-lastPressure) < update_interval/3f) || (update_interval < 50 && (tmptime-lastPressure) < update_interval*24+50)) return;
				
				PressureChange(event.values[0],event.sensor.getPower(),sendmessage);
				break;
				
			case Sensor.TYPE_PROXIMITY:
				// Proximity is throttled only below 50 ms, and its sendmessage is never cleared.
				if (update_interval < 50 && (tmptime-lastProxi) < update_interval*25+15) return;
				
				ProximityChange(event.values[0],event.sensor.getPower(),sendmessage);
				break;
				
			case Sensor.TYPE_RELATIVE_HUMIDITY:
				if (update_interval > 50 && (tmptime-lastHumshow) < update_interval)
				{
					sendmessage = false;
				}
				if ((update_interval > 50 && (tmptime-lastHum) < update_interval/3f) || (update_interval < 50 && (tmptime-lastHum) < update_interval*65+100)) return;
				HumidityChange(event.values[0],event.sensor.getPower(),sendmessage);
				break;
				
			// Ambient and legacy temperature types share lastTemp and lastTempshow, so together
			// they obey one throttle.
			case Sensor.TYPE_AMBIENT_TEMPERATURE:
				if (update_interval > 50 && (tmptime-lastTempshow) < update_interval)
				{
					sendmessage = false;
				}
			
				if ((update_interval > 50 && (tmptime-lastTemp) < update_interval/3f) || (update_interval < 50 && (tmptime-lastTemp) < update_interval*50+200)) return;
				TemperatureChange(event.values[0],event.sensor.getPower(),sendmessage);
				break;
				
			case Sensor.TYPE_TEMPERATURE:
				if (update_interval > 50 && (tmptime-lastTempshow) < update_interval)
				{
					sendmessage = false;
				}
			
				if ((update_interval > 50 && (tmptime-lastTemp) < update_interval/3f) || (update_interval < 50 && (tmptime-lastTemp) < update_interval*50+200)) return;
				TemperatureChange(event.values[0],event.sensor.getPower(),sendmessage);
				break;
				
		}
		// Running mean of handler time: with a mean of 2 over 3 events and a 6 ms call, it becomes
		// (2*3 + 6)/4 = 3. The pre-increment makes eventcount the new count before the division.
		avgeventtime = (avgeventtime*eventcount + SystemClock.uptimeMillis()-tmptime)/++eventcount;
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}


}
