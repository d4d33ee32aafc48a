/*
 * Collects first name, last name, email and password, checks that none is blank and the email is
 * well formed, then posts them with the platform "android" to the signup endpoint. The server's
 * message is toasted on every answer, and the screen closes only when the answer's status says it
 * succeeded.
 */
package com.example.fahad.video_upload_play;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;
import com.example.fahad.video_upload_play.webservice_model.SignUp_retro_model;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUp extends MyActivity {

    /**
     * Base address of the 360 Videos API; here the stand-in on this machine (stubs/standin).
     */
    public static String API = "http://localhost:8360";

    EditText first_name, last_name, email, pass;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().hide();

        first_name = (EditText) findViewById(R.id.first_name);
        last_name = (EditText) findViewById(R.id.last_name);
        email = (EditText) findViewById(R.id.email);
        pass = (EditText) findViewById(R.id.pass);
    }

    @Override
    public void onTaskComplete(String result, String key) {

    }

    /**
     * Email format is checked only when every field is non-empty.
     */
    public void signup(View v) {
        // Whitespace-only fields count as blank, so "  " as a password is refused.
        if (isEmpty(first_name.getText().toString()) || isEmpty(last_name.getText().toString())
                || isEmpty(email.getText().toString()) || isEmpty(pass.getText().toString()))
            toast("All field must be filled");
        else if (isEmail(email.getText().toString()))
            hitSignUp_Webservice();
        else
            toast("Invalid Email");
    }

    public void hitSignUp_Webservice() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        // A dialog that cannot be shown is only logged; the request still goes out.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new adapter per call, built from the current API value.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(SignUp.API)
                .build();
        gitapi git = restAdapter.create(gitapi.class);
        git.signup(first_name.getText().toString(), last_name.getText().toString(), email.getText().toString(),
                pass.getText().toString(), "android", new Callback<SignUp_retro_model>() {
                    @Override
                    public void success(SignUp_retro_model signUp_retro_model, Response response) {
                        dialog.dismiss();
                        toast(signUp_retro_model.getMessage());
                        // Case-insensitive, so "true" or "TRUE" closes the screen; anything else
                        // keeps the form for another try.
                        if (signUp_retro_model.getStatus().equalsIgnoreCase("true")) {
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Fields keep their text after a failure, so the user can send again.
                        dialog.dismiss();
                        toast("Error in Connecion");
                    }
                });
    }
}
