/*
 * Lets a signed-in user send feedback text, then closes on success. submit requires non-empty text
 * and a spinner choice other than position 0, but only the text goes into the request, together
 * with the stored user_id and session_id and the platform "android". hitFeedback_Webservice shows
 * a progress dialog, calls the feedback endpoint at SignUp.API through Retrofit, and each callback
 * dismisses the dialog. A session status of "false" clears the stored login and sends the user to
 * Login.
 */
package com.example.fahad.video_upload_play;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;
import com.example.fahad.video_upload_play.webservice_model.Feedback_retro_model;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Feedback extends MyActivity {

    EditText feedback_etext;
    Spinner sp;
    ArrayAdapter<String> array;
    TextView title;
    ActionBar mActionBar;
    /**
     * Replaced on each request; the callbacks dismiss whichever dialog this field holds when they
     * run.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedback_etext = (EditText) findViewById(R.id.feedback_etext);
        sp = (Spinner) findViewById(R.id.sp);
    }

    @Override
    public void onTaskComplete(String result, String key) {

    }

    public void submit(View v) {
        // Both conditions are needed. Spinner position 0 counts as no selection; valid feedback
        // is sent, and on success the activity closes after the toast.
        if (!isEmpty(feedback_etext.getText().toString()) && sp.getSelectedItemPosition() != 0)
            hitFeedback_Webservice();
        else
            toast("All field must be filled");
    }

    public void hitFeedback_Webservice() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        // If show throws, the error is only printed and the request is still sent.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SignUp.API).build();
        gitapi git = restAdapter.create(gitapi.class);
        // user_id and session_id are the values Login stored with writeString after a successful
        // sign-in.
        git.feedback(getString("user_id"), getString("session_id"), feedback_etext.getText().toString(), "android",
                new Callback<Feedback_retro_model>() {
                    @Override
                    public void success(Feedback_retro_model model, Response response) {
                        dialog.dismiss();
                        // Status is compared ignoring case, so "TRUE" also counts; when status is
                        // not true and session status is not false, only the dialog is dismissed.
                        if (model.getStatus().equalsIgnoreCase("true")) {
                            toast("Your feedback submitted");
                            finish();
                        } else if (model.getSessionStatus().equalsIgnoreCase("false")) {
                            // These are the same keys Login sets, reset to signed-out values
                            // before the Login screen opens.
                            writeString("user_id", "");
                            writeString("session_id", "");
                            writeBoolean("signeduser", false);
                            writeBoolean("logged_in", false);
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            toast(Login.expired_msg);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialog.dismiss();
                        // The typed text stays in the field, so the user can submit again.
                        toast("Error in Connecion");
                    }
                });
    }

    public void Back(View v) {
       finish();
    }
}
