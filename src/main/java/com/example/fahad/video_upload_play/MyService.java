/*
 * Waits in the background for a video upload elsewhere to finish, then registers the video with
 * the video_upload endpoint at SignUp.API. Each start builds a CountDownTimer that checks the
 * static flag UploadVideoFragment.isVideoUploadedtoSendVID on every tick and restarts itself when
 * it runs out. When the flag is set it reads the start intent's extras, clears the flag and sends
 * the request once. Both callbacks post a result notification through stopService, stop the
 * service and clear StringUTIL.isvideoAlreayUploading.
 */
package com.example.fahad.video_upload_play;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.example.fahad.video_upload_play.fragment.UploadVideoFragment;
import com.example.fahad.video_upload_play.webservice_model.UploadVideo_retro_model;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyService extends com.example.fahad.video_upload_play.FrameUtils.MyService {
    /**
     * Nothing in this class sets it back to false, so each instance sends the request at most
     * once.
     */
    Boolean isalreadyHit = false;
    /** Whether the API registered the upload; the notification that stopService posts says so. */
    boolean isRegistered = false;
    private NotificationManager mNotifyManager2;
    private Notification.Builder mBuilder2;
    Context ctx;

    /**
     * Action of the Intent the callbacks pass to stopService.
     */
    public static final String MY_SERVICE = "com.example.fahad.video_upload_play.MyService";

    String user_id;
    String session_id;
    String title;
    String desc;
    String video_duration;


    @Override
    public void onTaskComplete(String response, String key) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so this service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    CountDownTimer cdt;

    @Override
    public void onCreate() {
        ctx = this;
    }

    String video_url, video_image;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.e("Service Started", "Service Started");

        ctx = this;
        // A later start replaces the timer of an earlier one.
        if (cdt != null) {
            cdt.cancel();
        }

        // 60000 ms in total with 10000 ms ticks, restarted in onFinish, so the flag is checked
        // about every 10 seconds until it is seen; a flag set 25 seconds in is picked up at the
        // tick near 30 seconds.
        cdt = new CountDownTimer(60000, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (UploadVideoFragment.isVideoUploadedtoSendVID) {
                    cdt.cancel();
                    // The extras come from the intent of the start that created this timer.
                    Bundle b = intent.getExtras();
                    if (b != null) {
                        user_id = b.getString("user_id");
                        session_id = b.getString("session_id");
                        title = b.getString("title");
                        desc = b.getString("desc");
                        video_duration = b.getString("video_duration");
                    }
                    if (!isalreadyHit) {
                        // Clearing the shared flag first means a later upload has to set it again
                        // before another request.
                        UploadVideoFragment.isVideoUploadedtoSendVID = false;
                        isalreadyHit = true;
                        hitVideoUpload_Webservice();
                        log("Hit");
                    }
                }
            }

            @Override
            public void onFinish() {
                start();
            }
        };

        cdt.start();
        // START_NOT_STICKY: if the system kills the process, the service is not restarted, and the
        // wait ends.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling so no tick runs after the service is destroyed.
        if (cdt != null) {
            cdt.cancel();
        }
        Log.i("sasassa", "stopped");
    }

    /**
     * Posts notification id 2 before stopping, saying whether the upload was registered. It relies
     * on ctx, which is set in onCreate.
     */
    @Override
    public boolean stopService(Intent name) {

        mNotifyManager2 = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        mBuilder2 = new Notification.Builder(ctx);
        mBuilder2.setContentTitle("360 Videos")
                .setContentText(isRegistered ? "Your video has been uploaded successfully" : "Your video could not be uploaded")
                .setSmallIcon(R.drawable.ic_launcher);
        // Reusing id 2 replaces any earlier result notification with the same id.
        mNotifyManager2.notify(2, mBuilder2.build());
        return super.stopService(name);
    }

    public void hitVideoUpload_Webservice() {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(SignUp.API)
                .build();
        gitapi git = restAdapter.create(gitapi.class);
        // UploadVideoFragment.video_id fills two parameters of the call.
        git.video_upload(user_id, session_id, title, desc, UploadVideoFragment.video_id, UploadVideoFragment
                .video_id, video_duration, "android", new Callback<UploadVideo_retro_model>() {
            @Override
            public void success(UploadVideo_retro_model uploadVideo_retro_model, Response response) {
                // Set before stopService so the notification text matches this reply.
                isRegistered = uploadVideo_retro_model.getStatus().equalsIgnoreCase("true");
                stopService(new Intent(MY_SERVICE));
                stopSelf();
                StringUTIL.isvideoAlreayUploading = false;
                if (uploadVideo_retro_model.getStatus().equalsIgnoreCase("true")) {
                    log(uploadVideo_retro_model.getMassage());
                } else {
                    log(uploadVideo_retro_model.getMassage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // isRegistered is still false here, so the notification reports that the upload
                // failed.
                stopService(new Intent(MY_SERVICE));
                stopSelf();
                StringUTIL.isvideoAlreayUploading = false;
            }
        });
    }
}
