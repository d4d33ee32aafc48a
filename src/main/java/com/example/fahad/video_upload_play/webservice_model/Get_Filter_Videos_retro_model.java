/*
 * Holds the feed answer: status, session_status, user_id and the "video" array as Video items;
 * Get_My_Videos_retro_model reuses this shape.
 */
package com.example.fahad.video_upload_play.webservice_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Get_Filter_Videos_retro_model {

    private String status;
    @SerializedName("session_status")
    private String sessionStatus;
    @SerializedName("user_id")
    private String userId;
    /**
     * Null, not empty, when the answer has no "video" key.
     */
    private List<Video> video;

    public String getStatus() {
        return status;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public String getUserId() {
        return userId;
    }

    public List<Video> getVideo() {
        return video;
    }
}
