/*
 * Shows one playlist media item as a fragment and advances the playlist on a timer while it is
 * visible. Arguments passed at creation carry the Media and the playlist index. onResume starts a
 * coroutine that waits for the content duration and then asks the attached IPlaylistController for
 * the next item; onPause cancels it, so a paused fragment never advances. The controller must be
 * set through addPlaylistController before the timer fires, or nextMedia does nothing.
 */
package com.evroza.booking.ui.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evroza.booking.model.Content
import com.evroza.booking.model.Media
import com.evroza.booking.model.PlayerData
import com.evroza.booking.player.playlist.IPlaylistController
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.util.helper.AnimationHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseFragment : Fragment() {

    companion object {
        const val TAG = "BaseFragment"
        const val EXTRA_MEDIA = "extra_media"
    }

    /**
     * Cleared in onDestroyView, so a timer or callback that runs after the view is gone finds null
     * and skips advancing.
     */
    var playlistController: IPlaylistController? = null

    private var isPrimary: Boolean = false
    private var nextMediaJob: Job? = null
    private lateinit var media: Media
    /**
     * getInt returns 0 when the "playlist" key is absent, so this stays null only when no
     * arguments bundle was passed, and currentPlaylist then throws.
     */
    private var playlistIndex: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            media = it.get(EXTRA_MEDIA) as Media
            playlistIndex = it.getInt("playlist")
        }
    }

    override fun onResume() {
        super.onResume()
        // The content duration is used as the delay before moving on to the next media
        val duration = content.duration.toLong()
        // Returning here also skips rotate, so without a loaded playlist the view keeps its
        // default orientation.
        val playlist = Playlist.playlist ?: return

        // The ExoPlayer fragment does not use the timed switch
        if (javaClass.simpleName != "ExoPlayerFragment") {
            // Only schedule the next media when the playlist has more than one item
            if (playlist.getMediaList(playlistIndex!!)!!.size > 1) {
                // delay counts milliseconds, so a duration of 15000 advances after 15 seconds; the
                // job is kept so onPause can cancel it.
                nextMediaJob = lifecycleScope.launch {
                    delay(duration)
                    nextMedia()
                }
            }
        }

        rotate()
    }

    override fun onPause() {
        super.onPause()
        nextMediaJob?.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        playlistController = null
    }


    fun addPlaylistController(playlistController: IPlaylistController?) {
        this.playlistController = playlistController
    }

    fun currentPlaylist(): Int {
        return playlistIndex!!
    }


    fun nextMedia() {
        playlistController?.nextMedia(currentPlaylist())
    }

    val content: Content
        get() = media.content

    val playerData: PlayerData
        get() = media.playerData

    /**
     * The flag is passed to AnimationHandler.rotateView in rotate, so set it before onResume.
     */
    fun initPrimary(isPrimary: Boolean) {
        this.isPrimary = isPrimary
    }

    private fun rotate() {
        // Rotate the view when the player data has a rotation
        media.playerData.rotation?.toFloat()?.let { AnimationHandler.rotateView(it, requireView(), activity?.windowManager!!, isPrimary) }
    }

}
