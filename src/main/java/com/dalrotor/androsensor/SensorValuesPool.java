/*
 * Holds the latest sensor, battery, location and barometer values as public mutable fields of one
 * shared instance, which getInstance creates on first use. Most float readings start at -9999f,
 * power values and several barometer values at 0f, and strings empty. The int battery fields start
 * at -9999 and the web altitude at NaN. Callers read and write the fields directly, with no
 * accessors and no locking. The constructor stores the new object in the static field, so the
 * lazily created instance becomes the shared one.
 */
package com.dalrotor.androsensor;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.HashMap;

public class SensorValuesPool {

    /**
     * The shared instance, assigned by the constructor and by getInstance. Being public, other
     * code can also read or replace it directly.
     */
    public static SensorValuesPool me;
    /**
     * Float readings start at -9999f until something writes them, and the constructor repeats
     * these values.
     */
    public float AccelerometerXValue = -9999f;
    public float AccelerometerYValue = -9999f;
    public float AccelerometerZValue = -9999f;
    public float GyroskopeXValue = -9999f;
    public float GyroskopeYValue = -9999f;
    public float GyroskopeZValue = -9999f;
    public float LightValue = -9999f;
    public float MagneticXValue = -9999f;
    public float MagneticYValue = -9999f;
    public float MagneticZValue = -9999f;
    public float OrientationXValue = -9999f;
    public float OrientationYValue = -9999f;
    public float OrientationZValue = -9999f;
    public float PressureValue = -9999f;
    public float ProximityValue = -9999f;
    public float TemperatureValue = -9999f;
    public float SoundValue = -9999f;
    public float BatteryVoltValue = -9999f;
    public float BatteryLvlValue = -9999f;
    public float BatteryTempValue = -9999f;
    /**
     * Unlike the battery readings around it, this starts at 0 rather than -9999f, and the
     * constructor does not reset it.
     */
    public float BatteryLastEvent = 0;
    public float HumidityValue = -9999f;
    public float LinearAccelerationXValue = -9999f;
    public float LinearAccelerationYValue = -9999f;
    public float LinearAccelerationZValue = -9999f;
    public float GravityXValue = -9999f;
    public float GravityYValue = -9999f;
    public float GravityZValue = -9999f;
    public float LocationLonValue = -9999f;
    public float LocationLatValue = -9999f;
    public float LocationAltValue = -9999f;
    public float LocationSpdValue = -9999f;
    public float LocationAccValue = -9999f;
    public float LocationOriValue = -9999f;
    
    /**
     * Per-sensor power values, all 0f until written.
     */
    public float AccelerometerSensorPower = 0f;
    public float GyroskopeSensorPower = 0f;
    public float LightSensorPower = 0f;
    public float MagneticSensorPower = 0f;
    public float GravitySensorPower = 0f;
    public float LinearSensorPower = 0f;
    public float HumiditySensorPower = 0f;
    public float OrientationSensorPower = 0f;
    public float PressureSensorPower = 0f;
    public float ProximitySensorPower = 0f;
    public float TemperatureSensorPower = 0f;
    public float RotationMatrixPower = 0f;
    
    /**
     * Only the altitude uses the -9999f start here; the other barometer fields start at 0f.
     */
    public float BarometerAltitudeValue = -9999f;
    public float SeaLevelPressureValue = 0f;
    /**
     * The constructor does not reset this field, unlike the other barometer fields.
     */
    public float WeatherSeaLevelValue = 0f;
    public float BarometerhPaValue = 0f;
    public float BarometerAltitudeRate = 0f;
    
    /**
     * Battery status and health start at -9999, while the satellite counts start at 0.
     */
    public int BatteryStatusValue = -9999;
    public int BatteryHealthValue = -9999;
    public int LocationSats = 0;
    public int LocationLockedSats = 0;
    /**
     * A double that starts at NaN rather than -9999.
     */
    public double LocationWebAltitude = Double.NaN;
    
    public String GpsNmeaValue = "";
    /**
     * The constructor replaces this empty default with the instance's hashCode as text.
     */
    public String caller = "";
    public String BatteryTechnology = "";
    public String BatteryPowerDiff = "";
    public String LocationProvider = "";
    
    public String DebugCSV = "";
    
    public String AccelerometerExtra = "";
    public String GyroskopeExtra = "";
    public String LightExtra = "";
    public String MagneticExtra = "";
    public String OrientationExtra = "";
    public String PressureExtra = "";
    public String ProximityExtra = "";
    public String GravityExtra = "";
    public String LinearExtra = "";
    public String HumidityExtra = "";
    
    /**
     * A sixteen-element buffer that is all zeros until written; hasrotationmatrix16 starts false
     * alongside it.
     */
    public float[] RotationMatrix = new float[16];
    public boolean hasrotationmatrix16 = false;
    
    /**
     * The declaration leaves this null; the constructor creates an empty map, so any instance from
     * getInstance has a non-null map.
     */
    public HashMap<String, String> nmealines;
    
    
    // private constructor
    private SensorValuesPool() {
		// Repeats the declared defaults for most fields. The exceptions are caller, which gets
		// this object's hashCode, and nmealines, which gets a fresh empty map.
		AccelerometerXValue = -9999f;
        AccelerometerYValue = -9999f;
        AccelerometerZValue = -9999f;
        GyroskopeXValue = -9999f;
        GyroskopeYValue = -9999f;
        GyroskopeZValue = -9999f;
        LightValue = -9999f;
        MagneticXValue = -9999f;
        MagneticYValue = -9999f;
        MagneticZValue = -9999f;
        OrientationXValue = -9999f;
        OrientationYValue = -9999f;
        OrientationZValue = -9999f;
        PressureValue = -9999f;
        ProximityValue = -9999f;
        TemperatureValue = -9999f;
        SoundValue = -9999f;
        BatteryVoltValue = -9999f;
        BatteryLvlValue = -9999f;
        BatteryTempValue = -9999f;
        BatteryPowerDiff = "";
        HumidityValue = -9999f;
        LinearAccelerationXValue = -9999f;
        LinearAccelerationYValue = -9999f;
        LinearAccelerationZValue = -9999f;
        GravityXValue = -9999f;
        GravityYValue = -9999f;
        GravityZValue = -9999f;
        RotationMatrix = new float[16];
        hasrotationmatrix16 = false;
        LocationLonValue = -9999f;
        LocationLatValue = -9999f;
        LocationAltValue = -9999f;
        LocationSpdValue = -9999f;
        LocationAccValue = -9999f;
        LocationOriValue = -9999f;
        AccelerometerSensorPower = 0f;
        GyroskopeSensorPower = 0f;
        LightSensorPower = 0f;
        MagneticSensorPower = 0f;
        GravitySensorPower = 0f;
        LinearSensorPower = 0f;
        HumiditySensorPower = 0f;
        OrientationSensorPower = 0f;
        PressureSensorPower = 0f;
        ProximitySensorPower = 0f;
        TemperatureSensorPower = 0f;
        RotationMatrixPower = 0f;
        GpsNmeaValue = "";
        // Gives each instance a text tag taken from its hashCode.
        caller = String.valueOf(this.hashCode());
        BatteryStatusValue = -9999;
        BatteryHealthValue = -9999;
        BatteryTechnology = "";
        BarometerAltitudeValue = -9999f;
        SeaLevelPressureValue = 0f;
        BarometerhPaValue = 0f;
        BarometerAltitudeRate = 0f;
        LocationSats = 0;
        LocationLockedSats = 0;
        LocationWebAltitude = Double.NaN;
        LocationProvider = "";
        
        nmealines = new HashMap<String, String>();
        
        AccelerometerExtra = "";
        GyroskopeExtra = "";
        LightExtra = "";
        MagneticExtra = "";
        OrientationExtra = "";
        PressureExtra = "";
        ProximityExtra = "";
        GravityExtra = "";
        LinearExtra = "";
        HumidityExtra = "";
        DebugCSV = "";
        
        // Publishing this during construction makes the new object the shared one before
        // getInstance returns it.
        me = this;     
    }    
    
    /**
     * Creates the instance on the first call and returns that same object on every later call
     * while me stays non-null.
     */
    public static SensorValuesPool getInstance() {
        if (me == null) {
        	me = new SensorValuesPool();
        }
        return me;
    }
    
    
    /**
     * Starts empty when the instance is created. Being protected, it can be reached only from this
     * package and from subclasses.
     */
    protected ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients.
 
}
