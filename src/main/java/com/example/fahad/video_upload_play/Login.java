/*
 * Signs a user in with email and password and, on success, stores the session for the other
 * screens before opening MainActivity. login checks that both fields are filled, then that the
 * email is well formed, and only then calls the login endpoint at SignUp.API. On status true it
 * writes logged_in, signeduser, user_id, session_id and username from the first user in the reply;
 * otherwise it shows the server message. forgotpass and signup open the other screens.
 */
package com.example.fahad.video_upload_play;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;
import com.example.fahad.video_upload_play.webservice_model.SignIn_retro_model;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Login extends MyActivity {

    EditText email, pass;
    TextView title, forgotpass;
    ActionBar mActionBar;
    /**
     * Shown by Feedback after it clears an expired session and returns here.
     */
    public static String expired_msg = "Your session has expired";
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        email = (EditText) findViewById(R.id.email);
        pass = (EditText) findViewById(R.id.pass);
        forgotpass = (TextView) findViewById(R.id.forgotpass);

        email.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
        pass.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
        forgotpass.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
    }

    @Override
    public void onTaskComplete(String result, String key) {

    }

    public void forgotpass(View v) {
        startMyActivity(ForgotPass.class);
    }

    public void login(View v) {
        // A blank email gives "All field must be filled", not "Invalid Email", since emptiness is
        // checked first.
        if (isEmpty(email.getText().toString()) || isEmpty(pass.getText().toString()))
            toast("All field must be filled");
        else if (isEmail(email.getText().toString()))
            hitSignIn_Webservice();
        else
            toast("Invalid Email");
    }

    public void hitSignIn_Webservice() {
        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        try {
            // If show throws, the error is printed and sign-in still proceeds.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(SignUp.API)
                .build();
        gitapi git = restAdapter.create(gitapi.class);
        git.login(email.getText().toString(), pass.getText().toString(), new Callback<SignIn_retro_model>() {
            @Override
            public void success(SignIn_retro_model signIn_retro_model, Response response) {
                dialog.dismiss();
                if (signIn_retro_model.getStatus().equalsIgnoreCase("true")) {
                    toast(signIn_retro_model.getMassage());
                    writeBoolean("logged_in", true);
                    writeBoolean("signeduser", true);
                    // Only the first element of getUser() is read; user_id and session_id are what
                    // Feedback later sends and clears.
                    writeString("user_id", signIn_retro_model.getUser().get(0).getUserId());
                    writeString("session_id", signIn_retro_model.getUser().get(0).getSession());
                    // Joined with one space, so first name "Ann" and last name "Lee" are stored as
                    // "Ann Lee".
                    writeString("username", signIn_retro_model.getUser().get(0)
                            .getFirstName() + " " + signIn_retro_model.getUser().get(0).getLastName());
                    startMyActivity(MainActivity.class);
                    // Closes this screen so it is not left behind MainActivity.
                    finish();
                } else {
                    toast(signIn_retro_model.getMassage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                // Fields keep their text after a network or conversion error.
                toast("Error in Connecion");
            }
        });
    }

    public void signup(View v) {
        startMyActivity(SignUp.class);
    }
}
