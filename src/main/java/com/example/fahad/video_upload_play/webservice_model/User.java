/*
 * Holds one user from the sign-in answer: id, session and names, most under snake_case JSON keys.
 */
package com.example.fahad.video_upload_play.webservice_model;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("user_id")
    private String userId;
    /**
     * Read from the JSON key "session", its field name.
     */
    private String session;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;

    public String getUserId() {
        return userId;
    }

    public String getSession() {
        return session;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
