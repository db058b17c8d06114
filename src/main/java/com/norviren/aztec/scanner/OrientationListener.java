/*
 * Switches the camera torch from ambient-light readings. The activity registers it only in AUTO
 * flash mode, sets cameraManager and lightSensor on resume, and clears both on pause.
 */
package com.norviren.aztec.scanner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.norviren.aztec.scanner.control.CameraManager;

final class OrientationListener implements SensorEventListener {
    final Context context;
    CameraManager cameraManager;
    Sensor lightSensor;

    OrientationListener(Context context) {
        this.context = context;
    }

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent sensorEvent) {
        float lux = sensorEvent.values[0];
        CameraManager cameraManager = this.cameraManager;
        if (cameraManager != null) {
            // Readings between 45 and 450 lux leave the torch as it is. For example, 100 lux
            // changes nothing, 30 lux turns it on and 500 lux turns it off.
            if (lux <= 45.0f) {
                cameraManager.setTorch(true);
            } else if (lux >= 450.0f) {
                cameraManager.setTorch(false);
            }
        }
    }
}
