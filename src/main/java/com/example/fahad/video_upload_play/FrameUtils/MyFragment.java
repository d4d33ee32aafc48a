/*
 * Gives fragments the same helpers as the activity base, with stored values read and written
 * through a StorageUtils kept in a static field that onAttach sets.
 */
package com.example.fahad.video_upload_play.FrameUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.example.fahad.video_upload_play.StorageUtils;

/**
 * Base of the main screen's fragments: stored values (through StorageUtils), toasts, checks,
 * logging and starting screens.
 */
public abstract class MyFragment extends Fragment {

    /**
     * Shared by all fragments and set on each attach, so getString and the writers need a fragment
     * attached first.
     */
    private static StorageUtils storage;

    public abstract void onTaskComplete(String result, String key);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        storage = StorageUtils.makeInstance(context);
    }

    /**
     * Static, so it can be called without a fragment instance once any fragment has attached.
     */
    public static String getString(String key) {
        return storage.getString(key);
    }

    public void writeString(String key, String value) {
        storage.putString(key, value);
    }

    public void writeBoolean(String key, boolean value) {
        storage.putBoolean(key, value);
    }

    public void toast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void log(String message) {
        Log.d(getClass().getSimpleName(), "" + message);
    }

    public boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public void startMyActivity(Class<?> activity, Bundle extras) {
        // Uses the host activity as the Intent's context, so call this only while attached.
        Intent intent = new Intent(getActivity(), activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }
}
