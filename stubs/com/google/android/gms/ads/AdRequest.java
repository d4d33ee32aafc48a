package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad library's request (see AdView).
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
