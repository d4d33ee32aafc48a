package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad library's listener (see AdView): nothing calls it.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
