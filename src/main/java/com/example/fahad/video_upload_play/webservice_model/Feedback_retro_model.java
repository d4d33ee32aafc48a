/*
 * Holds Gson's reading of the feedback answer: status, session_status, and the JSON key "massage",
 * which has no annotation, so the field name is the key.
 */
package com.example.fahad.video_upload_play.webservice_model;

import com.google.gson.annotations.SerializedName;

public class Feedback_retro_model {

    private String status;
    @SerializedName("session_status")
    private String sessionStatus;
    private String massage;

    public String getStatus() {
        return status;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public String getMassage() {
        return massage;
    }
}
