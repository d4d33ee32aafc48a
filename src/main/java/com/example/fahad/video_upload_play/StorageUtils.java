/*
 * Wraps one private SharedPreferences file in a process-wide singleton with typed getters and
 * setters, each write committed synchronously. Three video lists are stored as Gson JSON under
 * fixed keys. Key lists are kept as one comma-joined string, written by putKey or putKeyList and
 * split back by getKeysList. makeInstance must run before any instance method, because the
 * preferences and Gson live in static fields it fills. Missing keys read as an empty string, 0,
 * 0.0 or false depending on the getter.
 */
package com.example.fahad.video_upload_play;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.fahad.video_upload_play.model.Home_Model;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageUtils {

    public static final String PREVIEW = "preview";
    public static final String ALERTS = "alerts";
    public static final String CONTACTS = "contacts";
    public static final String CHAT_ROOM = "chat_room";
    public static final String USER_LIST = "list_user";
    public static final String APP_VERSION = "app_version";
    public static final String LAST_SEEN = "last_seen";
    public static final String MY_VIDEOS = "myvideos";
    public static final String BOOKMARK_VIDEOS = "bookmarkvideos";
    public static final String HOME_VIDEOS = "videos";

    public static final String NOTIFICATIONS = "notifications";
    public static final String INAPP = "inapp";
    public static final String SOUND = "sound";
    public static final String WALLPAPER = "wallpaper";
    public static final String STATUS="status";
    public static final String CHAT = "chat";
    public static final String SOUND_TITLE="tone";
    public static final String PROFILE_PHOTO = "profile_photo";
    public static final String USER_INFO = "user_info";
    public static final String USER_OBJECT = "object_user";
    /**
     * Names the preferences file opened by makeInstance, not a key inside it.
     */
    public static final String PREF_NAME = "TresoPrefs";
    public static final String DEVICE_TOKEN = "device_token";

    private static SharedPreferences myPref;
    private static StorageUtils storage;
    private static Gson gson;

    /**
     * Only the first context is used to open the preferences; later calls return the same instance
     * and ignore their context.
     */
    public static StorageUtils makeInstance(Context context) {
        if (myPref == null) {
            myPref = context.getSharedPreferences(PREF_NAME,
                    Context.MODE_PRIVATE);
        }
        if (storage == null) {
            storage = new StorageUtils();
        }
        if(gson==null){
            gson=new Gson();
        }
        return storage;
    }

    /**
     * Splits the stored comma list: "a,b,c" gives [a, b, c], and a missing or empty value gives an
     * empty list. String.split drops trailing empty strings, so "a,b," gives [a, b].
     */
    public ArrayList<String> getKeysList(String tag){
        ArrayList<String> data=new ArrayList<>();
        String key="";
        key=getString(tag,"");
        if(key.equals("")){
            data=new ArrayList<>();
        }
        else{
            String[] valueItems=key.split(",");
            if(valueItems.length==0 && valueItems==null){
                data=new ArrayList<>();
            }
            else {
                Collections.addAll(data, valueItems);
            }
        }
        return data;
    }

    /**
     * Appends without checking for duplicates: putKey(t, "b") on "a,b" stores "a,b,b".
     */
    public void putKey(String tag,String value){
        String key=getString(tag,"");
        if(!key.equals("")){
            key+=","+value;
        }
        else{
            key=value;
        }
        putString(tag,key);
    }

    /**
     * Joins with commas, so [a, b] is stored as "a,b" and an empty list as the empty string. While
     * data is still empty, the next element is added without a leading comma.
     */
    public void putKeyList(String tag,ArrayList<String> keys){
        String data="";
        for(String getKey:keys){
            if("".equals(data)){
                data+=getKey;
            }
            else{
                data+=","+getKey;
            }
        }
        putString(tag,data);
    }

    /**
     * Removes every key equal to value, with its separator, so removing "b" from "a,b,c" stores
     * "a,c". Other keys that contain value stay whole.
     */
    public void deleteKey(String tag,String value){
        // The raw value is read only for the log line. The removal itself works on the split list
        // and rewrites it through putKeyList.
        String key=getString(tag);
        Log.d("Keys Before",key);
        ArrayList<String> keys=getKeysList(tag);
        keys.removeAll(Collections.singleton(value));
        putKeyList(tag,keys);
        Log.d("Keys After",getString(tag));
    }
    /*-- 16th of available memory --*/
    public static int getMaxMemorySize(Context context) {
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getLargeMemoryClass();
        // getLargeMemoryClass is in megabytes, so the result is in kilobytes: a 256 MB class gives
        // 256*1024/16 = 16384.
        return (memoryClass * 1024) / 16;
    }
    /**
     * Replaces any stored list with the JSON of the whole list given.
     */
    public void saveHomeList(ArrayList<Home_Model> records) {
        String json = gson.toJson(records);
        myPref.edit().putString(StorageUtils.HOME_VIDEOS, json).commit();
    }

    /**
     * Returns null when nothing is stored, since Gson yields null for empty input, and also when
     * parsing throws, because the exception is swallowed.
     */
    public ArrayList<Home_Model> getHomeList() {
        ArrayList<Home_Model> records = null;
        try {
            Type listType = new TypeToken<List<Home_Model>>() {
            }.getType();
            records = gson.fromJson(myPref.getString(StorageUtils.HOME_VIDEOS, ""), listType);
        } catch (Exception e) {
        }
        return records;
    }

    /**
     * Same JSON scheme as the home list, stored under MY_VIDEOS.
     */
    public void saveMyvideoList(ArrayList<Home_Model> records) {
        String json = gson.toJson(records);
        myPref.edit().putString(StorageUtils.MY_VIDEOS, json).commit();
    }

    public ArrayList<Home_Model> getMyvideoList() {
        ArrayList<Home_Model> records = null;
        try {
            Type listType = new TypeToken<List<Home_Model>>() {
            }.getType();
            records = gson.fromJson(myPref.getString(StorageUtils.MY_VIDEOS, ""), listType);
        } catch (Exception e) {
        }
        return records;
    }
    /**
     * Same JSON scheme as the home list, stored under BOOKMARK_VIDEOS.
     */
    public void saveBookmarkvideoList(ArrayList<Home_Model> records) {
        String json = gson.toJson(records);
        myPref.edit().putString(StorageUtils.BOOKMARK_VIDEOS, json).commit();
    }

    public ArrayList<Home_Model> getBookmarkvideoList() {
        ArrayList<Home_Model> records =null;
        try {
        Type listType = new TypeToken<List<Home_Model>>() {
        }.getType();

            records = gson.fromJson(myPref.getString(StorageUtils.BOOKMARK_VIDEOS, ""), listType);
        }
        catch (Exception e){}
        return records;
    }
    public String getDeviceToken() {
        return getString(DEVICE_TOKEN);
    }

    public void putDeviceToken(String token) {
        putString(DEVICE_TOKEN, token);
    }

    public void clear() {
        // Removes every key in this preferences file, including the saved lists and the device
        // token.
        myPref.edit().clear().commit();
    }

    public void putString(String key, String value) {
        myPref.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        String value = myPref.getString(key, "");
        return value;
    }
    public String getStringLatLng(String key) {
        // Defaults to "0.0" so a missing coordinate still parses as a number.
        String value = myPref.getString(key, "0.0");
        return value;
    }
    public String getString(String key, String def) {
        String value = myPref.getString(key, def);
        return value;
    }

    public void putInt(String key, int value) {
        myPref.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        int value = myPref.getInt(key, 0);
        return value;
    }

    public void putDouble(String key, double value) {
        // Stored as text, for example 1.5 becomes "1.5", and read back by getDouble.
        myPref.edit().putString(key, value + "").commit();
    }

    public double getDouble(String key) {
        // A missing key parses the default "0.0"; a non-numeric stored string makes parseDouble
        // throw NumberFormatException.
        double value = Double.parseDouble(myPref.getString(key, "0.0"));
        return value;
    }

    public void putBoolean(String key, boolean value) {
        myPref.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key) {
        boolean value = myPref.getBoolean(key, false);
        return value;
    }
}
