/*
 * Holds the upload answer: status and a text read from the JSON key "massage".
 */
package com.example.fahad.video_upload_play.webservice_model;

public class UploadVideo_retro_model {

    private String status;
    private String massage;

    public String getStatus() {
        return status;
    }

    public String getMassage() {
        return massage;
    }
}
