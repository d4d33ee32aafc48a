/*
 * Plain stand-in for the 360 video library, which is a renderer and is not rebuilt. It declares
 * only what the app calls.
 */
package com.garrabex.android.lib;

/** How the view is steered: by head (device) motion or by touch. */
public enum PFNavigationMode {
    MOTION,
    TOUCH
}
