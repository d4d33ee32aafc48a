/*
 * Shows the splash layout, then after 700 ms opens MainActivity when the stored "logged_in" flag
 * is true and Login otherwise. It finishes itself so back does not return to the splash.
 */
package com.example.fahad.video_upload_play;

import android.os.Bundle;
import android.os.Handler;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;

public class Splash extends MyActivity {

    /**
     * Public static flags shared across the app; this class only declares them.
     */
    public static Boolean onHome = false;

    public static Boolean onMyVideos = false;

    public static Boolean onBookmark = false;
    CopyOfDataBaseManager db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();
        db = new CopyOfDataBaseManager(getApplicationContext());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Boolean isLogin = getBoolean("logged_in");
                if (isLogin) {
                    startMyActivity(MainActivity.class);
                } else {
                    startMyActivity(Login.class);
                }
                // Finishing after starting the next screen removes the splash from the back stack.
                finish();
            }
        },700);
    }

    @Override
    public void onTaskComplete(String result, String key) {
    }
}
