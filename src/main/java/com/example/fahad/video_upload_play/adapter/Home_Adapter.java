/*
 * Backs a list of videos: each row shows a title, duration, user name and a Picasso-loaded
 * thumbnail, with a like checkbox, a share button and a download button. Toggling the checkbox
 * sends a set or delete bookmark request through Retrofit, and the row's model changes only when
 * the reply status is true; a false session status instead clears the stored login and returns to
 * Login. The download button either plays a file already in the 360Videos folder on external
 * storage or, after a confirmation dialog, runs an AsyncTask that streams the video there. That
 * task reports progress in a notification and ends with one that opens the player.
 */
package com.example.fahad.video_upload_play.adapter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fahad.video_upload_play.CopyOfDataBaseManager;
import com.example.fahad.video_upload_play.FontNames;
import com.example.fahad.video_upload_play.FrameUtils.MyBaseAdapter;
import com.example.fahad.video_upload_play.Login;
import com.example.fahad.video_upload_play.R;
import com.example.fahad.video_upload_play.SignUp;
import com.example.fahad.video_upload_play.SimplePlayerActivity;
import com.example.fahad.video_upload_play.gitapi;
import com.example.fahad.video_upload_play.model.Home_Model;
import com.example.fahad.video_upload_play.webservice_model.Setbookmark_retro_model;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Builds on MyBaseAdapter, whose getString, writeString, writeBoolean, toast, log and
 * startMyActivity helpers are used here for stored values, messages and navigation.
 */
public class Home_Adapter extends MyBaseAdapter {

    Activity act;
    LayoutInflater inflater;
    /**
     * Unchecked cast of the list given to the constructor; an element of another type fails at its
     * first get.
     */
    ArrayList<Home_Model> items;
    CopyOfDataBaseManager db;
    ArrayList<String> fav_list;
    /**
     * Bookmark state per position, written only by the bookmark callbacks; getView takes the
     * checkbox state from the model instead.
     */
    private ArrayList<Boolean> status = new ArrayList<Boolean>();


    /**
     * Set in showdialogtodownload just before each download starts, and reassigned again when a
     * download finishes.
     */
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    /**
     * Notification id used by every download and as the PendingIntent request code, so a newer
     * download's notification replaces the one shown.
     */
    int id = 1;
    int id2 = 2;
    /**
     * Title of the most recently confirmed download, copied by DownloadFileFromURL when it is
     * constructed.
     */
    String video_name = "";
    /**
     * Progress dialog shown while a bookmark request is pending; the request's callback dismisses
     * it.
     */
    private ProgressDialog dialog;


    public Home_Adapter(Activity ctx, ArrayList<?> items) {
        super(ctx, items);
        this.items = (ArrayList<Home_Model>) items;
        this.act = ctx;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = new CopyOfDataBaseManager(act);
        fav_list = new ArrayList<String>();

        // There is one status entry per item, in the same order. The bookmark callbacks call
        // status.set(position, ...); getView adds entries for rows of a list refilled in place.
        for (int i = 0; i < items.size(); i++) {
            status.add(false);
        }


    }

    @Override
    public void onTaskComplete(String result, String requestCode) {

    }

    @Override
    public int getCount() {
        // Reads the size from the shared list on each call rather than caching it.
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        while (status.size() <= position) status.add(false);
        final View vi;
        // Reuses a recycled row when one is given; a fresh row is inflated without a parent.
        if (convertView == null)
            vi = inflater.inflate(R.layout.row_home, null);
        else
            vi = convertView;
        TextView duration = (TextView) vi.findViewById(R.id.duration);
        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView username = (TextView) vi.findViewById(R.id.username);
        ImageView share = (ImageView) vi.findViewById(R.id.share_list);
        ImageView video_image = (ImageView) vi.findViewById(R.id.video_image);
        CheckBox cb = (CheckBox) vi.findViewById(R.id.like_list);
        ImageView download = (ImageView) vi.findViewById(R.id.download_btn);


        // The old listener must be removed first, or restoring a recycled row's checked state
        // would fire a bookmark request for the previous row.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(items.get(position).getIsfav());
        // position is final and captured, so each bind installs a listener tied to the row's
        // current position.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hit_Setbookmark(items.get(position).getVideo_id(), position);

                } else {
                    hit_Deletebookmark(items.get(position).getVideo_id(), position);
                }
            }
        });
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Shared text is a fixed site address followed by the item's video_url.
                String shareBody = "http://sendvid.com/" + items.get(position).getVideo_url();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                act.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A title that cannot form a valid file path counts as not downloaded, so the
                // confirmation dialog is shown.
                if (isVideoAlreadyDownloaded(position)) {
                    //if video is dowloaded just play that from our local files

                    Bundle b = new Bundle();
                    // Same folder and name as videoFile builds, assembled as a string for the
                    // player's videolink extra.
                    b.putString("videolink", Environment.getExternalStorageDirectory() + File.separator + "360Videos" + File.separator + items.get(position).getVideo_title() + ".mp4");
                    startMyActivity(SimplePlayerActivity.class, b);
                } else {
                    //if its not downloaded download that first
                    showdialogtodownload(position);
                }
            }
        });

        title.setText(items.get(position).getVideo_title());
        duration.setText(items.get(position).getVideo_duration());
        username.setText(items.get(position).getUsername());
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        int screenwidth = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float original_imageheigt = 667;
        float original_imagewidth = 1440;
        float designWidth = 1440;
        // Scales the design size to the screen width; on a 1080 px wide screen factor is 0.75,
        // giving 1080 × 500 (0.75 × 667 = 500.25, truncated).
        float factor = screenwidth / designWidth;

        int final_image_width = (int) (factor * original_imagewidth);
        int final_image_height = (int) (factor * original_imageheigt);

        // Writes the computed size through the base class log helper.
        log(final_image_width);
        log(final_image_height);
        // Typefaces are created from assets on every bind.
        title.setTypeface(Typeface.createFromAsset(act.getAssets(), FontNames.FONT_BOLD));
        username.setTypeface(Typeface.createFromAsset(act.getAssets(), FontNames.FONT));
        // Thumbnail URL is the fixed site address plus video_image and ".jpg", center-cropped to
        // the computed size, with a placeholder drawable shown until it loads.
        Picasso.with(act).load("http://sendvid.com/" + items.get(position).getVideo_image() + ".jpg").centerCrop().resize(final_image_width, final_image_height).
                placeholder(R.drawable.defualt_video_image_list).into(video_image);
        return vi;
    }

    /**
     * Shows a progress dialog, reads user_id and session_id through getString, and sends them with
     * the video id to the setbookmark endpoint of a RestAdapter built on SignUp.API.
     */
    void hit_Setbookmark(String video_id, final int position) {        //Api Call
        dialog = new ProgressDialog(act);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String user_id = getString("user_id");
        String session_id = getString("session_id");
        // A new RestAdapter and API proxy are built on every call.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SignUp.API).build();
        gitapi git = restAdapter.create(gitapi.class);
        git.setbookmark(user_id, session_id, video_id, new Callback<Setbookmark_retro_model>() {
                    @Override
                    public void success(Setbookmark_retro_model model, Response response) {
                        // Retrofit delivers these callbacks on the main thread, so dialogs, toasts
                        // and activity changes are made directly.
                        dialog.dismiss();
                        // Comparison ignores case, so "True" also counts; only then are the model
                        // and status entry marked as bookmarked.
                        if (model.getStatus().equalsIgnoreCase("true")) {
                            items.get(position).setIsfav(true);
                            status.set(position, true);

                        } else {
                            // On an expired session, empty user_id and session_id and false
                            // signeduser and logged_in are written, Login is opened with
                            // CLEAR_TOP, and this activity is finished before the expiry message
                            // is shown.
                            if (model.getSessionStatus().equalsIgnoreCase("false")) {
                                writeString("user_id", "");
                                writeString("session_id", "");
                                writeBoolean("signeduser", false);
                                writeBoolean("logged_in", false);
                                Intent intent = new Intent(act, Login.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                act.startActivity(intent);
                                act.finish();
                                toast(Login.expired_msg);
                            }
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A network or conversion error only closes the dialog and shows a toast;
                        // the model keeps its old value, so the checkbox shows that value again at
                        // the next bind.
                        dialog.dismiss();
                        toast("Error in connection");
                    }
                }
        );
    }

    /**
     * Same flow as hit_Setbookmark against the delete_bookmark endpoint; a true status clears the
     * favourite flag instead.
     */
    void hit_Deletebookmark(String video_id, final int position) {        //Api Call
        dialog = new ProgressDialog(act);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String user_id = getString("user_id");
        String session_id = getString("session_id");
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SignUp.API).build();
        gitapi git = restAdapter.create(gitapi.class);
        git.delete_bookmark(user_id, session_id, video_id, new Callback<Setbookmark_retro_model>() {
                    @Override
                    public void success(Setbookmark_retro_model model, Response response) {
                        dialog.dismiss();
                        if (model.getStatus().equalsIgnoreCase("true")) {
                            items.get(position).setIsfav(false);
                            status.set(position, false);

                        } else {
                            if (model.getSessionStatus().equalsIgnoreCase("false")) {
                                writeString("user_id", "");
                                writeString("session_id", "");
                                writeBoolean("signeduser", false);
                                writeBoolean("logged_in", false);
                                Intent intent = new Intent(act, Login.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                act.startActivity(intent);
                                act.finish();
                                toast(Login.expired_msg);
                            }
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialog.dismiss();
                        toast("Error in connection");
                    }
                }
        );
    }

    /**
     * Stores the strings as a set under "array" in the "pref" preferences; duplicates collapse and
     * order is lost, and commit writes synchronously.
     */
    void storeArrayList(ArrayList<String> arrayList) {
        SharedPreferences prefs = act.getSharedPreferences("pref", act.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        Set<String> set = new HashSet<String>();
        set.addAll(arrayList);
        edit.putStringSet("array", set);
        edit.commit();
    }

    /**
     * Returns false without broadcasting when external storage is emulated; otherwise sends a
     * media-mounted broadcast for the storage root and returns true.
     */
    public static boolean resetExternalStorageMedia(Context context) {
        if (Environment.isExternalStorageEmulated()) {
            return false;
        }
        // Ask the system to rescan the external storage
        Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Tell the media scanner about the new file so that it is
     * immediately available to the user.
     */
    public static void notifyMediaScannerService(Context context, String path) {
        // Null MIME types let the scanner infer the type from the file; the completion callback
        // only logs the path and resulting content URI.
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * Cancelable dialog; "No" only dismisses it.
     */
    private void showdialogtodownload(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage("Do you want to download this video?")
                .setCancelable(true)

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        //  Action for 'NO' Button
                        dialog.dismiss();

                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Action for 'Yes' Button: start the download
                        mNotifyManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
                        mBuilder = new Notification.Builder(act);
                        mBuilder.setContentTitle("360 Video Player")
                                .setContentText("Downloading... " + 0 + "%")
                                .setSmallIcon(R.drawable.stat_sys_download_anim5);
                        video_name = items.get(pos).getVideo_title();
                        new DownloadFileFromURL().execute("http://sendvid.com/" + items.get(pos).getVideo_url() + ".mp4");

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Resolves title + ".mp4" inside 360Videos and throws if the canonical path leaves that
     * folder; "clip" passes, while "../clip" resolves to the parent folder and is refused.
     */
    private static File videoFile(String title) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory(), "360Videos");
        File file = new File(base, title + ".mp4");
        if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid video file name: " + title);
        }
        return file;
    }

    /**
     * True only when the resolved file exists; a refused title gives false.
     */
    Boolean isVideoAlreadyDownloaded(int position) {

        File myFile;
        try {
            myFile = videoFile(items.get(position).getVideo_title());
        } catch (IOException e) {
            return false;
        }
        if (myFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Downloads one video on a background thread, updating the notification with id through
     * onPreExecute, onProgressUpdate and onPostExecute.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        // The title and builder of this download, kept when another download starts.
        final String video_name = Home_Adapter.this.video_name;
        /**
         * This field shadows the adapter's builder, so later downloads reassigning the outer field
         * do not affect this task.
         */
        Notification.Builder mBuilder = Home_Adapter.this.mBuilder;

        /**
         * Before starting background thread
         * Show the progress notification
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows an empty determinate bar with a maximum of 100.
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            File outputFile = null;
            try {
                // The same path check as isVideoAlreadyDownloaded; a refused title throws and ends
                // in the catch below.
                outputFile = videoFile(video_name);
                // Creates the 360Videos folder if it does not yet exist.
                outputFile.getParentFile().mkdirs();
                URL url = new URL(f_url[0]);
                // The length comes from this connection, while the body is read through
                // url.openStream.
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                OutputStream output = new FileOutputStream(outputFile);

                byte data[] = new byte[1024];

                long total = 0;

                // Reads in 1 KB chunks until end of stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0) {
                        // Skipped when the length is unknown (-1) or zero, avoiding division by
                        // zero; with 2,000,000 bytes expected and 500,000 read, "25" is published.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                    // writing data to file
                    output.write(data, 0, count);

                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // A non-null path is the success signal for onPostExecute.
                return outputFile.getPath();

            } catch (Exception e) {
                // Every failure ends here: a partial file is removed, and the null result tells
                // onPostExecute that nothing was downloaded.
                Log.e("Error: ", "" + e.getMessage());
                if (outputFile != null) {
                    outputFile.delete();
                }
            }

            return null;
        }

        /**
         * Updating progress notification
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
            // The text set after this notify appears only with the next notify.
            mNotifyManager.notify(id, mBuilder.build());
            mBuilder
                    .setContentText("Downloading... " + progress[0] + "%");
            // At 100 the text switches to the completed message; onPostExecute replaces it
            // afterwards in any case.
            if (Integer.parseInt(progress[0]) == 100) {
                mBuilder
                        .setContentText("'" + video_name + "' 360 video downloaded");
            }
            super.onProgressUpdate(progress);
        }

        /**
         * After completing background task
         * Replace the progress notification with one that opens the video
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Cancels the progress notification and builds a fresh builder for the final one,
            // still under the same id.
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.cancel(id);
            mNotifyManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(act);
            mBuilder.setContentTitle("360 Video Player")
                    .setContentText("'" + video_name + "' 360 video downloaded")
                    .setSmallIcon(R.drawable.ic_launcher);
            // A null path means doInBackground failed, so a failure message is posted with no tap
            // action.
            if (file_url == null) {
                // Nothing was downloaded, so nothing is linked.
                mNotifyManager.notify(id, mBuilder.setContentText("'" + video_name + "' 360 video download failed").build());
                return;
            }
            // The media scanner is told of the new file; a media-mounted broadcast is refused to apps.
            notifyMediaScannerService(act, file_url);
            // NEW_TASK is required because the PendingIntent may start the player from outside an
            // activity; CLEAR_TASK makes it the only activity in that task.
            Intent i = new Intent(act, SimplePlayerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle b = new Bundle();
            b.putString("videolink", Environment.getExternalStorageDirectory() + File.separator + "360Videos" + File.separator + video_name + ".mp4");
            i.putExtras(b);
            // FLAG_UPDATE_CURRENT with the shared id replaces the extras of an earlier pending
            // intent with this video's path.
            PendingIntent contentIntent = PendingIntent.getActivity(act, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            mNotifyManager.notify(id, mBuilder.build());
        }

    }


}
