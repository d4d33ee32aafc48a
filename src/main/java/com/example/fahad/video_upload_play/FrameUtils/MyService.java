/*
 * Gives services a debug log tagged with the subclass name and an onTaskComplete(response, key)
 * callback each one must implement.
 */
package com.example.fahad.video_upload_play.FrameUtils;

import android.app.Service;
import android.util.Log;

/**
 * Base of the app's services.
 */
public abstract class MyService extends Service {

    public abstract void onTaskComplete(String response, String key);

    public void log(String message) {
        Log.d(getClass().getSimpleName(), "" + message);
    }
}
