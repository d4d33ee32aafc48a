/*
 * Holds a base address string and two app-wide mutable static flags.
 */
package com.example.fahad.video_upload_play;

public class StringUTIL {
    public  static  String video_BASEURL   = " http://sendvid.com/";
    public static Boolean isvideoAlreayUploading=false;
    public static Boolean isFilterChanged=false;
}
