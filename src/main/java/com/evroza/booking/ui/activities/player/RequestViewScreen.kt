package com.evroza.booking.ui.activities.player

import android.util.Log
import com.evroza.booking.util.AppUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the view screen and applies it, or falls back to [PlayerScreenViewModel.startSignage].
 *
 * @param reason log context. When [com.evroza.booking.util.AppUtils.isNetworkAvailable]
 * reports no network, signage is started immediately.
 */
internal suspend fun PlayerScreenViewModel.requestViewScreen(reason: String) {
    try {
        if (!AppUtils.isNetworkAvailable()) {
            startSignage("$reason (offline)")
            return
        }
        // Only the network call runs on the IO dispatcher; handling the response resumes on the
        // caller's context.
        val response =
            withContext(Dispatchers.IO) {
                fetchViewScreen()
            }
        Log.d("PlayerScreenViewModel", "getViewScreenApi response ($reason) ${response.body()?.length ?: 0} chars")
        handleViewScreenResponse(response.body().orEmpty())
    } catch (e: Exception) {
        // A cancelled caller starts nothing.
        if (e is CancellationException) throw e
        Log.e("PlayerScreenViewModel", "requestViewScreen ($reason): ", e)
        // Any other failure, in the fetch or in handling the response, falls back to signage with the
        // reason tagged.
        startSignage("$reason (fetch failed)")
    }
}
