/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib.a;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;

/**
 * An asset that decodes nothing: it keeps a status and a playback clock. Every status change posts
 * a g to the main thread, which hands the status current at that moment to the observer.
 *
 * There are no inner classes here, so javac makes no access$NNN methods to clash with
 * access$2700.
 */
public final class f implements PFAsset {
    private final Context context;
    private final Uri uri;
    private final PFAssetObserver observer;
    // LOADED until the first play, pause or stop; the initial value is not reported.
    private PFAssetStatus status = PFAssetStatus.LOADED;
    // Seconds played before playStartedAt.
    private float accumulated;
    // SystemClock.uptimeMillis() when PLAYING last began or the time was last set while playing.
    private long playStartedAt;

    public f(Context context, Uri uri, PFAssetObserver observer) {
        this.context = context;
        this.uri = uri;
        this.observer = observer;
    }

    /** Called by g on the main thread. */
    static void access$2700(f x) {
        if (x.observer != null) {
            x.observer.onStatusMessage(x, x.status);
        }
    }

    @Override
    public synchronized PFAssetStatus getStatus() {
        return status;
    }

    @Override
    public synchronized void play() {
        if (status != PFAssetStatus.PLAYING) {
            playStartedAt = SystemClock.uptimeMillis();
        }
        setStatus(PFAssetStatus.PLAYING);
    }

    @Override
    public synchronized void pause() {
        accumulated = getPlaybackTime();
        setStatus(PFAssetStatus.PAUSED);
    }

    /** Stopping also rewinds the clock to 0. */
    @Override
    public synchronized void stop() {
        accumulated = 0;
        setStatus(PFAssetStatus.STOPPED);
    }

    /** Nothing to free; messages already queued, such as a last STOPPED, still reach the observer. */
    @Override
    public synchronized void release() {
    }

    /** Read from the activity's timer thread as well as the main thread. */
    @Override
    public synchronized float getPlaybackTime() {
        if (status == PFAssetStatus.PLAYING) {
            return accumulated + (SystemClock.uptimeMillis() - playStartedAt) / 1000f;
        }
        return accumulated;
    }

    @Override
    public synchronized void setPLaybackTime(int seconds) {
        accumulated = seconds;
        playStartedAt = SystemClock.uptimeMillis();
    }

    /** The length in seconds of a local file or content uri, or 0 where none can be read. */
    @Override
    public float getDuration() {
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("file") && !scheme.equals("content")) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f;
        } catch (Exception ex) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
    }

    /** Nothing downloads here. */
    @Override
    public int getDownloadProgress() {
        return 0;
    }

    @Override
    public String getUrl() {
        return uri.toString();
    }

    private void setStatus(PFAssetStatus newStatus) {
        status = newStatus;
        new Handler(Looper.getMainLooper()).post(new g(this));
    }
}
