package com.evroza.booking.receiver

import android.content.Context

/** Connectivity of the app's context; the check itself is NetworkReceiver.isConnected. */
object NetworkState {

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun isConnected(context: Context = appContext): Boolean = NetworkReceiver.isConnected(context)
}
