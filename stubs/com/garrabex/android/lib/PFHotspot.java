/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

/** A clickable spot in the scene. Nothing in this stand-in creates one. */
public interface PFHotspot {
    void animate();

    int getTag();
}
