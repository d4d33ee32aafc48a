/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFView;
import com.telrezo.rotation.HeadRotationTracker;

/**
 * A view that draws nothing. In MOTION mode it runs the head tracker, where the device supports
 * that mode.
 */
public final class PlayerView implements PFView {
    private final Activity activity;
    private final View view;
    private final HeadRotationTracker tracker;

    public PlayerView(Activity activity) {
        this.activity = activity;
        view = new View(activity);
        tracker = new HeadRotationTracker(activity);
    }

    @Override
    public View getView() {
        return view;
    }

    /** Nothing is drawn, so the asset is not kept. */
    @Override
    public void displayAsset(PFAsset asset) {
    }

    /** MOTION starts the tracker only where supported; TOUCH stops it. */
    @Override
    public void setNavigationMode(PFNavigationMode mode) {
        if (mode == PFNavigationMode.MOTION) {
            if (supportsNavigationMode(PFNavigationMode.MOTION)) {
                tracker.start();
            }
        } else {
            tracker.stop();
        }
    }

    /** TOUCH always; MOTION needs both an accelerometer and a gyroscope. */
    @Override
    public boolean supportsNavigationMode(PFNavigationMode mode) {
        if (mode == PFNavigationMode.TOUCH) {
            return true;
        }
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public void handleOrientationChange() {
    }

    @Override
    public void injectImage(Bitmap image) {
    }

    @Override
    public void release() {
        tracker.stop();
    }
}
