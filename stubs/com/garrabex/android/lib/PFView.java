/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

import android.graphics.Bitmap;
import android.view.View;

/** A viewport that shows an asset. */
public interface PFView {
    View getView();

    void displayAsset(PFAsset asset);

    void setNavigationMode(PFNavigationMode mode);

    boolean supportsNavigationMode(PFNavigationMode mode);

    void handleOrientationChange();

    void injectImage(Bitmap image);

    void release();
}
