package com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Retrofit interface of the multipart uploads, resolved against the "&lt;xplorer url&gt;/api/v&lt;version&gt;/"
 * base URL that the callers pass to ServiceGenerator. As in the task classes, the tokens travel as
 * the "ids" query parameter.
 */
public interface GxpXplorerApi {

    /**
     * Uploads a report file to a catalog.
     *
     * @param tokens    Xplorer tokens, sent as "ids"
     * @param catalogId the catalog receiving the file
     * @param file      the "file" part
     * @param task      the report's title, description, creator, WKT point and type, sent as the
     *                  JSON part "metadata"
     * @return the call
     */
    @Multipart
    @POST("upload")
    Call<ResponseBody> upload(@Query("ids") List<String> tokens,
                              @Query("catalogId") String catalogId,
                              @Part MultipartBody.Part file,
                              @Part("metadata") UploadTask task);

    /**
     * Uploads the profile image of a user.
     *
     * @param tokens   Xplorer tokens, sent as "ids"
     * @param userUUID the user's UUID, sent as "useruuid" like GXPXplorerTaskGetUserImage
     * @param file     the "file" part
     * @return the call
     */
    @Multipart
    @POST("user/uploadUserImage")
    Call<ResponseBody> uploadUserImage(@Query("ids") List<String> tokens,
                                       @Query("useruuid") String userUUID,
                                       @Part MultipartBody.Part file);
}
