/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

/** Receives an asset's status changes, on the main thread. */
public interface PFAssetObserver {
    void onStatusMessage(PFAsset asset, PFAssetStatus code);
}
