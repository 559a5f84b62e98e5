package com.evroza.booking.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.evroza.booking.receiver.NetworkState

object AppUtils {

    /** A new screen code: six random hex digits. */
    fun UUID(): String = java.util.UUID.randomUUID().toString().take(6)

    fun isNetworkAvailable(context: Context): Boolean = NetworkState.isConnected(context)

    fun isNetworkAvailable(): Boolean = NetworkState.isConnected()

    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Maps a watermark opacity of 0–100 % to an alpha of 0–255. */
    fun opacity(percent: Int): Int = percent.coerceIn(0, 100) * 255 / 100
}
