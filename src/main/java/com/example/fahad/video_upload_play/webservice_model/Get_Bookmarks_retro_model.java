/*
 * Holds the bookmarks answer: status, session_status, user_id and a "video" list whose items read
 * as Bookmark_Video.
 */
package com.example.fahad.video_upload_play.webservice_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Get_Bookmarks_retro_model {

    private String status;
    @SerializedName("session_status")
    private String sessionStatus;
    @SerializedName("user_id")
    private String userId;
    /**
     * Null when the JSON has no "video" key; Gson leaves the field unset.
     */
    private List<Bookmark_Video> video;

    public String getStatus() {
        return status;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public String getUserId() {
        return userId;
    }

    public List<Bookmark_Video> getVideo() {
        return video;
    }
}
