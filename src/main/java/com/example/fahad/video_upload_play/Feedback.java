package com.example.fahad.video_upload_play;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;

public class Feedback extends MyActivity {

    EditText feedback_etext;
    Spinner sp;
    ArrayAdapter<String> array;
    TextView title;
    ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void onTaskComplete(String result, String key) {

    }

    public void submit(View v) {
        // Both conditions are needed. Spinner position 0 counts as no selection, and on success
        // the activity closes after the toast.
        if (!isEmpty(feedback_etext.getText().toString()) && sp.getSelectedItemPosition() != 0)
        {
            toast("Your feedback submitted");
            finish();
        }
        else
            toast("All field must be filled");
    }

    /**
     * Closes this screen and returns to the previous one.
     */
    public void Back(View v) {
       finish();
    }
}
