package com.telrezo.rotation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Looper;

import com.telrezo.rotation.head.tracker.filter.OrientationFilter;

/**
 * Tracker of head rotation. Uses the device's accelerometer and gyroscope.
 */
public final class HeadRotationTracker {
    /**
     * Converts System.nanoTime() differences to seconds; for example, 16,666,667 ns × 1e-9 ≈
     * 0.0167 s, about one frame at 60 Hz.
     */
    private static final double NANOS_TO_SECONDS = 1.0 / 1000000000.0;
    final Context context;
    /**
     * System.nanoTime() at the last gyroscope event. It is written by the relay and read by
     * getRotationMatrix, both inside synchronized (filter).
     */
    long gyroTimestamp;

    // Whether tracking is running.
    private volatile boolean started;

    SensorEventListener listener;
    Looper sensorLooper;

    /**
     * Fixed at construction and never written again, so it is read without the lock.
     */
    private final float[] baseRotation = new float[16];
    /**
     * Scratch matrix reused on every call. It is filled only while holding the filter lock.
     */
    private final float[] predictedRotation = new float[16];

    public HeadRotationTracker(Context context) {
        this.context = context;
        // Rotation of -90 degrees about the x axis, applied after the predicted rotation.
        Matrix.setRotateEulerM(baseRotation, 0, -90, 0, 0);
    }

    // Low-level sensor types to listen to.
    static final int[] SENSOR_TYPES = new int[]{
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE
    };

    final OrientationFilter filter = new OrientationFilter();

    // Scratch space for the remapped sensor values.
    final float[] sensorValues = new float[3];

    /**
     * Does nothing if already running. Otherwise it resets the filter so state from an earlier run
     * does not feed predictions.
     */
    public void start() {
        if (started) {
            return;
        }
        filter.reset();

        // Relays sensor events to the filter.
        listener = new SensorEventRelay(this);

        // listener is assigned before Thread.start(), so the new thread is guaranteed to see it.
        SensorLoop loop = new SensorLoop(this);
        new Thread(loop).start();
        // Wait until the thread has set sensorLooper and registered the listener.
        loop.awaitReady();

        // stop() calls sensorLooper.quit() whenever this is true, so sensorLooper must be set by
        // then.
        started = true;
    }

    /** Writes the predicted head rotation matrix into result. */
    public void getRotationMatrix(float[] result, int offset) {
        // The result needs at least 16 elements from offset on, one 4x4 matrix.
        if (result.length < offset + 16) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        // Predict the rotation ahead using the gyroscope.
        synchronized (filter) {
            long time = System.nanoTime();
            // Seconds since the last gyroscope sample, measured on the same clock that the relay
            // stores.
            double dt = (time - gyroTimestamp) * NANOS_TO_SECONDS;
            // Look ahead by 2/60 of a second.
            double predictTime = 2.0 * (1 / 60.0) + dt;
            double[] orientation = filter.getPredictedRotation(predictTime);
            for (int i = 0; i < 16; ++i) {
                predictedRotation[i] = (float) orientation[i];
            }
        }
        // result = predictedRotation × baseRotation, so the fixed -90° x rotation is applied after
        // the prediction. It is written from offset on.
        Matrix.multiplyMM(result, offset, predictedRotation, 0, baseRotation, 0);
    }

    /**
     * Does nothing unless started. The listener is unregistered before the looper quits.
     */
    public void stop() {
        if (started) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
            listener = null;
            sensorLooper.quit();
            sensorLooper = null;
            started = false;
        }
    }
}
