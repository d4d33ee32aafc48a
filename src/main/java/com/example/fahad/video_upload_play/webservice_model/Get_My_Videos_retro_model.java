package com.example.fahad.video_upload_play.webservice_model;

/**
 * The caller's own videos: the same answer as the filtered feed's.
 */
public class Get_My_Videos_retro_model extends Get_Filter_Videos_retro_model {
}
