/*
 * Holds the password-reset answer; Gson reads the JSON keys "status" and "message" by field name.
 */
package com.example.fahad.video_upload_play.webservice_model;

public class ForgotPass_retro_model {

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
