/*
 * Holds the sign-in answer: status, a "massage" text, and a "user" array of User entries.
 */
package com.example.fahad.video_upload_play.webservice_model;

import java.util.List;

public class SignIn_retro_model {

    private String status;
    private String massage;
    private List<User> user;

    public String getStatus() {
        return status;
    }

    public String getMassage() {
        return massage;
    }

    public List<User> getUser() {
        return user;
    }
}
