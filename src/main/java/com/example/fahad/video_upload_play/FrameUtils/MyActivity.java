/*
 * Gives every screen shared helpers: key-based reads and writes through StorageUtils, short
 * toasts, blank and email checks, debug logging tagged with the subclass name, intent starts with
 * optional extras, and a month-name lookup. Its inner AsyncTask posts a file with string fields
 * off the main thread, then hands the answer body and a caller-chosen key to the subclass's
 * onTaskComplete, so one activity can tell several uploads apart.
 */
package com.example.fahad.video_upload_play.FrameUtils;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.example.fahad.video_upload_play.StorageUtils;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Map;

/**
 * Base of every screen: stored values (through StorageUtils), toasts, checks, logging, starting
 * screens, and a multipart file upload whose answer comes back to onTaskComplete.
 */
public abstract class MyActivity extends AppCompatActivity {

    /**
     * Receives every FileUpload_Easy result on the main thread, with "" when the request failed.
     */
    public abstract void onTaskComplete(String result, String key);

    /**
     * Overloads Context.getString(int); a String argument reads a stored value instead of a
     * resource.
     */
    public String getString(String key) {
        return StorageUtils.makeInstance(this).getString(key);
    }

    public boolean getBoolean(String key) {
        return StorageUtils.makeInstance(this).getBoolean(key);
    }

    public void writeString(String key, String value) {
        StorageUtils.makeInstance(this).putString(key, value);
    }

    public void writeBoolean(String key, boolean value) {
        StorageUtils.makeInstance(this).putBoolean(key, value);
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only whitespace counts as empty, so "  " is empty and " a " is not.
     */
    public boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * Callers test isEmpty first, as SignUp.signup does, so null does not reach the matcher there.
     */
    public boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public void log(String message) {
        // Prefixing "" turns a null message into the text "null" instead of failing.
        Log.d(getClass().getSimpleName(), "" + message);
    }

    public void log(int value) {
        log(String.valueOf(value));
    }

    public void startMyActivity(Class<?> activity) {
        startMyActivity(activity, null);
    }

    public void startMyActivity(Class<?> activity, Bundle extras) {
        Intent intent = new Intent(this, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * Full month name of a month number from 1 to 12.
     */
    public String getMonth(int month) {
        // Month 1 reads index 0, the first month's name in the default locale; month 0 gives index
        // -1 and throws.
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    /**
     * Posts the file given as the second argument to the URL given as the first, as a multipart
     * part named FILE_PARAMETER beside any string params, and hands the answer's body and the key
     * to onTaskComplete.
     */
    public class FileUpload_Easy extends AsyncTask<String, Void, String> {
        /**
         * These fields are read in doInBackground, so set them before execute().
         */
        Map<String, String> stringParams;
        String key;
        /**
         * Part name of the file; "file" unless setFILE_PARAMETER changes it.
         */
        String FILE_PARAMETER = "file";

        public void setStringParams(Map<String, String> stringParams) {
            this.stringParams = stringParams;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setFILE_PARAMETER(String FILE_PARAMETER) {
            this.FILE_PARAMETER = FILE_PARAMETER;
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays "" when building or sending fails, so onTaskComplete then gets an empty
            // string.
            String result = "";
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                MultipartEntity entity = new MultipartEntity();
                if (stringParams != null) {
                    for (Map.Entry<String, String> entry : stringParams.entrySet()) {
                        entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
                    }
                }
                entity.addPart(FILE_PARAMETER, new FileBody(new File(params[1])));
                HttpPost httppost = new HttpPost(params[0]);
                httppost.setEntity(entity);
                result = EntityUtils.toString(client.execute(httppost).getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try, so the connection manager is shut down on success and after any
            // caught exception.
            client.getConnectionManager().shutdown();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread; an exception thrown by the subclass's handler
            // becomes an "Error in connection" toast.
            try {
                onTaskComplete(result, key);
            } catch (Exception e) {
                toast("Error in connection");
            }
        }
    }
}
