/*
 * Collects an email and three password fields and sends a request to the forgot_pass endpoint at
 * SignUp.API. submit checks, in order, that every field is filled, that the second and third
 * passwords are equal and that the email is well formed, and shows the message for the first check
 * that fails. The request carries the email, the first password and the third; the second is only
 * used for the match. Either way the server's message is shown, and the screen closes only when
 * status is true.
 */
package com.example.fahad.video_upload_play;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;
import com.example.fahad.video_upload_play.webservice_model.ForgotPass_retro_model;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPass extends MyActivity {

    EditText email, pass, pass2, pass3;
    ActionBar mActionBar;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pass);
        getSupportActionBar().hide();

        email = (EditText) findViewById(R.id.email);
        pass = (EditText) findViewById(R.id.pass);
        pass2 = (EditText) findViewById(R.id.pass2);
        pass3 = (EditText) findViewById(R.id.pass3);

        email.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
        pass.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
        pass2.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
        pass3.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
    }

    public void submit(View v) {
        // Order matters: with all fields filled, pass2 "a1" and pass3 "a2" show "Password
        // Mismatch" even when the email is invalid.
        if (isEmpty(email.getText().toString()) || isEmpty(pass.getText().toString()) || isEmpty(pass2.getText()
                .toString()) || isEmpty(pass3.getText().toString())) {
            toast("All field must be filled");
        } else {
            // String equals is exact, so "abc" and "abc " do not match.
            if (pass2.getText().toString().equals(pass3.getText().toString())) {
                if (isEmail(email.getText().toString())) {
                    hitForgotPass_Webservice();
                } else {
                    toast("Invalid Email");
                }
            } else {
                toast("Password Mismatch");
            }
        }
    }

    @Override
    public void onTaskComplete(String result, String key) {

    }

    public void hitForgotPass_Webservice() {

        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        // An exception from show is printed and the request still goes out.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(SignUp.API)
                .build();
        gitapi git = restAdapter.create(gitapi.class);
        // pass3 is sent rather than pass2; after the check in submit both hold the same text.
        git.forgot_pass(email.getText().toString(), pass.getText().toString(), pass3.getText().toString(), new
                Callback<ForgotPass_retro_model>() {
                    @Override
                    public void success(ForgotPass_retro_model forgotPass_retro_model, Response response) {
                        dialog.dismiss();
                        // Compared ignoring case; a status other than true keeps the screen open
                        // with the server message.
                        if (forgotPass_retro_model.getStatus().equalsIgnoreCase("true")) {
                            toast(forgotPass_retro_model.getMessage());
                            finish();
                        } else {
                            toast(forgotPass_retro_model.getMessage());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialog.dismiss();
                        // On a network or conversion error the inputs stay filled for another try.
                        toast("Error in Connecion");
                    }
                });
    }
}
