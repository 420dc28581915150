/*
 * Holds the application instance and the loaded data tree. At start-up it connects to the current
 * car's BLE module when a device is saved. It also listens to the accelerometer so that a hard
 * shake of the phone sends a shake command over BLE.
 */
package com.mivenex.Utils;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mivenex.ble.BluetoothControl;

public class MyApplication extends Application implements SensorEventListener
{
	/**
	 * Null until onCreate runs. getInstance callers before then get null.
	 */
	static MyApplication _inst;
	public TreeNode _data;	//the saved data, loaded by DataHelper
	long _shaket;

	public static MyApplication getInstance()
	{
		return _inst;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come before curdev, which reads the data through getInstance.
		_inst = this;
		if (UtilsField.curdev() != null) UtilsApp.gsBtCtrl().connect();
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent e)
	{
		float[] v = e.values;
		long t = System.currentTimeMillis();
		// The squared magnitude is in (m/s²)²; 400 is 20². A reading of (0, 0, 25) gives 625 and
		// triggers. Shakes closer than 1500 ms apart, or with no BLE command object, are ignored.
		if (v[0] * v[0] + v[1] * v[1] + v[2] * v[2] > 400 && t - _shaket > 1500 && BluetoothControl._ble != null)	//over 2g
		{
			// Only a triggered shake restarts the 1500 ms window.
			_shaket = t;
			BluetoothControl._ble.bleShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor s, int accuracy)
	{
	}
}
