package com.example.fahad.video_upload_play.webservice_model;

/**
 * A bookmarked video: a video item whose uploader's names are read as getFirst_name/getLast_name.
 */
public class Bookmark_Video extends Video {

    public String getFirst_name() {
        return getFirstName();
    }

    public String getLast_name() {
        return getLastName();
    }
}
