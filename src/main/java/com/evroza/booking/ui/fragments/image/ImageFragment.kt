/*
 * Displays an image playlist item, with a blurred copy of the same media as the background.
 * ImageViewModel inspects the content and posts states through imageCommunicator. The fragment
 * reacts by blurring the background or by loading a path into the main view with Glide. Each
 * resume records a log entry for the item, onStop cancels both Glide requests, and BaseFragment
 * handles the timed advance.
 */
package com.evroza.booking.ui.fragments.image

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evroza.booking.R
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.ui.fragments.BaseFragment
import jp.wasabeef.glide.transformations.BlurTransformation
import java.util.Date

class ImageFragment : BaseFragment() {

    companion object {
        private const val TAG = "ImageFragment"
    }

    private lateinit var imagePreview: ImageView
    private lateinit var instagramBackground: ImageView
    private lateinit var imageViewModel: ImageViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val parentView = inflater.inflate(R.layout.image_fragment, container, false)

        imagePreview = parentView.findViewById(R.id.image)
        instagramBackground = parentView.findViewById(R.id.instagramBackground)

        imageViewModel = ViewModelProvider(this).get(ImageViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // lateinit image views are not touched after onDestroyView.
        imageViewModel.imageCommunicator().observe(viewLifecycleOwner) { state ->
            when (state) {
                is ImageViewModel.ImageState.BlurInstagramBackground -> blurInstagramBackground()
                is ImageViewModel.ImageState.LoadImage -> loadImage(state.path)
            }
        }
        // Starts the processing that emits the states handled above; content comes from the media
        // read in BaseFragment.onCreate.
        imageViewModel.processMedia(content)

        return parentView
    }

    private fun blurInstagramBackground() {
        // Uses the activity rather than the fragment as Glide's lifecycle owner and loads the
        // playlist's path for the same content; BlurTransformation(25, 3) blurs with radius 25
        // after downsampling by a factor of 3.
        Glide.with(requireActivity())
            .load(Playlist.playlist!!.mediaPath(content))
            .apply(RequestOptions.bitmapTransform(
                BlurTransformation(25,3)
            )).into(instagramBackground)
    }

    private fun loadImage(path: String) {
        try {
            // Glide reports load failures asynchronously, so the catch only sees exceptions thrown
            // while building or starting the request, and then the playlist skips to the next
            // item.
            Glide.with(this)
                .load(path)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(
                            DiskCacheStrategy.ALL
                        )
                )
                .into(imagePreview)

            Log.d(TAG, "loadImage time ---- > " + Date(System.currentTimeMillis()))
        } catch (e: Exception) {
            playlistController?.nextMedia(currentPlaylist())
            Log.e(TAG, "loadImage: ", e)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to the same fragment records another entry.
        imageViewModel.addLogsEntry(playerData, content)

    }

    override fun onStop() {
        // Clear the Glide requests for both image views
        try {
            // Clearing before super.onStop cancels pending loads and frees their resources while
            // both views still exist.
            Glide.with(this).clear(imagePreview)
            Glide.with(this).clear(instagramBackground)
        } catch (e: Exception) {
            Log.e(TAG, "onDestroyView: ", e)
        }

        super.onStop()
    }

}
