package com.valnera.gxp.mobile.gxpxplorer.androidsdk.httpservice;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.HLSManifestResponseBody;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit interface for the published thumbnails and HLS manifests of the files.
 */
public interface ThumbnailClient {

    /**
     * Downloads a thumbnail.
     *
     * @param url the absolute URL of the published thumbnail
     * @return the call
     */
    @GET
    Call<ResponseBody> getThumbnail(@Url String url);

    /**
     * Publishes the HLS manifest of a file, the way GXPXplorerTaskPublishFileForDownload publishes
     * a file over HTTP.
     *
     * @param resource the file's resource id
     * @param hlsUri   the file's adaptive stream URI
     * @param tokens   Xplorer tokens, sent as "ids"
     * @return the call, whose body lists the published primaries
     */
    @GET("publishing/publish/hls")
    Call<HLSManifestResponseBody> getHLSManifest(@Query("resource") String resource,
                                                 @Query("hlsUri") String hlsUri,
                                                 @Query("ids") List<String> tokens);
}
