/*
 * Holds the details of one video entry, including its uploader's id and name, as text fields plus
 * a favourite flag, all set at once by the constructor.
 */
package com.example.fahad.video_upload_play.model;

public class Home_Model {

    /**
     * Fields have package access, so classes in this package can read and change them without the
     * accessors below.
     */
    String user_id;
    String video_id;
    String video_title;
    String video_description;
    String video_duration;
    String video_time;
    String video_url;
    String video_image;
    String username;
    /**
     * This is a boxed Boolean, so it may hold null, and unboxing a null value into a boolean
     * throws NullPointerException.
     */
    Boolean isfav;
    String rating;


    /**
     * Arguments are stored in the given order with no checks, so nulls and empty strings are kept
     * as passed; swapping two String arguments compiles but fills the wrong fields.
     */
    public Home_Model(String user_id, String video_id, String video_title, String video_description, String video_duration, String video_time, String video_url, String video_image, String username, Boolean isfav,String rating) {
        this.user_id = user_id;
        this.video_id = video_id;
        this.video_title = video_title;
        this.video_description = video_description;
        this.video_duration = video_duration;
        this.video_time = video_time;
        this.video_url = video_url;
        this.video_image = video_image;
        this.username = username;
        this.isfav = isfav;
        this.rating = rating;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getVideo_id() {
        return video_id;
    }

    public String getVideo_title() {
        return video_title;
    }
    public String getVideo_description() {
        return video_description;
    }

    public String getVideo_duration() {
        return video_duration;
    }

    public String getVideo_time() {
        return video_time;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getUsername() {
        return username;
    }

    public Boolean getIsfav() {
        return isfav;
    }

    /**
     * Only the favourite flag, image and rating have setters; other fields keep their constructed
     * values except through direct package access.
     */
    public void setIsfav(Boolean isfav) {
        this.isfav = isfav;
    }

    public String getVideo_image() {
        return video_image;
    }

    public void setVideo_image(String video_image) {
        this.video_image = video_image;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }
}
