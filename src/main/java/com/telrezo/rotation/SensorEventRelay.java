/*
 * Feeds accelerometer and gyroscope events into the owning HeadRotationTracker's
 * OrientationFilter, holding the filter's lock as getRotationMatrix does. Values are first
 * remapped into the owner's shared sensorValues array; gyroscope events also record
 * System.nanoTime in gyroTimestamp, the base for getRotationMatrix's look-ahead.
 */
package com.telrezo.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** Passes sensor events from Android to a OrientationFilter */
final class SensorEventRelay implements SensorEventListener {
    private HeadRotationTracker owner;

    SensorEventRelay(HeadRotationTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        final long systemTimestamp = System.nanoTime();
        // Axes are remapped, so readings (1, 2, 3) become (-2, 1, 3).
        owner.sensorValues[0] = -event.values[1];
        owner.sensorValues[1] = event.values[0];
        owner.sensorValues[2] = event.values[2];
        // Synchronize with readers of the filter.
        synchronized (owner.filter) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                owner.filter.processAccelerometer(owner.sensorValues, event.timestamp);
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                owner.gyroTimestamp = systemTimestamp;
                owner.filter.processGyroscope(owner.sensorValues, event.timestamp);
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
