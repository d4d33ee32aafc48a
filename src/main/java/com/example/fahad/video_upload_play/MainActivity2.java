package com.example.fahad.video_upload_play;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;

public class MainActivity2 extends MyActivity {

    String selectedPicUrl, video_id;
    public static final String IMAGE_UPLOAD_URL = "https://sendvid.com/api/v1/videos?";
    public static final String IMAGE_UPLOAD_KEY = "video";
    String videoURL_BASE = "http://www.sendvid.com/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void upload(View v) {
        uploadImage();
    }

    public void play(View v) {
        Bundle b = new Bundle();
        // Link is base + id + ".mp4". Before an upload completes, video_id is null and the string
        // ends in "null.mp4".
        b.putString("videolink", videoURL_BASE + video_id + ".mp4");
        startMyActivity(SimplePlayerActivity.class, b);
    }

    public void gallery(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onTaskComplete(String result, String key) {
        log(result);
        // The key matches the one set in uploadImage.
        if (key.equalsIgnoreCase("fileupload")) {
            // Takes the second comma-separated field, the text after its first "{", then the text
            // after the first ":", with quotes and closing braces removed. For example,
            // {"ok":1,"v":{"id":"xyz","n":2}} and {"ok":1,"v":{"id":"xyz"}} yield xyz. Input with
            // fewer parts throws ArrayIndexOutOfBoundsException.
            String[] a = result.split(",");
            String[] b = a[1].split("\\{");
            String[] c = b[1].split(":");
            video_id = c[1].replace("\"", "").replace("}", "");
            log(video_id);
        }
    }

    private void uploadImage() {
        FileUpload_Easy image_uploadAsync = new FileUpload_Easy();
        // No extra string parameters; the file goes under the field name "video".
        image_uploadAsync.setStringParams(null);
        image_uploadAsync.setKey("fileupload");
        image_uploadAsync.setFILE_PARAMETER(IMAGE_UPLOAD_KEY);
        // Arguments are the URL, then the local file path. The path is null if no video was
        // picked.
        image_uploadAsync.execute(IMAGE_UPLOAD_URL, selectedPicUrl);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If resolving the path throws, the exception is printed and selectedPicUrl is cleared, so
        // an earlier pick is not uploaded in its place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                Uri selectedImageUri = data.getData();
                selectedPicUrl = ImageFilePath.getPath(getApplicationContext(), selectedImageUri);
                Log.i("Image File Path", "" + selectedPicUrl);
            }

            catch (Exception ex) {
                ex.printStackTrace();
                selectedPicUrl = null;
            }
        }
    }
}
