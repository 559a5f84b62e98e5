package com.evroza.booking.repository.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The content server's endpoints; each answer is the raw body text. */
interface ApiService {

    @GET("view-screen/{code}")
    suspend fun getViewScreen(@Path(value = "code", encoded = true) code: String): Response<String>

    @POST("check-content/{code}")
    suspend fun getCheckContent(@Path(value = "code", encoded = true) code: String): Response<String>

    @POST("screen-active")
    suspend fun postScreenStatus(@Query("code") code: String): Response<String>

    @POST("screen-inactive")
    suspend fun postScreenInactive(@Query("code") code: String): Response<String>

    @POST("screen-app-info")
    suspend fun postAppInfo(
        @Query("code") code: String,
        @Query("app") app: String,
        @Query("version") version: String,
        @Query("device_info") deviceInfo: String,
    ): Response<String>

    @POST("question-answer/{code}")
    suspend fun postQuestion(
        @Path(value = "code", encoded = true) code: String,
        @Query("question") question: String,
        @Query("answer") answer: String,
    ): Response<String>

    @Headers("Content-Type: application/json")
    @POST("update-bulk-stats")
    suspend fun postStats(@Body body: String, @Query("code") code: String): Response<String>
}
