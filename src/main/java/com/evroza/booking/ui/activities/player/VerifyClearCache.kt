package com.evroza.booking.ui.activities.player

import android.util.Log
import com.evroza.booking.model.PlayerData
import com.evroza.booking.util.helper.RestartManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the cache when [PlayerData.clearData] is 1 and restarts the app if it was cleared.
 *
 * @param playerData player data holding the clear-data flag.
 */
internal suspend fun PlayerScreenViewModel.clearCacheIfRequested(playerData: PlayerData) {
    // Only the exact value 1 starts clearing; any other value leaves the cache untouched.
    if (playerData.clearData == 1) {
        Log.d("PlayerScreenViewModel", "ready to clear cache")
        val isCacheCleared = withContext(Dispatchers.IO) {
            clearCacheResult()
        }
        // The restart follows only a successful clear; a failed clear is just logged and the app
        // keeps running.
        if (isCacheCleared) {
            RestartManager.restartApp(getApplication())
        } else {
            Log.w("PlayerScreenViewModel", "failed to clear cache")
        }
    }
}
