/*
 * Asset-relative paths of the Raleway font files, which the screens pass to
 * Typeface.createFromAsset; FONT, for example, is "fonts/raleway.ttf". Each path is joined once
 * when the class initializes, so reassigning FONT_PATH later leaves the others unchanged.
 */
package com.example.fahad.video_upload_play;

/**
 * Use the constants in this class to use fonts.
 */
public class FontNames {

    public static String FONT_PATH = "fonts/";
    public static String FONT = FONT_PATH + "raleway.ttf";
    public static String FONT_BOLD = FONT_PATH + "raleway_bold.ttf";
    public static String FONT_EXTRA_BOLD = FONT_PATH + "raleway_extrabold.ttf";
    public static String FONT_SEMI_BOLD = FONT_PATH + "raleway_semibold.ttf";
    public static String FONT_THIN = FONT_PATH + "raleway_thin.ttf";
    public static String FONT_EXTRA_LIGHT = FONT_PATH + "raleway_extralight.ttf";
    public static String FONT_HEAVY = FONT_PATH + "raleway_heavy.ttf";
    public static String FONT_LIGHT = FONT_PATH + "raleway_light.ttf";
    public static String FONT_MEDIUM = FONT_PATH + "raleway_medium.ttf";
}
