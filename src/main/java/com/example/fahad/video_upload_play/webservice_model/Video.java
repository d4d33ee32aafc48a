/*
 * Holds one video item as Gson reads it, every value a string except the bookmark flag;
 * Bookmark_Video extends it.
 */
package com.example.fahad.video_upload_play.webservice_model;

import com.google.gson.annotations.SerializedName;

public class Video {

    @SerializedName("video_id")
    private String videoId;
    @SerializedName("video_title")
    private String videoTitle;
    @SerializedName("video_desc")
    private String videoDesc;
    @SerializedName("video_duration")
    private String videoDuration;
    /**
     * Its key "timestamp" is also the value MainActivity stores for the "Newest" filter.
     */
    private String timestamp;
    @SerializedName("video_url")
    private String videoUrl;
    @SerializedName("video_image")
    private String videoImage;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    /**
     * A Boolean, so it is null when the key is missing and unboxing it would then throw.
     */
    @SerializedName("is_bookmark")
    private Boolean isBookmark;
    /**
     * Kept as a string; its key matches the "Top rated" filter value MainActivity stores.
     */
    @SerializedName("avr_rating")
    private String avrRating;

    public String getVideoId() {
        return videoId;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoDesc() {
        return videoDesc;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoImage() {
        return videoImage;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Boolean getIsBookmark() {
        return isBookmark;
    }

    public String getAvrRating() {
        return avrRating;
    }
}
