/*
 * Plays one 360° video full-screen using the garrabex PFView/PFAsset player. onCreate picks the
 * source: first the "videolink" extra, then the file path behind the intent's content URI, then
 * the URI string itself. It then presses play in code, so the view and asset are built lazily by
 * loadVideo. Asset status callbacks drive the UI. On PLAYING, a Timer moves the scrubber every 500
 * ms and shows the progress bar while playback time stalls; STOPPED and COMPLETE cancel that
 * timer. Stop, back and destroy release the player, and a null _pfasset means nothing is loaded.
 */
package com.example.fahad.video_upload_play;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;
import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFHotspotClickListener;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFObjectFactory;
import com.garrabex.android.lib.PFView;

import java.util.Timer;
import java.util.TimerTask;

public class SimplePlayerActivity extends FragmentActivity implements PFAssetObserver, SeekBar.OnSeekBarChangeListener, PFHotspotClickListener
{    
    PFAsset _pfasset; // an asset loaded from assetFromUri()
    PFView _pfview;  // a viewport for rendering assets, provided by PFObjectFactory
    PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION; // MOTION or TOUCH
    Button _playButton;
    Button _stopButton;
    Button _touchButton;
    SeekBar _scrubber;
    ViewGroup _frameContainer;
    ProgressBar bar;
    OrientationEventListener orientationListener;
    /**
     * Created on the first PLAYING status and set back to null on STOPPED or COMPLETE, so the null
     * check keeps at most one monitoring task running.
     */
    Timer _scrubberMonitorTimer;
    /**
     * Cleared while the user drags the scrubber so the timer does not overwrite the dragged
     * position; set again when the drag ends.
     */
    boolean _updateThumb = true;
    String source = "";
    /**
     * Playback time seen at the previous timer tick; the next tick compares against it to detect a
     * stall.
     */
    float previous = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // set up a full-screen layout for the player UI
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Inflated after the title feature is removed, because requestWindowFeature must be called
        // before content is set.
        setContentView(R.layout.activity_player);

        _frameContainer = (ViewGroup) findViewById(R.id.framecontainer);
        _frameContainer.setBackgroundColor(Color.BLACK);
        _playButton = (Button) findViewById(R.id.playbutton);
        _stopButton = (Button) findViewById(R.id.stopbutton);
        _touchButton = (Button) findViewById(R.id.touchbutton);
        _scrubber = (SeekBar) findViewById(R.id.scrubber);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        _playButton.setOnClickListener(playListener);
        _stopButton.setOnClickListener(stopListener);
        _touchButton.setOnClickListener(touchListener);
        
        _scrubber.setOnSeekBarChangeListener(this);
        // Stays disabled until the asset reports PLAYING, when its maximum is set to the asset
        // duration.
        _scrubber.setEnabled(false);
        // _pfview is still null here, so the motion-support check is skipped and the touch button
        // stays visible.
        showControls(true);

        source = getIntent().getStringExtra("videolink");
        if(source==null) {
            // Used when no extra is given; getPath returns null for a URI with no readable DATA
            // column, which leads to the raw URI string fallback.
            source = getPath(getIntent().getData());
            if(source==null) {
                source = getIntent().getData().toString();
                Log.e("source",source);
            }
        }

        // start playback of the source
        _playButton.performClick();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);  

        // inform PFView to handle orientation change

        if (_pfview!=null) {
            _pfview.handleOrientationChange();
        }
    }

    /**
     * Applies one visibility to all four controls, then hides the touch button again when a view
     * exists that lacks MOTION support.
     */
    public void showControls(boolean bShow)
    {
        int visible = bShow ? View.VISIBLE : View.GONE;
        _playButton.setVisibility(visible);
        _stopButton.setVisibility(visible);
        _touchButton.setVisibility(visible);
        _scrubber.setVisibility(visible);

        // don't show motion mode button if not supported
        
        if (_pfview!=null) {
            if (!_pfview.supportsNavigationMode(PFNavigationMode.MOTION)) {
                _touchButton.setVisibility(View.GONE);
            }
        }
    }

    // Set Up PlayListener for button click event


    private View.OnClickListener playListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The first press builds the view and asset from source. After stop has nulled both,
            // the next press builds a fresh pair.
            if (_pfasset == null)
            {
                loadVideo(source);
            }
            // One button toggles: a PLAYING asset is paused, while any other status, including a
            // freshly loaded asset, is played.
            if (_pfasset.getStatus() == PFAssetStatus.PLAYING) {
                _pfasset.pause();
            } else {

                if (_pfview!=null) {
                    _pfview.injectImage(null);
                }
                _pfasset.play();
            }
        }
    };


    private View.OnClickListener stopListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Tears down in order: stop, release view and asset, then detach the view. Both
            // references are nulled so the next play press reloads the source.
            if (_pfasset != null)
            {
                _pfasset.stop();
                _pfview.release();
                _pfasset.release();
                _pfasset = null;
                _frameContainer.removeView(_pfview.getView());
                _pfview = null;
            }
        }
    };

    private View.OnClickListener touchListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Does nothing before a view exists; otherwise it flips between TOUCH and MOTION,
            // labels the button with the new mode and applies it to the view.
            if (_pfview != null)
            {
                Button touchButton = (Button)SimplePlayerActivity.this.findViewById(R.id.touchbutton);
                
                if (_currentNavigationMode == PFNavigationMode.TOUCH) {
                    _currentNavigationMode = PFNavigationMode.MOTION;
                    touchButton.setText("motion");
                } else {
                    _currentNavigationMode = PFNavigationMode.TOUCH;
                    touchButton.setText("touch");
                }
                _pfview.setNavigationMode(_currentNavigationMode);
            }
        }
    };


    /**
     * Builds a view and an asset for the URI and links them. This activity is registered as the
     * asset's observer, so status changes arrive in onStatusMessage. The stored navigation mode is
     * applied, and index 0 makes the player view the container's first child, drawn behind the
     * controls.
     */
    public void loadVideo(String filename) {

        // Initialize PFView
        _pfview = PFObjectFactory.view(this);

        // Initialize Video Asset
        _pfasset = PFObjectFactory.assetFromUri(this, Uri.parse(filename), this);

        // Map the asset to PFView in “Display” mode
        _pfview.displayAsset(_pfasset);

        // Set PFView to the current navigation mode
        _pfview.setNavigationMode(_currentNavigationMode);

        // Add the generated PFView UI into an app- defined root ViewGroup

        _frameContainer.addView(_pfview.getView(), 0);
    }

    // PFAssetObserver Callback for asset state changes (e.g. playing, paused, stopped, buffering, etc)
    public void onStatusMessage(final PFAsset asset, PFAssetStatus code) {

        // respond to lifecycle events of the asset (e.g. playing, buffering, stopped)

        switch (code) {

            case ERROR:
                Log.d("SimplePlayer", "Error");
                break;

            case DOWNLOADING:
                Log.d("SimplePlayer", "Downloading 360\ufffd movie: " + _pfasset.getDownloadProgress() + " percent complete");
                break;

            case LOADED:

                Log.d("SimplePlayer", "Loaded");
                break;

            case DOWNLOADED:
                Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
                break;

            case DOWNLOADCANCELLED:
                Log.d("SimplePlayer", "Download cancelled");
                break;

            case PLAYING:
                Log.d("SimplePlayer", "Playing");
                // Hides the loading indicator once playback begins.
                bar.setVisibility(View.GONE);
                // prevent display from going to sleep during playback
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                _scrubber.setEnabled(true);
                // The scrubber range is the duration cast to int, and the timer sets progress from
                // getPlaybackTime, so a seek position maps straight back to a playback time.
                _scrubber.setMax((int)asset.getDuration());
                _playButton.setText("pause");
                if (_scrubberMonitorTimer==null) {
                    _scrubberMonitorTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {

                            // Skipped while the user drags, so the thumb stays under the finger.
                            if (_updateThumb) {
                                // playback time unchanged since the last tick means a playing asset is buffering
                                final boolean isBuffering = asset.getStatus() == PFAssetStatus.PLAYING && previous == asset.getPlaybackTime();
                                _scrubber.setProgress((int)asset.getPlaybackTime());
                                // Stored after the comparison so the next tick compares against
                                // this one. For example, 12.0 then 12.0 while PLAYING shows the
                                // bar, and 12.0 then 12.5 hides it.
                                previous = asset.getPlaybackTime();
                                Log.d("Buffering",String.valueOf(isBuffering));
                                // Visibility is changed on the UI thread because a TimerTask runs
                                // on the Timer's own background thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bar.setVisibility(isBuffering ? View.VISIBLE : View.GONE);
                                    }
                                });
                            }

                        }
                    };
                    // The first run is immediate, then one runs every 500 ms.
                    _scrubberMonitorTimer.schedule(task,0,500);
                }
                break;

            case PAUSED:
                Log.d("SimplePlayer", "Paused");
                _playButton.setText("play");
                break;

            case STOPPED:
                Log.d("SimplePlayer", "Stopped");

                // Clearing the keep-screen-on flag sits after this try, so it runs even when a
                // step inside throws.
                try {
                    _playButton.setText("play");
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer.purge();
                    _scrubberMonitorTimer=null;
                    _scrubber.setProgress(0);
                    _scrubber.setEnabled(false);
                }
                catch (Exception ex) {

                    ex.printStackTrace();
                }
                // allow display to turn off
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                break;

            case COMPLETE:
                Log.d("SimplePlayer", "Complete");
                // Unlike STOPPED, this leaves the scrubber's progress and enabled state untouched,
                // so the thumb stays where playback ended.
                try {
                    _playButton.setText("play");
                    _scrubberMonitorTimer.cancel();
                    _scrubberMonitorTimer.purge();
                    _scrubberMonitorTimer=null;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Only a PLAYING asset is paused; a stopped or already paused asset keeps its state.
        if (_pfasset != null) {
            if (_pfasset.getStatus() == PFAssetStatus.PLAYING) {
                _pfasset.pause(); // pause engine and video
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen closed other than by back still stops its scrubber timer and releases its player.
        if (_scrubberMonitorTimer != null) {
            _scrubberMonitorTimer.cancel();
        }
        // After onBackPressed has run, _pfasset is already null, so the player is not released
        // twice.
        if (_pfasset != null) {
            _pfasset.stop();
            _pfview.release();
            _pfasset.release();
        }
    }

    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
        _updateThumb = false;
    }

    /**
     * Seeks once, when the finger lifts, since onProgressChanged does nothing, then lets the timer
     * move the thumb again.
     */
    public void onStopTrackingTouch(SeekBar seekbar) {
        _pfasset.setPLaybackTime(seekbar.getProgress());
        _updateThumb = true;
    }

    /**
     * Runs the clicked hotspot's animation and logs its tag.
     */
    public void onClick(PFHotspot hotspot) {
        hotspot.animate();
        Log.d("SimplePlayer", "Hotspot clicked: "+hotspot.getTag());
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected whenever an active network exists, without testing that it can reach
        // any server.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. The player is then detached, stopped and released,
        // and both references are nulled so onDestroy skips it. Any exception during this teardown
        // is ignored by the empty catch.
        super.onBackPressed();
        if (_pfasset!=null) {
            try {
                _frameContainer.removeView(_pfview.getView());
                _pfasset.stop();
                _pfview.release();
                _pfasset.release();
                _pfasset = null;
                _pfview = null;
                finish();
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Reads the DATA column of the first row. It returns null when the query yields no cursor, no
     * DATA column or no row. The cursor is managed by the activity and is not closed here.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor!=null)
        {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex gives -1 for a missing column, which is checked before the cursor is
            // moved.
            return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        }
        else
            return null;
    }
}
