/*
 * Picks where an image item is loaded from and tells an observing view through LiveData states,
 * and records playback logs. processMedia checks the shared playlist cache on the IO dispatcher.
 * Then, on the main thread, it posts LoadImage with the cached path or the item's full_path, and
 * for cached Instagram items that ask for blur, a blur state after it.
 */
package com.evroza.booking.ui.fragments.image

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evroza.booking.model.Content
import com.evroza.booking.model.PlayerData
import com.evroza.booking.model.PlayerLogs
import com.evroza.booking.player.PlayerLogsManager
import com.evroza.booking.player.playlist.Playlist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageViewModel : ViewModel() {

    private val mImageStateManager = MutableLiveData<ImageState>()

    fun imageCommunicator(): LiveData<ImageState> {
        return mImageStateManager
    }

    sealed class ImageState {
        data class LoadImage(val path: String) : ImageState()
        data object BlurInstagramBackground : ImageState()
    }

    fun processMedia(media: Content) {

        viewModelScope.launch {
            // Check whether the media is cached on a background thread
            val isCached = withContext(Dispatchers.IO) {
                // Playlist.playlist must be set before processMedia runs; otherwise the !! throws
                // inside the coroutine.
                Playlist.playlist!!.hasCachedMedia(media)
            }

            Log.d(TAG, "isCached $isCached")

            // Select the source based on cache status
            val path =
                if (isCached) Playlist.playlist!!.mediaPath(media) else media.full_path

            // Update UI with the chosen path
            mImageStateManager.value = ImageState.LoadImage(path)

            // Apply blur for Instagram if cached
            if (isCached && media.type == "instagram" && media.isBlur()) {
                // Set right after LoadImage on the main thread, so an active observer gets the
                // path first and the blur second.
                mImageStateManager.value = ImageState.BlurInstagramBackground
            }
        }
    }

    companion object {
        const val TAG = "ImageViewModel"
    }


    fun addLogsEntry(playerData: PlayerData, content: Content) {
        if (shouldLogContent(playerData, content)) {
            // type, screen_id and playlist_id must be non-null for loggable content, or the !!
            // throws.
            val logEntry = PlayerLogs(
                content.id,
                content.type!!,
                content.screen_id!!,
                content.playlist_id!!.toString()
            )
            PlayerLogsManager.add(logEntry)
        }
    }

    private fun shouldLogContent(playerData: PlayerData, media: Content): Boolean {
        // Compares the string form, so reports of 1 or "1" both enable logging, while a null
        // reports value disables it.
        return playerData.reports?.toString() == "1" &&
            media.type != "instagram" &&
            media.type != "library"
    }
}
