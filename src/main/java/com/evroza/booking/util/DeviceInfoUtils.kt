/*
 * Builds a JSON description of the device: build identity, SDK level, screen size in pixels, a
 * fixed app version string, the current time and the network addresses from NetworkUtils. Display
 * metrics are captured once at construction and then read by height and width. The details getter
 * builds a fresh object on every access, and toString returns its JSON text.
 */
package com.evroza.booking.util

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import org.json.JSONException
import org.json.JSONObject

class DeviceInfoUtils(context: Context) {
    private val mNetworkUtils: NetworkUtils = NetworkUtils(context)
    private val mWindowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val mMetrics: DisplayMetrics = DisplayMetrics()

    init {
        mWindowManager.defaultDisplay.getMetrics(mMetrics)
    }

    val details: JSONObject
        get() {
            val info = JSONObject()
            try {
                info.put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                info.put("android_version", Build.VERSION.SDK_INT)
                info.put("brand", Build.BRAND)
                info.put("manufacture", Build.MANUFACTURER)
                info.put("model", Build.MODEL)
                val screenRes = JSONObject()
                screenRes.put("height", height())
                screenRes.put("width", width())
                info.put("screen_res", screenRes)
                info.put("app_ver", "6.17.0")
                info.put("timestamp", System.currentTimeMillis())
                info.put("ip_address", mNetworkUtils.ipAddress)
                info.put("mac_address", mNetworkUtils.macAddress)
            } catch (e: JSONException) {
                // A JSONException is only logged, so the caller gets whatever keys were put before
                // the failure.
                e.printStackTrace()
            }
            return info
        }

    override fun toString(): String {
        return details.toString()
    }

    fun height(): Int {
        // heightPixels is read before the navigationBarHeight getter overwrites mMetrics with real
        // metrics. The first call therefore returns usable height plus bar height, e.g. 1080 + 48
        // = 1128. Later calls, and width(), read the real metrics.
        return mMetrics.heightPixels + navigationBarHeight
    }

    fun width(): Int {
        return mMetrics.widthPixels
    }

    /**
     * Get the navigation bar height.
     * @return Int
     */
    private val navigationBarHeight: Int
        get() {
            var usableHeight = mMetrics.heightPixels
            mWindowManager.defaultDisplay.getRealMetrics(mMetrics)
            val realHeight = mMetrics.heightPixels
            return if (realHeight > usableHeight) realHeight - usableHeight else 0
        }
}
