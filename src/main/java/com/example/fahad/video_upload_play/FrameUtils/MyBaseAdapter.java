/*
 * Gives list adapters position-based item lookup over the list they are built with, plus toasts,
 * logging and screen starts through the host activity, and stored values through a StorageUtils
 * held in a static field.
 */
package com.example.fahad.video_upload_play.FrameUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.example.fahad.video_upload_play.StorageUtils;

import java.util.ArrayList;

/**
 * Base of the list adapters: the rows' list, stored values (through StorageUtils), toasts,
 * logging and starting screens.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

    /**
     * Static and set by each constructor, so every adapter shares the one from the latest; the
     * static writers need an adapter built first.
     */
    private static StorageUtils storage;
    private final Activity activity;
    private final ArrayList<?> list;

    public MyBaseAdapter(Activity activity, ArrayList<?> list) {
        this.activity = activity;
        this.list = list;
        storage = StorageUtils.makeInstance(activity);
    }

    public abstract void onTaskComplete(String result, String key);

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so it changes when the list order changes.
        return position;
    }

    public static void writeString(String key, String value) {
        storage.putString(key, value);
    }

    public static void writeBoolean(String key, boolean value) {
        storage.putBoolean(key, value);
    }

    public String getString(String key) {
        return storage.getString(key);
    }

    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void log(int value) {
        Log.d(getClass().getSimpleName(), String.valueOf(value));
    }

    public void startMyActivity(Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Started from the host activity, since an adapter is not a Context.
        activity.startActivity(intent);
    }
}
