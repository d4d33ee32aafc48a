/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

/** A playable 360 video. Times are in seconds. */
public interface PFAsset {
    PFAssetStatus getStatus();

    void play();

    void pause();

    void stop();

    void release();

    float getPlaybackTime();

    void setPLaybackTime(int seconds);

    float getDuration();

    int getDownloadProgress();

    String getUrl();
}
