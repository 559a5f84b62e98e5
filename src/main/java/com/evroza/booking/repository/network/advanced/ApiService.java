/*
 * Retrofit endpoint definitions for the screen server. Each call returns a Single of the raw
 * response body as a String, and the request is sent only when the Single is subscribed.
 */
package com.evroza.booking.repository.network.advanced;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * With encoded = true, the code goes into the path as given, without URL-encoding.
     */
    @GET("view-screen/{code}")
    Single<String> getViewScreen(
            @Path(value = "code", encoded = true) String code
    );

    /**
     * The header fixes the JSON content type, and the body string is sent as the request body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("update-bulk-stats")
    Single<String> postStats(@Body String body);

    @POST("check-content/{code}")
    Single<String> getCheckContent(@Path(value = "code", encoded = true) String code);

    /**
     * The question and answer travel as query parameters, not in the body.
     */
    @POST("question-answer/{code}")
    Single<String> postQuestion(
            @Path(value = "code", encoded = true) String code,
            @Query("question") String question,
            @Query("answer") String answer
    );

    @POST("screen-active")
    Single<String> postScreenStatus(@Query("code") String code);

    @POST("screen-inactive")
    Single<String> postScreenInactive(@Query("code") String code);

    @POST("screen-app-info")
    Single<String> postAppInfo(
            @Query("code") String code,
            @Query("app") String app,
            @Query("version") String version,
            @Query("device_info") String deviceInfo
    );

    @POST("clear-cache")
    Single<String> postClearCache(@Query("code") String code);
}
