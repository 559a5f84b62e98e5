package com.evroza.booking.repository.network

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The one content-server client. Its base URL is the setting signage.api.url (a system property),
 * the production address by default.
 */
object RetrofitClient {

    private const val BASE_URL = "https://signage.example/api/"

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("signage.api.url", BASE_URL)!!)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
