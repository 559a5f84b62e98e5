package com.evroza.booking.ui.activities.player

import com.evroza.booking.player.PlayerLogsManager
import com.evroza.booking.util.AppUtils

/**
 * Posts the queued player logs when the device is online; does nothing otherwise.
 */
internal suspend fun postLogsIfOnline() {
    // When offline, this returns without posting, and nothing here retries.
    if (AppUtils.isNetworkAvailable()) {
        PlayerLogsManager.post()
    }
}
