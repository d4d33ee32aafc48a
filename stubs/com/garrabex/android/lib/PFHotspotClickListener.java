/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

/** Told when a hotspot is clicked. */
public interface PFHotspotClickListener {
    void onClick(PFHotspot hotspot);
}
