/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

/** Lifecycle states an asset reports to its observer. */
public enum PFAssetStatus {
    ERROR,
    DOWNLOADING,
    LOADED,
    DOWNLOADED,
    DOWNLOADCANCELLED,
    PLAYING,
    PAUSED,
    STOPPED,
    COMPLETE
}
