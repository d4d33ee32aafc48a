package com.telrezo.rotation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Body of the sensor thread that start() starts. It gives the thread a looper, registers the
 * tracker's listener for every type in SENSOR_TYPES on that looper, then loops until stop() quits
 * the looper.
 */
final class SensorLoop implements Runnable {
    private final HeadRotationTracker owner;
    /**
     * Released once sensorLooper is set and the listener registered. start() waits on it, so a
     * stop() right after start() always finds a looper to quit and a listener to unregister.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    SensorLoop(HeadRotationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sensorLooper = Looper.myLooper();
        Handler handler = new Handler(owner.sensorLooper);
        SensorManager sensorManager = (SensorManager) owner.context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : HeadRotationTracker.SENSOR_TYPES) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            // A missing sensor is skipped; the filter just gets no events of that type.
            if (sensor != null) {
                sensorManager.registerListener(owner.listener, sensor, SensorManager.SENSOR_DELAY_FASTEST, handler);
            }
        }
        ready.countDown();
        Looper.loop();
    }

    /** Blocks until run() has set sensorLooper and registered the listener. */
    void awaitReady() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
