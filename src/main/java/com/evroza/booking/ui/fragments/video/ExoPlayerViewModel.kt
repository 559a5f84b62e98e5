package com.evroza.booking.ui.fragments.video

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evroza.booking.model.Content
import com.evroza.booking.model.PlayerData
import com.evroza.booking.model.PlayerLogs
import com.evroza.booking.player.MediaGuard
import com.evroza.booking.player.PlayerLogsManager
import com.evroza.booking.player.playlist.Playlist
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExoPlayerViewModel(application: Application) : AndroidViewModel(application),
    Player.Listener {
    private lateinit var mExoPlayer: ExoPlayer

    private val appContext: Context = application.applicationContext

    private val exoStateManager = MutableLiveData<ExoPlayerState>()
    private var currentContent: Content? = null

    // Index of the playlist the current content belongs to.
    private var currentPlaylist = -1

    fun exoCommunicator(): LiveData<ExoPlayerState> = exoStateManager

    // True when the current media resolves to a cached local file rather than the
    // remote URL. We only show a buffering spinner for remote streams.
    private var isCached: Boolean = false

    // Set once a software-decoder retry has been requested for the current file,
    // so the single retry cannot loop.
    private var fallbackAttempted: Boolean = false

    fun init(
        media: Content,
        exoPlayer: ExoPlayer,
        currentPlaylist: Int,
        isFallback: Boolean = false,
    ) {
        mExoPlayer = exoPlayer
        this.currentPlaylist = currentPlaylist
        currentContent = media
        // Carries the retry flag across re-initialisation, so a file already replayed with the
        // software decoder gets no second retry.
        this.fallbackAttempted = isFallback
        initializeExoPlayer(media)
    }

    private fun initializeExoPlayer(content: Content?) {
        if (content == null) {
            handleNullMedia()
            return
        }

        // Corruption guard: never put a known-bad file in front of the player.
        if (MediaGuard.isQuarantined(content.id)) {
            val ids = Playlist.playlist?.getMediaList(currentPlaylist)
                ?.map { it.content.id }
            // With no playlist loaded, ids is null and the item is always skipped. Otherwise
            // playback goes ahead only when the guard accepts relaxing the quarantine for this
            // playlist's ids.
            val accepted = ids != null && MediaGuard.relaxIfAllQuarantined(ids)
            if (!accepted) {
                Log.w(TAG, "Skipping quarantined media '${content.id}'")
                FirebaseCrashlytics.getInstance()
                    .log("Skipping quarantined media ${content.id}")
                // The skip runs in viewModelScope, so it is dropped if the ViewModel is cleared
                // during the dwell.
                viewModelScope.launch {
                    // Wait before moving past the quarantined item.
                    delay(SKIP_DWELL_MS)
                    handleNullMedia()
                }
                return
            }
        }

        viewModelScope.launch {
            // With no playlist, nothing is prepared and the item is skipped, as a quarantined one.
            val playlist = Playlist.playlist ?: return@launch handleNullMedia()

            isCached = playlist.hasCachedMedia(content)

            Log.d(TAG, "isCached ${isCached}   : $isCached")

            val resolvedPath = if (isCached) {
                playlist.mediaPath(content)
            } else content.full_path

            val mediaItem = MediaItem.Builder()
                .setUri(resolvedPath)
                .setTag(content.id)
                .build()
            with(mExoPlayer) {
                // Remove first so a retry does not stack a second copy of the same
                // listener (which would call handlePlayerError twice per single error).
                removeListener(this@ExoPlayerViewModel)
                addListener(this@ExoPlayerViewModel)
                setMediaItem(mediaItem)
                // Tell the corruption guard which file is now playing.
                MediaGuard.markInFlight(content.id)
                prepare()
                play()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        handlePlayerError(error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> {
                handleStateIdle()
            }

            Player.STATE_BUFFERING -> {
                handleStateBuffering()
            }

            Player.STATE_READY -> {
                handleStateReady()
            }

            Player.STATE_ENDED -> {
                handleEndStated()
            }
        }
    }

    private fun handleStateBuffering() {
        Log.d(TAG, "STATE_BUFFERING: ")
        // Spinner is for remote streaming stalls only.
        if (!isCached) exoStateManager.value = ExoPlayerState.Buffering(true)
    }

    private fun handleStateReady() {
        // Always clears the spinner, even for cached media where it was never shown.
        exoStateManager.value = ExoPlayerState.Buffering(false)
    }

    private fun handlePlayerError(error: PlaybackException) {
        Log.w(TAG, "onPlayerError: ${error.errorCodeName} - ${error.message}")
        FirebaseCrashlytics.getInstance().setCustomKey("exo_error_code", error.errorCodeName)
        FirebaseCrashlytics.getInstance().log("ExoPlayer error: ${error.message}")

        // One-shot retry with the software decoder for decoder failures.
        if (!fallbackAttempted && shouldAttemptSoftwareFallback(error)) {
            // Set before emitting, so an error during the retry playback goes straight to the
            // quarantine or skip path below instead of asking for another retry.
            fallbackAttempted = true
            val content = currentContent
            if (content != null) {
                exoStateManager.value = ExoPlayerState.RetryWithSoftware(content, currentPlaylist)
                return
            }
            // No current content to replay, so the retry falls back to skipping.
            handleNullMedia()
            return
        }

        // Decoder failure after the retry: quarantine the file.
        if (error.errorCode in DECODER_ERROR_CODES) {
            currentContent?.id?.let { MediaGuard.quarantine(it) }
        }
        handleNullMedia()
    }

    private fun handleNullMedia() {
        exoStateManager.value = ExoPlayerState.NextMedia
    }

    private fun handleStateIdle() {
        // A player error at IDLE is owned by onPlayerError. Do not additionally
        // advance here.
        if (::mExoPlayer.isInitialized) {
            // Without this check, an error would emit NextMedia twice: once from onPlayerError and
            // once from this IDLE.
            if (mExoPlayer.playerError != null) {
                Log.w(TAG, "STATE_IDLE with player error - onPlayerError owns this, not advancing")
                return
            }
        }
        // A clean IDLE (no error): just advance.
        Log.w(TAG, "STATE_IDLE -> advancing")
        exoStateManager.value = ExoPlayerState.NextMedia
    }

    private fun handleEndStated() {
        Log.d(TAG, "STATE_ENDED: ")
        try {
            if (Playlist.playlist != null) {
                // A single-item playlist loops by seeking instead of advancing. The item is now
                // local, so isCached suppresses the spinner on replays. If getMediaList returns
                // null, playback advances.
                if (Playlist.playlist!!.getMediaList(currentPlaylist)?.size == 1) {
                    Log.d(TAG, "Playing playlist in loop")
                    isCached = true
                    mExoPlayer.seekTo(0)
                    return
                }
            }
            // Clip ended cleanly; clear the in-flight marker.
            MediaGuard.clearInFlight()
            exoStateManager.value = ExoPlayerState.NextMedia
            Log.d(TAG, "Playlist has other media")
        } catch (e: Exception) {
            Log.e(TAG, "handleEndStated: ", e)
        }
    }

    fun addLogsEntry(
        playerData: PlayerData, content: Content,
    ) {
        // type, screen_id and playlist_id must be non-null here, or the call throws.
        if (shouldLogContent(playerData, content)) {
            PlayerLogsManager.add(
                PlayerLogs(
                    content.id,
                    content.type!!,
                    content.screen_id!!,
                    content.playlist_id!!.toString()
                )
            )
        }
    }


    private fun shouldLogContent(
        playerData: PlayerData, data: Content,
    ): Boolean =
        playerData.reports != null
                && playerData.reports.toString() == "1"
                && data.type != "instagram"
                && data.type != "library"


    /**
     * True for a decoder error code or a [MediaCodecDecoderException] cause, the
     * cases worth a software-decoder retry.
     */
    private fun shouldAttemptSoftwareFallback(error: PlaybackException): Boolean =
        error.errorCode in DECODER_ERROR_CODES || error.cause is MediaCodecDecoderException

    sealed class ExoPlayerState {
        data class Buffering(val isBuffering: Boolean) : ExoPlayerState()
        data object NextMedia : ExoPlayerState()

        /**
         * Asks the screen to replay [content] from [playlist] with the software decoder.
         */
        data class RetryWithSoftware(val content: Content, val playlist: Int) : ExoPlayerState()
    }

    companion object {
        const val TAG = "ExoPlayerViewModel"

        /** Exo decoder error codes. */
        private val DECODER_ERROR_CODES = setOf(4001, 4002, 4003)

        /** Delay before skipping a quarantined item. */
        private const val SKIP_DWELL_MS = 2_000L
    }
}
