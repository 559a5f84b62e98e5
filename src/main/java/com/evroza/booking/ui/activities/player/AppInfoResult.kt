/*
 * Sends app and device details to the server on the IO dispatcher and returns the raw response.
 */
package com.evroza.booking.ui.activities.player

import com.evroza.booking.util.DeviceInfoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Posts device / app build information to the server.
 */
internal suspend fun PlayerScreenViewModel.appInfoResult(
    appName: String,
    deviceInfoUtils: DeviceInfoUtils,
): Response<String> = withContext(Dispatchers.IO) {
    // The version is a fixed literal, and the device details are sent as their toString text.
    mService.postAppInfo(
        hexCode,
        appName,
        "6.18.0",
        deviceInfoUtils.details.toString(),
    )
}
