/*
 * Hosts the signed-in screens: a custom action bar whose title fragments can set, one fragment at
 * a time in R.id.container chosen by tab buttons, and an options menu for feed order, feedback and
 * logout. Logout calls the API with the stored user and session ids and, on success, clears them
 * and returns to Login. It also receives the video picked by the upload fragment and keeps its
 * path and length for that fragment to read through the two getters.
 */
package com.example.fahad.video_upload_play;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;
import com.example.fahad.video_upload_play.fragment.BookmarksFragment;
import com.example.fahad.video_upload_play.fragment.HomeFragment;
import com.example.fahad.video_upload_play.fragment.MyVideosFragment;
import com.example.fahad.video_upload_play.fragment.UploadVideoFragment;
import com.example.fahad.video_upload_play.webservice_model.Logout_retro_model;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The signed-in screen: the home feed, the user's videos, bookmarks and upload, one tab each, and a
 * menu for the feed's filter, feedback and logout.
 */
public class MainActivity extends MyActivity {

    /**
     * Text view inside the custom action bar; null until onCreate runs.
     */
    TextView title;
    /**
     * Both are filled by onActivityResult; the path stays null and the length "" until a video is
     * picked.
     */
    String imagePath_ToUpload, video_Duraion = "";
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        View mCustomView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
        title = (TextView) mCustomView.findViewById(R.id.textTitle);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        // On recreation the fragment manager restores the shown fragment, so only a first start
        // adds HomeFragment.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    public void setActionBarTitle(String text) {
        title.setText(text);
    }

    void show(Fragment fragment) {
        // replace removes whatever fragment is in the container, so only one tab's fragment is
        // shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Click handler for the tab views; any view id other than the three listed shows HomeFragment.
     */
    public void tab(View v) {
        switch (v.getId()) {
            case R.id.tab_myvideos:
                show(new MyVideosFragment());
                break;
            case R.id.tab_bookmarks:
                show(new BookmarksFragment());
                break;
            case R.id.tab_upload:
                show(new UploadVideoFragment());
                break;
            default:
                show(new HomeFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are what onOptionsItemSelected switches on.
        menu.add(0, 1, 0, "Filter");
        menu.add(0, 2, 0, "Feedback");
        menu.add(0, 3, 0, "Logout");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            chooseFilter();
        } else if (item.getItemId() == 2) {
            startMyActivity(Feedback.class);
        } else if (item.getItemId() == 3) {
            hitLogout_Webservice();
        }
        // Returns true for every item, unknown ids too, so each selection counts as handled here.
        return true;
    }

    /**
     * The chosen order is stored as "filter_type"; the feed shown again reloads in it.
     */
    void chooseFilter() {
        // Index-aligned with the labels: "Newest" stores "timestamp", "Top rated" stores
        // "avr_rating".
        final String[] types = {"timestamp", "avr_rating"};
        new AlertDialog.Builder(this).setTitle("Filter")
                .setItems(new String[]{"Newest", "Top rated"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        writeString("filter_type", types[which]);
                        StringUTIL.isFilterChanged = true;
                        show(new HomeFragment());
                    }
                }).show();
    }

    public void hitLogout_Webservice() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        // A failure to show the dialog is only logged; the logout request is sent regardless.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SignUp.API).build();
        gitapi git = restAdapter.create(gitapi.class);
        // The session to end is identified by the stored user_id and session_id.
        git.logout(getString("user_id"), getString("session_id"), new Callback<Logout_retro_model>() {
            @Override
            public void success(Logout_retro_model model, Response response) {
                dialog.dismiss();
                // Blank ids and both flags false mark the user signed out in storage before Login
                // is started.
                writeString("user_id", "");
                writeString("session_id", "");
                writeBoolean("signeduser", false);
                writeBoolean("logged_in", false);
                Intent intent = new Intent(getApplicationContext(), Login.class);
                // CLEAR_TOP drops screens above an existing Login, and finish() closes this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the stored ids stay, so the user remains signed in.
                dialog.dismiss();
                toast("Error in Connecion");
            }
        });
    }

    /**
     * The video picked from UploadVideoFragment (request code 2): its path and its length.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Null when a content Uri has no MediaStore row; setDataSource then throws and the
            // length stays "".
            imagePath_ToUpload = ImageFilePath.getPath(getApplicationContext(), data.getData());
            // Cleared first so a failed read leaves "" rather than the previous video's length.
            video_Duraion = "";
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(imagePath_ToUpload);
                long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                // Minutes then seconds, zero-padded: 125000 ms gives "02:05" and 3700000 ms gives
                // "61:40", as hours are not split out.
                video_Duraion = String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getImagePath_ToUpload() {
        return imagePath_ToUpload;
    }

    public String getVideo_Duraion() {
        return video_Duraion;
    }

    @Override
    public void onTaskComplete(String result, String key) {

    }
}
