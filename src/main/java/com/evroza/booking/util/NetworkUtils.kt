package com.evroza.booking.util

import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter

/** Addresses of the device's Wi-Fi connection, as the device reports them. */
class NetworkUtils(context: Context) {

    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val ipAddress: String
        get() = Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)

    val macAddress: String
        get() = wifiManager.connectionInfo.macAddress ?: ""
}
