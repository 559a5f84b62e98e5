/*
 * Hosts a Media3 ExoPlayer in a PlayerView without on-screen controls and hands the player to
 * ExoPlayerViewModel, which sends next-media, buffering and retry states back through a LiveData
 * observed here. onCreateView builds the shared HTTP, data and media source factories and a first
 * player that uses the default decoder selection. onResume rebuilds the player whenever it has
 * been released and re-initialises the view model with it. The first RetryWithSoftware state
 * replaces the player with one whose video renderers prefer software decoders, and
 * usingSoftwareFallback keeps that choice for later rebuilds. The player is released in onPause on
 * API 23 and below, or in onStop above it.
 */
package com.evroza.booking.ui.fragments.video

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.ui.PlayerView
import com.evroza.booking.R
import com.evroza.booking.model.Content
import com.evroza.booking.player.MediaGuard
import com.evroza.booking.ui.fragments.BaseFragment

class ExoPlayerFragment : BaseFragment() {

    companion object {
        const val EXO_FRAGMENT = "ExoPlayerFragment"
        private const val TAG = "ExoPlayerFragment"
    }

    private lateinit var exoPlayerViewModel: ExoPlayerViewModel
    private lateinit var progressBar: ProgressBar
    private lateinit var mExoPlayerView: PlayerView
    /**
     * These three factories are created once in onCreateView and reused by every player
     * buildPlayer creates, so they must be set before the first buildPlayer call.
     */
    private lateinit var httpDataSourceFactory: DefaultHttpDataSource.Factory
    private lateinit var dataSourceFactory: DefaultDataSource.Factory
    private lateinit var mediaSourceFactory: DefaultMediaSourceFactory
    /**
     * Null between a release and the next rebuild in onResume or in a retry, so every use goes
     * through a safe call.
     */
    private var mExoPlayer: ExoPlayer? = null
    /**
     * Becomes true at most once, on the first retry; after that onResume rebuilds in software mode
     * and any further retry only hides the buffering indicator.
     */
    private var usingSoftwareFallback = false

    /**
     *  Returns only the software decoders for the MIME type, or all decoders
     *  if none of them is software; uses the default selector if the query fails.
     */
    private val softwareCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
        try {
            val decoders = MediaCodecUtil.getDecoderInfos(
                mimeType, requiresSecureDecoder, requiresTunnelingDecoder
            )
            val software = decoders.filter { !it.hardwareAccelerated }
            if (software.isNotEmpty()) software else decoders
        } catch (e: MediaCodecUtil.DecoderQueryException) {
            // Falls back to the default selection instead of passing the exception on, so renderer
            // setup is not interrupted by a failed query.
            MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType, requiresSecureDecoder, requiresTunnelingDecoder
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.exoplayer_fragment, container, false)
        exoPlayerViewModel = ViewModelProvider(this).get(ExoPlayerViewModel::class.java)
        progressBar = root.findViewById(R.id.buffering_dialog)
        mExoPlayerView = root.findViewById(R.id.surface)

        val context = inflater.context
        // Times are in milliseconds (30 s to connect, 60 s per read); cross-protocol redirects
        // let, for example, an http URL redirect to https.
        httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30_000)
            .setReadTimeoutMs(60_000)
            .setAllowCrossProtocolRedirects(true)

        // Wraps the HTTP factory so that other URI schemes such as files or content URIs are also
        // handled, while http(s) uses the timeouts above.
        dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Start with the default renderer; only switch to software when a retry is requested.
        usingSoftwareFallback = false
        mExoPlayer = buildPlayer(context, useSoftwareOnly = false)
        mExoPlayerView.player = mExoPlayer
        mExoPlayerView.useController = false

        // Bound to viewLifecycleOwner, so states stop arriving once the view is destroyed; if
        // playlistController is null, NextMedia does nothing.
        exoPlayerViewModel.exoCommunicator().observe(viewLifecycleOwner) { state ->
            when (state) {
                is ExoPlayerViewModel.ExoPlayerState.NextMedia -> playlistController?.nextMedia(
                    currentPlaylist()
                )
                is ExoPlayerViewModel.ExoPlayerState.Buffering -> handleBuffering(state.isBuffering)
                is ExoPlayerViewModel.ExoPlayerState.RetryWithSoftware -> retryWithSoftwareRenderer(
                    state.content, state.playlist
                )
            }
        }
        return root
    }

    private fun handleBuffering(isBuffering: Boolean) {
        if (isBuffering) progressBar.visibility = View.VISIBLE else progressBar.visibility =
            View.GONE
    }

    override fun onResume() {
        super.onResume()
        // After onPause or onStop released the player this is null, so the rebuild uses the last
        // decoder mode and a software fallback survives backgrounding.
        if (mExoPlayer == null) {
            mExoPlayer =
                buildPlayer(requireContext(), useSoftwareOnly = usingSoftwareFallback)
            mExoPlayerView.player = mExoPlayer
            mExoPlayerView.useController = false
        }
        mExoPlayer?.let {
            // Runs on every resume, including the first, with the current content, playlist and
            // fallback flag.
            exoPlayerViewModel.init(content, it, currentPlaylist(), usingSoftwareFallback)
            exoPlayerViewModel.addLogsEntry(playerData, content)
        }
    }

    private fun retryWithSoftwareRenderer(content: Content, playlist: Int) {
        // A second retry means software decoding was already in use, so it only clears the spinner
        // and stops.
        if (usingSoftwareFallback) {
            handleBuffering(false)
            return
        }
        if (isAdded) {
            usingSoftwareFallback = true
            // The swap runs later on the view's message queue rather than inside the observer
            // callback, and isAdded is checked again because the fragment may detach before it
            // runs; if view is null nothing is posted but the flag stays true.
            view?.post {
                if (isAdded) {
                    releaseExoPlayer()
                    mExoPlayer = buildPlayer(requireContext(), useSoftwareOnly = true)
                    mExoPlayerView.player = mExoPlayer
                    mExoPlayerView.useController = false
                    mExoPlayer?.let {
                        // Uses the playlist carried by the retry state rather than
                        // currentPlaylist(), and true marks software mode.
                        exoPlayerViewModel.init(content, it, playlist, true)
                        exoPlayerViewModel.addLogsEntry(playerData, content)
                    }
                }
            }
        } else {
            Log.w(TAG, "retryWithSoftwareRenderer: fragment detached, skipping")
        }
    }

    override fun onPause() {
        super.onPause()
        // API 23 and below release here, later versions in onStop, so each pause/stop cycle
        // releases once and onResume rebuilds.
        if (Build.VERSION.SDK_INT <= 23) releaseExoPlayer()
    }

    private fun releaseExoPlayer() {
        MediaGuard.clearInFlight()
        mExoPlayer?.release()
        mExoPlayer = null
        // Guards against reading the lateinit view before onCreateView has set it; a repeated call
        // finds mExoPlayer already null.
        if (::mExoPlayerView.isInitialized) {
            mExoPlayerView.player = null
        }
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT > 23) releaseExoPlayer()
    }

    private fun buildPlayer(context: Context, useSoftwareOnly: Boolean): ExoPlayer {
        // Only video renderer creation is overridden; audio and other renderers keep the default
        // behaviour.
        val renderersFactory = object : DefaultRenderersFactory(context) {
            override fun buildVideoRenderers(
                context: Context,
                extensionRendererMode: Int,
                mediaCodecSelector: MediaCodecSelector,
                enableDecoderFallback: Boolean,
                eventHandler: Handler,
                eventListener: VideoRendererEventListener,
                allowedVideoJoiningTimeMs: Long,
                out: ArrayList<Renderer>
            ) {
                // Passes true for decoder fallback whatever the argument says, so a decoder that
                // fails to initialise is skipped for the next one in the selector's list.
                super.buildVideoRenderers(
                    context, extensionRendererMode,
                    if (useSoftwareOnly) softwareCodecSelector else mediaCodecSelector,
                    true, eventHandler, eventListener,
                    allowedVideoJoiningTimeMs, out
                )
            }
        }
        renderersFactory.setEnableDecoderFallback(true)
        // With extension renderers off, only the MediaCodec-based renderers this factory builds
        // are used.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        return ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
    }
}
