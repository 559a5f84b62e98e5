package com.evroza.booking.ui.activities.player

import android.util.Log
import com.evroza.booking.util.AppUtils
import com.evroza.booking.util.CONSTANT
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls the content API every 15 minutes, skipping the first tick. Content is only fetched while
 * the device is online and the socket is not connected.
 */
internal suspend fun PlayerScreenViewModel.checkContentApiSchedule(isFirstCall: Ref.BooleanRef) {
    while (true) {
        // check content manually api schedule timer 15 min
        if (isFirstCall.element) {
            // Clearing the caller's flag means only the first pass skips the fetch.
            isFirstCall.element = false
        } else if (AppUtils.isNetworkAvailable() && mPusher.isConnected.not()) {
            val response = withContext(Dispatchers.IO) {
                mService.getCheckContent(hexCode)
            }
            Log.d("PlayerScreenViewModel", "checkContentAPIResponse: " + response.body())
            handleContentResponse(response.body().orEmpty())
        }
        delay(CONSTANT.SCREEN_INFO_FREQUENCY.toLong())
    }
}
