/*
 * Declares the server's endpoints as a Retrofit 1 interface; RestAdapter.create turns it into an
 * implementation whose paths are joined to the endpoint set when the adapter is built. Every
 * method returns void and hands the parsed reply, or a RetrofitError, to its final Callback.
 * signup, login and forgot_pass send form-encoded POST bodies; the others are GET requests whose
 * values are added to the address as query parameters. Every GET method passes user_id and
 * session_id.
 */
package com.example.fahad.video_upload_play;

import com.example.fahad.video_upload_play.webservice_model.Feedback_retro_model;
import com.example.fahad.video_upload_play.webservice_model.ForgotPass_retro_model;
import com.example.fahad.video_upload_play.webservice_model.Get_Bookmarks_retro_model;
import com.example.fahad.video_upload_play.webservice_model.Get_Filter_Videos_retro_model;
import com.example.fahad.video_upload_play.webservice_model.Get_My_Videos_retro_model;
import com.example.fahad.video_upload_play.webservice_model.Logout_retro_model;
import com.example.fahad.video_upload_play.webservice_model.Rating_retro_model;
import com.example.fahad.video_upload_play.webservice_model.Setbookmark_retro_model;
import com.example.fahad.video_upload_play.webservice_model.SignIn_retro_model;
import com.example.fahad.video_upload_play.webservice_model.SignUp_retro_model;
import com.example.fahad.video_upload_play.webservice_model.UploadVideo_retro_model;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Each parameter annotation names the field or query key that is sent; the model type in each
 * Callback receives the converted response.
 */
public interface gitapi {

    // Passwords go in a posted form, not in the address, so no log keeps them.
    @FormUrlEncoded
    @POST("/360_signup.php")
    void signup(@Field("first_name") String first_name, @Field("last_name") String last_name, @Field("email") String email,
                @Field("pass") String pass,@Field("device_type") String device_type
            , Callback<SignUp_retro_model> callback);

    /**
     * Posts email and password; the reply arrives as SignIn_retro_model.
     */
    @FormUrlEncoded
    @POST("/360_login.php")
    void login(@Field("email") String email, @Field("pass") String pass, Callback<SignIn_retro_model> callback);

    /**
     * The feedback text travels as a query parameter, so it is URL-encoded into the address.
     */
    @GET("/360_feedback.php")
    void feedback(@Query("user_id") String user_id, @Query("session_id") String session_id, @Query("feedback") String feedback,
                  @Query("device_type") String device_type,Callback<Feedback_retro_model> callback);

    /**
     * Only the video's metadata goes as query values, including the image and video identifiers;
     * no file body is sent.
     */
    @GET("/video_upload.php")
    void video_upload(@Query("user_id") String user_id, @Query("session_id") String session_id, @Query("video_title") String video_title,
                      @Query("video_desc") String video_desc, @Query("video_image") String video_image, @Query("video_url") String video_url
            , @Query("video_duration") String video_duration, @Query("device_type") String device_type, Callback<UploadVideo_retro_model> callback);


    @GET("/get_filter_video.php")
    void get_filter_video(@Query("user_id") String user_id, @Query("session_id") String session_id, @Query("filter_type") String filter_type
            , @Query("device_type") String device_type, Callback<Get_Filter_Videos_retro_model> callback);

    @GET("/getmy_video.php")
    void get_my_video(@Query("user_id") String user_id, @Query("session_id") String session_id,
                      @Query("device_type") String device_type, Callback<Get_My_Videos_retro_model> callback);

    /**
     * Posts the email with the old and new passwords, all as form fields.
     */
    @FormUrlEncoded
    @POST("/forgot_pass.php")
    void forgot_pass(@Field("email") String email,@Field("old_password") String old_password,@Field("new_password") String new_password,
                       Callback<ForgotPass_retro_model> callback);

    @GET("/rate_video.php")
    void rate_video(@Query("user_id") String user_id,@Query("session_id") String session_id,@Query("video_id") String video_id,
                    @Query("rating") String rating, Callback<Rating_retro_model> callback);

    @GET("/logout.php")
    void logout(@Query("user_id") String user_id,@Query("session_id") String session_id, Callback<Logout_retro_model> callback);

    /**
     * Takes the same values as delete_bookmark and shares its Setbookmark_retro_model reply.
     */
    @GET("/setbookmark.php")
    void setbookmark(@Query("user_id") String user_id,@Query("session_id") String session_id,@Query("video_id") String video_id,
                     Callback<Setbookmark_retro_model> callback);

    @GET("/getbookmark.php")
    void getbookmark(@Query("user_id") String user_id,@Query("session_id") String session_id,Callback<Get_Bookmarks_retro_model> callback);

    /**
     * Bookmark_Adapter reads getStatus and getSessionStatus from this reply.
     */
    @GET("/delete_bookmark.php")
    void delete_bookmark(@Query("user_id") String user_id,@Query("session_id") String session_id,@Query("video_id") String video_id,
                         Callback<Setbookmark_retro_model> callback);


}
