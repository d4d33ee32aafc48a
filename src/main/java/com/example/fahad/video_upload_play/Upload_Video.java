/*
 * Lets the user pick a video from the device gallery and uploads it as a multipart POST in a
 * background task, showing percentage progress in a modal dialog. browse starts the picker,
 * onActivityResult stores the picked file's path in selectedPicUrl, and upload_video will not
 * start an upload until that path is set. Video_Upload reads the outer activity's dialog, progress
 * views and totalSize, so onCreate must have built the dialog before any upload runs. When the
 * task finishes, its key routes the response body into onTaskComplete, which pulls out the video
 * id.
 */
package com.example.fahad.video_upload_play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RecoverySystem;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Upload_Video extends MyActivity {
    /**
     * Multipart part name under which the file bytes are sent; uploadImage passes it to
     * setFILE_PARAMETER.
     */
    public static final String IMAGE_UPLOAD_KEY ="video" ;
    Dialog dialog;
    String selectedPicUrl;
    public static final String IMAGE_UPLOAD_URL ="https://sendvid.com/api/v1/videos?" ;
    TextView title,no_offer,offer_accepted_already,dialog_progress_text;
    String video_id;
    ActionBar mActionBar;

    String videoURL_BASE = "http://www.sendvid.com/";
    ProgressBar progressBar2;
    /**
     * Byte length of the whole multipart body. doInBackground writes it before the request starts,
     * and the progress callback reads it to turn bytes sent into a percentage.
     */
    long totalSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload__video);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        title = (TextView) mCustomView.findViewById(R.id.textTitle);
        ImageView back = (ImageView)mCustomView.findViewById(R.id.backButton);
        back.setVisibility(View.VISIBLE);
        title.setText("Upload Video");
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(mCustomView,layout);

        // Built once here and reused for every upload: onPreExecute shows it and onPostExecute
        // dismisses it. It is not cancelable, so the user cannot close it while the request is
        // running.
        dialog = new Dialog(Upload_Video.this);
        dialog.setContentView(R.layout.dialog_uploading);
        progressBar2 = (ProgressBar)dialog.findViewById(R.id.progressBar2);
        dialog_progress_text = (TextView) dialog.findViewById(R.id.dialog_progress_text);

        dialog.setTitle("Video Uploading");
        dialog.setCancelable(false);
    }

    public void browse(View v)
    {
        // Request code 1 ties this picker to the matching branch in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        startActivityForResult(intent,1);

    }
    public void upload_video(View v)
    {
       // selectedPicUrl stays null until a pick has resolved to a path, so tapping upload first
       // only shows the toast.
       if (selectedPicUrl != null)
           uploadImage();
       else
           toast("Please select a 360 video");
    }
    private void uploadImage() {
        Video_Upload image_uploadAsync = new Video_Upload();

        // A null map makes doInBackground skip the string-part loop, so the body holds only the
        // file part.
        image_uploadAsync.setStringParams(null);
        // The key comes back to onTaskComplete, and only its "fileupload" branch parses the
        // response.
        image_uploadAsync.setKey("fileupload");
        image_uploadAsync.setFILE_PARAMETER(IMAGE_UPLOAD_KEY);
        // These arrive in doInBackground as params[0]: index 0 is the URL and index 1 is the local
        // file path.
        image_uploadAsync.execute(new String[]{IMAGE_UPLOAD_URL, selectedPicUrl});
    }





    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {

        // Other request codes and cancelled picks leave any earlier selection unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // If data is null or getPath throws, the exception is only printed and
                // selectedPicUrl keeps its previous value.
                try {
                    Uri selectedImageUri = data.getData();

                    selectedPicUrl=ImageFilePath.getPath(getApplicationContext(), selectedImageUri);
                    Log.i("Image File Path", ""+selectedPicUrl);

                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }



    @Override
    public void onTaskComplete(String result, String key) {
        log(result);
        if(key.equalsIgnoreCase("fileupload"))
        {
            // Pull the video id out of the server's JSON response by plain string splitting
            String[] parts1 = result.split(",");
            // For a body shaped like {"status":"ok","video":{"id":"abc"}}, splitting on "," gives
            // "video":{"id":"abc"}} at index 1. Splitting that on "{" gives "id":"abc"}} at index
            // 1, and splitting on ":" gives "abc"}} at index 1. Removing quotes and braces leaves
            // abc. A body with fewer pieces throws here, and onPostExecute catches that and shows
            // a connection error toast.
            String part2 = parts1[1];
            String[] parts2 = part2.split("\\{");
            String part3 = parts2[1];
            String[] parts3 = part3.split(":");
            String part4 = parts3[1];
            video_id = part4.replace("\"","").replace("}","");
            log(video_id);

        }
    }
    /**
     * Runs the upload off the main thread. Only doInBackground runs in the background; the other
     * callbacks run on the main thread, where they touch the outer activity's dialog and views.
     */
    public class Video_Upload extends AsyncTask<String[], Integer, String> {

        String key = null;

        boolean resizePic = false;
        /**
         * Each entry becomes a text part of the multipart body; uploadImage replaces the map with
         * null.
         */
        Map<String, String> stringParams = new HashMap<String, String>();

        /**
         * Part name for the file; it stays "file" unless setFILE_PARAMETER changes it.
         */
        private String FILE_PARAMETER = "file";
        RecoverySystem.ProgressListener pl;

        public boolean isResizePic() {
            return resizePic;
        }

        public void setResizePic(boolean resizePic) {
            this.resizePic = resizePic;
        }

        private FileBody fb;

        public String getFILE_PARAMETER() {
            return FILE_PARAMETER;
        }

        public void setFILE_PARAMETER(String FILE_PARAMETER) {
            this.FILE_PARAMETER = FILE_PARAMETER;
        }

        public Map<String, String> getStringParams() {
            return stringParams;
        }

        public void setStringParams(Map<String, String> stringParams) {
            this.stringParams = stringParams;
        }

        private String CONTENT_TYPE = "application/pdf";

        public String getCONTENT_TYPE() {
            return CONTENT_TYPE;
        }

        public void setCONTENT_TYPE(String CONTENT_TYPE) {
            this.CONTENT_TYPE = CONTENT_TYPE;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // updating percentage value
            log(progress[0]);
            // progress[0] is the 0 to 100 value computed in transferred.
            dialog_progress_text.setText(progress[0]+"/100");
            progressBar2.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(String[]... params) {
            String result = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0][0]);

            String pathToOurFile = params[0][1];
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Called with a running byte count while the body is written. With
                                // totalSize 10,000,000 and num 2,500,000, the float division gives
                                // 0.25, and times 100 that is 25. Casting to float first avoids
                                // integer division, which would stay 0 until the last byte.
                                publishProgress((int) (((float) num / (float) totalSize) * 100));
                            }
                        });

                if (getStringParams() != null) {
                    for (final Map.Entry<String, String> entry : getStringParams()
                            .entrySet()) {
                        entity.addPart(entry.getKey(), new StringBody(entry.getValue()));
                    }

                }

                log(pathToOurFile);
                log(Environment.getExternalStorageDirectory().getAbsolutePath());

                File sourceFile = new File(pathToOurFile);
                // Adding file data to http body
                fb = new FileBody(sourceFile);
                entity.addPart(getFILE_PARAMETER(),fb);
                // Must be read after every part is added and before execute, because the progress
                // callback divides by it while the body is being written.
                totalSize = entity.getContentLength();

                httppost.setEntity(entity);
                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                // The whole response body becomes the task result. On a protocol or I/O error,
                // result stays the empty string.
                result = EntityUtils.toString(r_entity);
                Log.e("response from Server", result);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after the try and after either catch, so the client's connections are
            // released whether or not the request worked.
            httpclient.getConnectionManager().shutdown();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // onTaskComplete runs only when a key was set. Any exception from it is shown as a
                // connection error toast, and the dialog is dismissed in either case.
                if (!isEmpty(getKey())) {
                    onTaskComplete(result, getKey());
                }
            } catch (Exception e) {
                 toast("Error in connection");
            }
            dialog.dismiss();
        }

    }
}
