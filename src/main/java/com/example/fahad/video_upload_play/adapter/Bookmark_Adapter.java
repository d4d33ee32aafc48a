/*
 * Binds a list of bookmarked videos to rows that show the title, duration, uploader, a thumbnail
 * scaled to the screen width, a bookmark checkbox, and share and download buttons. Unchecking a
 * row sends delete_bookmark through Retrofit. On success the fragment reloads its bookmarks; an
 * expired session clears the stored credentials and returns to Login. The download button plays an
 * existing file from the 360Videos folder on external storage, or, after a confirm dialog, starts
 * DownloadFileFromURL, which streams the video there and reports progress in a notification. The
 * dialog's Yes handler must set the notification fields and video_name before it creates the task,
 * because the task copies them when it is constructed.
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
import com.example.fahad.video_upload_play.fragment.BookmarksFragment;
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

public class Bookmark_Adapter extends MyBaseAdapter{

    /**
     * The very list object passed to the constructor, so rows the fragment adds or removes in
     * place are seen by getCount and getView.
     */
    ArrayList<Home_Model> items;
    /**
     * Checked flags kept in step with items by index; the constructor and getView pad it with
     * false so status.set never goes past its end.
     */
    private ArrayList<Boolean> status = new ArrayList<>();
    ArrayList<String> fav_list;
    Activity act;
    LayoutInflater inflater;
    BookmarksFragment fragment;
    CopyOfDataBaseManager db;
    /**
     * One notification id and PendingIntent request code shared by every download, so each new
     * download notification replaces the previous one.
     */
    int id = 1;
    /**
     * Progress dialog of the latest delete request, dismissed by that request's callback.
     */
    private ProgressDialog dialog;
    /**
     * Set by the download dialog's Yes handler and read by DownloadFileFromURL; onPostExecute
     * replaces it.
     */
    private NotificationManager mNotifyManager;
    /**
     * Builder for the next download, set by the Yes handler just before the new task copies it.
     */
    private Notification.Builder mBuilder;
    /**
     * Title of the most recently started download, used to name its file.
     */
    String video_name = "";

    public Bookmark_Adapter(Activity a , ArrayList<?> ids, BookmarksFragment fragment){
        super(a, ids);
        // Unchecked cast: the list must hold Home_Model objects, otherwise the first items.get in
        // getView throws ClassCastException.
        this.items = (ArrayList<Home_Model>) ids;
        act = a;
        this.fragment = fragment;
        inflater= (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        db = new CopyOfDataBaseManager(act);
        fav_list = new ArrayList<String>();

        // every row starts unchecked
        for(int i=0;i<ids.size();i++){

            status.add(false);
        }
    }

    @Override
    public int getCount() {
        // Row count follows items, not status, which may be shorter until getView pads it.
        return items.size();
    }

    @Override
    public void onTaskComplete(String jsonResultString, String requestType) {

    }

    @Override
    public View getView(final int position, View vi, ViewGroup parent) {

        // The fragment may refill the list in place; its new rows get a status entry too.
        while (status.size() <= position) status.add(false);
        // Rows are recycled, so every listener and value below is set again on each call.
        if (vi == null)
            vi = inflater.inflate(R.layout.row_home, null);

        TextView duration = (TextView)vi.findViewById(R.id.duration);
        TextView title = (TextView)vi.findViewById(R.id.title);
        TextView username = (TextView)vi.findViewById(R.id.username);

        final ImageView share = (ImageView)vi.findViewById(R.id.share_list);
        final ImageView video_image =(ImageView)vi.findViewById(R.id.video_image);
        final CheckBox cb = (CheckBox)vi.findViewById(R.id.like_list);
        ImageView download = (ImageView)vi.findViewById(R.id.download_btn);

        // The old listener is removed first; otherwise setChecked on a recycled row would fire the
        // listener of the row it showed before and could delete that video's bookmark.
        cb.setOnCheckedChangeListener(null);
        // The checkbox mirrors the model's isfav flag, not the status list.
        cb.setChecked(items.get(position).getIsfav());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                if (isChecked) {

                    // Checking only updates local state; no request is sent.
                    items.get(position).setIsfav(true);
                    status.set(position, true);

                } else {

                    // unchecking removes the bookmark on the server
                    items.get(position).setIsfav(false);
                    status.set(position, false);
                    // The request uses this row's video_id; a successful reply makes the fragment
                    // fetch the list again.
                    hit_Deletebookmark(items.get(position).getVideo_id());
                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Shares a plain-text link made of the host's base address and the video's
                // video_url, through the system chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "http://sendvid.com/" + items.get(position).getVideo_url();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                act.startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        });

download.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {

        // An existing local copy is played by passing its path as "videolink"; otherwise the user
        // is asked before downloading.
        if(isVideoAlreadyDownloaded(position)){
            Bundle b = new Bundle();
            b.putString("videolink", videoFile(items.get(position).getVideo_title()).getPath());
            startMyActivity(SimplePlayerActivity.class, b);
        }else {
            showdialogtodownload(position);
        }
    }
});

        title.setText(items.get(position).getVideo_title());
        duration.setText(items.get(position).getVideo_duration());
        username.setText(items.get(position).getUsername());

        int screenwidth,screenheight, final_image_width, final_image_height;
        float original_imagewidth, original_imageheigt;

        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        screenwidth     = metrics.widthPixels;
        screenheight    = metrics.heightPixels;
        original_imageheigt        = 667f;
        original_imagewidth        = 1440f;
        float design_width                 = 1440f;
        // Thumbnails keep the 1440 by 667 design size, scaled to the screen width: on a 1080 px
        // wide screen the factor is 0.75, giving 1080 by 500 (667 × 0.75 = 500.25, cut to 500).
        float factor                       = screenwidth / design_width;
        final_image_width =(int)(original_imagewidth * factor);
        final_image_height = (int) (original_imageheigt * factor);
        log(final_image_width);
        log(final_image_height);
        // A new Typeface is created from the assets on each bind.
        title.setTypeface(Typeface.createFromAsset(act.getAssets(), FontNames.FONT_BOLD));
        duration.setTypeface(Typeface.createFromAsset(act.getAssets(), FontNames.FONT));
        username.setTypeface(Typeface.createFromAsset(act.getAssets(), FontNames.FONT));


        // The thumbnail URL is the host's base address plus video_image and ".jpg"; Picasso
        // center-crops it to the scaled size and shows the default image until it loads.
        Picasso.with(act).load("http://sendvid.com/" + items.get(position).getVideo_image() + ".jpg").centerCrop().resize(final_image_width, final_image_height).placeholder(R.drawable.defualt_video_image_list).into(video_image);


        return vi;
    }

    /**
     * Shows a blocking progress dialog, sends delete_bookmark with the stored user_id and
     * session_id, and handles the reply in Retrofit's callback.
     */
    void hit_Deletebookmark(String video_id) {

        dialog = new ProgressDialog(act);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        // An exception from show is only logged, so the request is still sent.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String user_id = getString("user_id");
        String session_id = getString("session_id");

        // A new RestAdapter is built against SignUp.API on each call.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SignUp.API).build();
        gitapi git = restAdapter.create(gitapi.class);
        git.delete_bookmark(user_id, session_id, video_id, new Callback<Setbookmark_retro_model>() {
            @Override
            public void success(Setbookmark_retro_model model, Response response) {

                dialog.dismiss();

                // On status "true" the fragment fetches the bookmarks again.
                if (model.getStatus().equalsIgnoreCase("true")) {

                    fragment.hitGet_Bookmark_Videos_Webservice(true);

               } else if (model.getSessionStatus().equalsIgnoreCase("false")) {

                    // A "false" session status means the session has expired: the stored ids are
                    // emptied, both login flags are cleared, Login opens with CLEAR_TOP and this
                    // activity is finished. Any other reply only dismisses the dialog.
                    MyBaseAdapter.writeString("user_id","");
                    MyBaseAdapter.writeString("session_id","");
                    MyBaseAdapter.writeBoolean("signeduser", false);
                    MyBaseAdapter.writeBoolean("logged_in",false);

                    Intent i = new Intent(act, Login.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    act.startActivity(i);
                    act.finish();

                    toast(Login.expired_msg);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network or conversion failures dismiss the dialog and show a connection error.
                dialog.dismiss();
                toast("Error in connection");
            }
        });


    }

    /**
     * Saves the strings as a set under "array" in the "pref" preferences; the HashSet drops
     * duplicates and order, and commit writes synchronously.
     */
    void storeArrayList(ArrayList<String> data) {

        SharedPreferences sp = act.getSharedPreferences("pref", 0);
        SharedPreferences.Editor editor = sp.edit();
        Set<String> set = new HashSet<String>();
        set.addAll(data);

        editor.putStringSet("array", set);
        editor.commit();
    }

    void createDir() {
        // Downloads go to a 360Videos folder at the root of external storage, created along with
        // any missing parents.
        File myDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "360Videos" + File.separator);

        if (!myDirectory.exists()) {
            myDirectory.mkdirs();
        }
    }

    /**
     * Returns false and broadcasts nothing when external storage is emulated; otherwise it returns
     * true after the broadcast.
     */
    public static boolean resetExternalStorageMedia(Context context) {
        if (Environment.isExternalStorageEmulated()) {
            return false;
        } else {
            // Broadcast a media-mounted event so the external storage gets rescanned.
            Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, uri);
            context.sendBroadcast(intent);

            return true;
        }
    }

    public static void notifyMediaScannerService(Context context, String path) {
        // Scans only the given path; the null MIME type list lets the scanner infer the type from
        // the extension, and the result is only logged.
        MediaScannerConnection.scanFile(context, new String[]{path},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

    /**
     * On Yes, prepares a notification builder showing 0%, records the title, makes sure the folder
     * exists and starts downloading the host's base address plus video_url and ".mp4".
     */
    private void showdialogtodownload(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage("Do you want to download this video?")
                .setCancelable(true)
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    final DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                mNotifyManager = (NotificationManager) act.getSystemService(act.getApplicationContext().NOTIFICATION_SERVICE);
                                mBuilder = new Notification.Builder(act);
                                mBuilder.setContentTitle("360 Video Player")
                                        .setContentText("Downloading... 0%")
                                        .setSmallIcon(R.drawable.stat_sys_download_anim5);

                                video_name = items.get(position).getVideo_title();
                                createDir();

                                // Must follow the assignments to mBuilder and video_name, since
                                // the new task copies both in its field initializers.
                                new DownloadFileFromURL().execute("http://sendvid.com/" + items.get(position).getVideo_url() + ".mp4");

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Maps a title to 360Videos/<title>.mp4 and returns it only if its canonical path stays inside
     * that folder. For example, the title "a/../../b" resolves outside the folder and gives null,
     * as does an IOException.
     */
    private File videoFile(String title) {
        File dir = new File(Environment.getExternalStorageDirectory(), "360Videos");
        File file = new File(dir, title + ".mp4");
        try {
            if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("Error: ", "" + e.getMessage());
        }
        return null;
    }

    Boolean isVideoAlreadyDownloaded(int pos) {

        File myFile = videoFile(items.get(pos).getVideo_title());

        // A null path counts as not downloaded.
        if (myFile != null && myFile.exists()) {
            //file already  downloaded
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the URL, publishes progress as percent strings, and returns the saved file's path, or
     * null on any failure.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        // The title and builder of this download, kept when another download starts.
        final String video_name = Bookmark_Adapter.this.video_name;
        Notification.Builder mBuilder = Bookmark_Adapter.this.mBuilder;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posts the first notification, with a determinate bar at 0 of 100, under the shared
            // id.
            mBuilder.setProgress(100, 0, false);

            mNotifyManager.notify(id, mBuilder.build());
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            File target = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // This connection only supplies the content length; the data is read from a second
                // stream opened by url.openStream.
                conection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                target = videoFile(video_name);
                // A title that escapes the folder closes the input and jumps to the catch block,
                // so the task returns null.
                if (target == null) {
                    input.close();
                    throw new IOException("Invalid file name: " + video_name);
                }
                OutputStream output = new FileOutputStream(target);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 cannot overflow before dividing:
                        // 5,000,000 of 20,000,000 bytes gives 25. No progress is published when
                        // the length is unknown (-1) or 0.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                // This path is the result passed to onPostExecute.
                return target.getPath();

            } catch (Exception e) {
                // A partial file is removed, and the null result tells onPostExecute that nothing
                // was downloaded.
                Log.e("Error: ", "" + e.getMessage());
                if (target != null) {
                    target.delete();
                }
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {

            // The bar value is posted at once, while the new text is only set on the builder and
            // shows with the next notify.
            mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
            mNotifyManager.notify(id, mBuilder.build());
            mBuilder.setContentText("Downloading... " + progress[0] + "%");
            // At 100 the text switches to the finished message.
            if (Integer.parseInt(progress[0]) == 100) {
                mBuilder.setContentText("'" + video_name + "' 360 video downloaded");
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String file_url) {


            // The progress notification is cancelled, a fresh builder is assigned to this task's
            // own mBuilder, and the adapter's mNotifyManager is replaced.
            mBuilder.setProgress(0, 0, false);
            mNotifyManager.cancel(id);
            mNotifyManager    = (NotificationManager) act.getSystemService(act.getApplicationContext().NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(act);
            mBuilder.setContentTitle("360 Video Player")
                    .setContentText("'" + video_name + "' 360 video downloaded")
                    .setSmallIcon(R.drawable.ic_launcher);
            if (file_url == null) {
                // Nothing was downloaded, so nothing is linked.
                mNotifyManager.notify(id, mBuilder.setContentText("'" + video_name + "' 360 video download failed").build());
                return;
            }
            // The media scanner is told of the new file; a media-mounted broadcast is refused to apps.
            notifyMediaScannerService(act, file_url);

            // Tapping the final notification opens the player in a new, cleared task, with the
            // file path recomputed from video_name.
            Intent i = new Intent(act, SimplePlayerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle b = new Bundle();
            File target = videoFile(video_name);
            if (target != null) {
                b.putString("videolink", target.getPath());
            }
            i.putExtras(b);


            // Request code id together with FLAG_UPDATE_CURRENT means the latest download's extras
            // replace those of any earlier pending intent.
            PendingIntent contentIntent = PendingIntent.getActivity(act, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);

            mNotifyManager.notify(id, mBuilder.build());

        }
    }

}
