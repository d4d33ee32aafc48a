package com.example.fahad.video_upload_play;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fahad.video_upload_play.FrameUtils.MyActivity;
import com.example.fahad.video_upload_play.webservice_model.Rating_retro_model;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VideoDetail extends MyActivity {
    /**
     * The *_S strings, video_url and video_id are kept for reuse by shareDeepLink, playVideo,
     * isVideoAlreadyDownloaded and the rating call, not only for display.
     */
    String video_title_S, video_desc_S, video_duration_S, video_rating_S, video_username_S, video_image_S, video_url, video_id, video_date_final_S;
    TextView video_title, video_decs, username, duration, date;
    ImageView video_image, star1, star2, star3, star4, star5;
    /**
     * Last star value chosen, "1" to "5"; it stays "0" until the user taps a star.
     */
    String ratingValue="0";
    private Intent intent;
    private ProgressDialog dialog;
    /**
     * Thumbnail size in pixels, derived from the screen width in getBundle or getDataFromLink.
     */
    int final_image_width, final_image_height;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        getSupportActionBar().hide();
        star1 = (ImageView) findViewById(R.id.star1);
        star2 = (ImageView) findViewById(R.id.star2);
        star3 = (ImageView) findViewById(R.id.star3);
        star4 = (ImageView) findViewById(R.id.star4);
        star5 = (ImageView) findViewById(R.id.star5);
        video_image = (ImageView) findViewById(R.id.video_image);
        video_title = (TextView) findViewById(R.id.video_title);
        video_decs = (TextView) findViewById(R.id.video_decs);
        username = (TextView) findViewById(R.id.username);
        duration = (TextView) findViewById(R.id.duration);
        date = (TextView) findViewById(R.id.date);
        video_title.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT_BOLD));
        video_decs.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT));
        username.setTypeface(Typeface.createFromAsset(getAssets(), FontNames.FONT_BOLD));
        // Called only after every view is found, because both reading paths write straight into
        // the views.
        getBundle();
        // Each star listener fills that star and every star before it, empties the rest, then
        // sends the same number to the server. For example, star3 lights star1 to star3 and sends
        // "3".
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.star_checked);
                star2.setImageResource(R.drawable.star_unchecked);
                star3.setImageResource(R.drawable.star_unchecked);
                star4.setImageResource(R.drawable.star_unchecked);
                star5.setImageResource(R.drawable.star_unchecked);
                ratingValue = "1";
                SetRatingWebservice(ratingValue);
            }
        });
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.star_checked);
                star2.setImageResource(R.drawable.star_checked);
                star3.setImageResource(R.drawable.star_unchecked);
                star4.setImageResource(R.drawable.star_unchecked);
                star5.setImageResource(R.drawable.star_unchecked);
                ratingValue = "2";
                SetRatingWebservice(ratingValue);

            }
        });
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.star_checked);
                star2.setImageResource(R.drawable.star_checked);
                star3.setImageResource(R.drawable.star_checked);
                star4.setImageResource(R.drawable.star_unchecked);
                star5.setImageResource(R.drawable.star_unchecked);
                ratingValue = "3";
                SetRatingWebservice(ratingValue);
            }
        });
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.star_checked);
                star2.setImageResource(R.drawable.star_checked);
                star3.setImageResource(R.drawable.star_checked);
                star4.setImageResource(R.drawable.star_checked);
                star5.setImageResource(R.drawable.star_unchecked);
                ratingValue = "4";
                SetRatingWebservice(ratingValue);
            }
        });
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                star1.setImageResource(R.drawable.star_checked);
                star2.setImageResource(R.drawable.star_checked);
                star3.setImageResource(R.drawable.star_checked);
                star4.setImageResource(R.drawable.star_checked);
                star5.setImageResource(R.drawable.star_checked);
                ratingValue = "5";
                SetRatingWebservice(ratingValue);
            }
        });
        // The banner is made visible only once an ad has loaded.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void playVideo(View v) {
        log("Play Video");
        Bundle b = new Bundle();


        // A file under 360Videos on external storage, named after the title, is played in place of
        // streaming. Otherwise the player gets the remote .mp4 address built from video_url.
        if (isVideoAlreadyDownloaded()) {
            b.putString("videolink", Environment.getExternalStorageDirectory() + File.separator + "360Videos" + File.separator + video_title_S + ".mp4");
        } else {
            b.putString("videolink", "http://sendvid.com/" + video_url + ".mp4");
        }
        b.putString("live_or_local", "live");
        startMyActivity(SimplePlayerActivity.class, b);
    }

    public void back(View v) {
        finish();
    }



    public void share(View v) {
        shareDeepLink();
    }

    /**
     * Builds the same path as playVideo. A title that differs from the saved file name gives
     * false, so the stream is used.
     */
    Boolean isVideoAlreadyDownloaded() {
        File myFile = new File(Environment.getExternalStorageDirectory() + File.separator + "360Videos" + File.separator + video_title_S + ".mp4");
        return myFile.exists();
    }


    public void shareDeepLink() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // This prefix is read back by getDataFromLink. Its slashes, together with the scheme's,
        // put the first field at index 4 after splitting.
        String sharingText = "360://360videos/360videos/";
        String encodedParams = null;
        try {
            // The whole slash-joined tail is encoded as one string, so its own "/" characters
            // become %2F and the link carries a single payload. getDataFromLink decodes it all
            // before splitting, and the field order here sets the indices read there. UTF-8 is a
            // charset every Java platform must support, so the catch is not reached in practice.
            encodedParams = URLEncoder.encode(video_id + "/" + video_title_S + "/" + video_desc_S + "/" + video_rating_S+ "/" +video_username_S + "/" + video_duration_S + "/" + video_date_final_S + "/" + video_image_S + "/" + video_url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        share.putExtra(Intent.EXTRA_TEXT, sharingText + encodedParams);
        startActivity(Intent.createChooser(share, "Share link!"));
    }

    public void getDataFromLink()
    {
        intent = getIntent();
        try {
            if (intent != null) {
                String action = intent.getAction();
                Uri data = intent.getData();
                // A null action throws here and lands in the empty catch, which leaves the views
                // unfilled.
                if (action.equals(Intent.ACTION_VIEW) && data != null) {
                    Log.e("Data", data.toString());
                    String dd = URLDecoder.decode(data.toString(), "UTF-8");

                    String[] splitted = dd.split("/");


                    video_title.setText(splitted[5]);
                    video_decs.setText(splitted[6]);
                    username.setText(splitted[8]);
                    duration.setText(splitted[9]);
                    date.setText(splitted[10]);
                    // The rating is whatever text the link carries; setRating fills stars only for
                    // exactly "1" to "5".
                    setRating(splitted[7]);
                    video_url = splitted[12];
                    video_id = splitted[4];
                    // Kept as the extras would give them, for sharing again and the downloaded check.
                    video_title_S = splitted[5];
                    video_desc_S = splitted[6];
                    video_rating_S = splitted[7];
                    video_username_S = splitted[8];
                    video_duration_S = splitted[9];
                    video_date_final_S = splitted[10];
                    video_image_S = splitted[11];
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int screenwidth = metrics.widthPixels;
                    int screenheight = metrics.heightPixels;
                    // The factor below maps the 1440-pixel reference width to the screen. On a
                    // 1080-pixel-wide screen it is 0.75, which gives a 1080 by 666 thumbnail that
                    // keeps the 1440:888 proportion. screenheight plays no part.
                    float original_imageheigt = 888;
                    float original_imagewidth = 1440;
                    float referenceWidth = 1440;
                    float factor;

                    // Scale the thumbnail to the screen width
                    factor = (float) screenwidth / referenceWidth;
                    final_image_width = (int) (original_imagewidth * factor);
                    final_image_height = (int) (original_imageheigt * factor);

                    // The image address is built from the image field at index 11. The placeholder
                    // shows until Picasso finishes, and stays if loading fails.
                    Picasso.with(getApplicationContext())
                            .load("http://sendvid.com/" + splitted[11] + ".jpg")
                            .centerCrop()
                            .resize(final_image_width, final_image_height)
                            .placeholder(R.drawable.default_video_image)
                            .into(video_image);
                }
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Chooses where the screen's data comes from. Extras without the flag are treated the same as
     * no extras at all.
     */
    public void getBundle() {
        Bundle b = getIntent().getExtras();
        // A shared 360:// link opens this screen with no extras; it is read from the link.
        if (b == null) {
            getDataFromLink();
        } else {
            // A missing "fromlastscreen" flag reads as false, so only an explicit true uses the
            // extras.
            if (b.getBoolean("fromlastscreen")) {
                video_id = b.getString("video_id");
                video_title_S = b.getString("video_title");
                video_desc_S = b.getString("video_desc");
                video_rating_S = b.getString("video_rating");
                video_duration_S = b.getString("video_duration");
                String video_date = b.getString("video_time");
                video_image_S = b.getString("video_image");
                video_url = b.getString("video_url");
                video_username_S = b.getString("username");


                video_title.setText(b.getString("video_title"));
                video_decs.setText(b.getString("video_desc"));
                username.setText(b.getString("username"));
                duration.setText(b.getString("video_duration"));
                String rate = b.getString("video_rating");
                if (rate != null) {
                    // The rating may arrive as a decimal; splitting on "." keeps the whole part,
                    // so "3.5" becomes "3", and that is also the value that gets shared.
                    String rating[] = rate.split("\\.");
                    video_rating_S = rating[0];
                    setRating(rating[0]);
                } else {
                    // A missing rating is stored as "0" so a shared link still carries a number,
                    // and all stars are cleared.
                    setRating("0");
                    video_rating_S = "0";
                }
                // video_time is expected as a date, a space, then a time, with the date written as
                // year-month-day. A null value throws here, and nothing in this method catches it.
                String[] time_splitted = video_date.split(" ");

                String date_time = time_splitted[0];
                String[] datedivided = date_time.split("-");

                // For month "07", parseInt gives 7 and getMonth returns the seventh month name in
                // the default locale. The first three letters are kept, for example "Jul" in
                // English. The result is day, month abbreviation, a comma and the year, with no
                // "/", so it survives the split when shared.
                String month = getMonth(Integer.parseInt(datedivided[1])).substring(0,3);
                video_date_final_S = (datedivided[2] + " " + month + ", " + datedivided[0]);
                date.setText(datedivided[2] + " " + month + ", " + datedivided[0]);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int screenwidth = metrics.widthPixels;
                int screenheight = metrics.heightPixels;
                float original_imageheigt = 888;
                float original_imagewidth = 1440;
                float referenceWidth = 1440;
                float factor;

                // Scale the thumbnail to the screen width
                factor = (float) screenwidth / referenceWidth;
                // Same sizing as the link path; the two must change together to show the thumbnail
                // at the same size.
                final_image_width = (int) (original_imagewidth * factor);
                final_image_height = (int) (original_imageheigt * factor);
                log(final_image_width);
                log(final_image_height);
                Picasso.with(getApplicationContext())
                        .load("http://sendvid.com/" + b.getString("video_image") + ".jpg")
                        .centerCrop()
                        .resize(final_image_width, final_image_height)
                        .placeholder(R.drawable.default_video_image)
                        .into(video_image);
            } else {
                getDataFromLink();
            }

        }
    }

    /**
     * Nothing is done with task results here; the rating call reports through its own Retrofit
     * callback.
     */
    @Override
    public void onTaskComplete(String result, String key) {

    }
    @Override
    public String getMonth(int month)
    {
        // getMonths is zero-based while month runs from 1 to 12, hence month-1. A value of 0 or
        // below throws ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols().getMonths()[month-1];
    }
    /**
     * Stars fill cumulatively for the exact strings "1" to "5". Null, "0", decimals such as "3.5"
     * and any other text clear all five.
     */
    public void setRating(String rating) {
        if(rating==null)
        {
            star1.setImageResource(R.drawable.star_unchecked);
            star2.setImageResource(R.drawable.star_unchecked);
            star3.setImageResource(R.drawable.star_unchecked);
            star4.setImageResource(R.drawable.star_unchecked);
            star5.setImageResource(R.drawable.star_unchecked);
        }
       else if (rating.equals("1")) {
            star1.setImageResource(R.drawable.star_checked);
            star2.setImageResource(R.drawable.star_unchecked);
            star3.setImageResource(R.drawable.star_unchecked);
            star4.setImageResource(R.drawable.star_unchecked);
            star5.setImageResource(R.drawable.star_unchecked);
        } else if (rating.equals("2")) {
            star1.setImageResource(R.drawable.star_checked);
            star2.setImageResource(R.drawable.star_checked);
            star3.setImageResource(R.drawable.star_unchecked);
            star4.setImageResource(R.drawable.star_unchecked);
            star5.setImageResource(R.drawable.star_unchecked);
        } else if (rating.equals("3")) {
            star1.setImageResource(R.drawable.star_checked);
            star2.setImageResource(R.drawable.star_checked);
            star3.setImageResource(R.drawable.star_checked);
            star4.setImageResource(R.drawable.star_unchecked);
            star5.setImageResource(R.drawable.star_unchecked);
        } else if (rating.equals("4")) {
            star1.setImageResource(R.drawable.star_checked);
            star2.setImageResource(R.drawable.star_checked);
            star3.setImageResource(R.drawable.star_checked);
            star4.setImageResource(R.drawable.star_checked);
            star5.setImageResource(R.drawable.star_unchecked);
        } else if (rating.equals("5")) {
            star1.setImageResource(R.drawable.star_checked);
            star2.setImageResource(R.drawable.star_checked);
            star3.setImageResource(R.drawable.star_checked);
            star4.setImageResource(R.drawable.star_checked);
            star5.setImageResource(R.drawable.star_checked);
        } else {
            star1.setImageResource(R.drawable.star_unchecked);
            star2.setImageResource(R.drawable.star_unchecked);
            star3.setImageResource(R.drawable.star_unchecked);
            star4.setImageResource(R.drawable.star_unchecked);
            star5.setImageResource(R.drawable.star_unchecked);
        }

    }
    /**
     * Each call puts a fresh ProgressDialog in the dialog field, and the callback dismisses it on
     * both success and failure.
     */
    public void SetRatingWebservice(String rating) {

        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait for few seconds...");
        dialog.setCanceledOnTouchOutside(false);
        // A failure to show the dialog is only printed, and the request is still sent.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read under the same keys that the expired-session branch below clears with writeString.
        final String user_id = getString("user_id");
        final String session_id = getString("session_id");

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SignUp.API).build();
        gitapi git = restAdapter.create(gitapi.class);


        // Sends the rating string with the stored ids and this screen's video_id. The result
        // arrives in one of the two callback methods below.
        git.rate_video(user_id, session_id, video_id, rating,
                new retrofit.Callback<Rating_retro_model>() {
                    @Override
                    public void success(Rating_retro_model model, Response response) {
                        dialog.dismiss();

                        // A status of "true" shows the server's message. A false status while the
                        // session is still valid only dismisses the dialog, with no message.
                        if (model.getStatus().equalsIgnoreCase("true")) {
                            toast(model.getMassage());
                        }
                        else if (model.getSessionStatus().equalsIgnoreCase("false")) {
                            // Session expired: clear stored login and return to the login screen
                            writeString("user_id", "");
                            writeString("session_id", "");
                            writeBoolean("signeduser", false);
                            writeBoolean("logged_in", false);
                            // CLEAR_TOP removes activities above an existing Login in the back
                            // stack, and finish closes this screen so that back does not return to
                            // it.
                            Intent intent = new Intent(getApplicationContext(), Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            toast(Login.expired_msg);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Errors only dismiss the dialog and show a toast. The stars keep the
                        // value the user tapped even though the server never recorded it.
                        dialog.dismiss();
                        toast("Error in connection");
                    }
                });

    }
}
