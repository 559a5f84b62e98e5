/*
 * Picks the fragment that displays a media item from the item's content type, then passes the item
 * and its playlist number to that fragment through its arguments bundle. Image, library and
 * instagram content share the image fragment, video goes to the ExoPlayer fragment and questions
 * get the question fragment, while url and any unrecognised type fall back to the web view.
 */
package com.evroza.booking.player

import android.os.Bundle
import com.evroza.booking.model.Media
import com.evroza.booking.ui.fragments.BaseFragment
import com.evroza.booking.ui.fragments.image.ImageFragment
import com.evroza.booking.ui.fragments.question.QuestionFragment
import com.evroza.booking.ui.fragments.video.ExoPlayerFragment
import com.evroza.booking.ui.fragments.web.WebViewFragment

object MediaFactory {

    const val IMAGE = "image"
    const val VIDEO = "video"
    const val URL = "url"
    const val QUESTION = "question"
    const val INSTAGRAM = "instagram"
    const val LIBRARY = "library"


    val VIDEO_EXTENSION =
        listOf(".mp4", ".mov", ".mkv", ".avi", ".wmv", ".3gp", ".webm", ".ts", ".mpeg", ".mpg")
    val IMAGE_EXTENSION = listOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp")

    fun create(media: Media, playlist: Int): BaseFragment {

        val fragment: BaseFragment = when (media.content.type) {
            IMAGE, LIBRARY, INSTAGRAM ->
                ImageFragment()

            VIDEO -> ExoPlayerFragment()
            URL -> WebViewFragment()
            QUESTION -> QuestionFragment()
            else -> WebViewFragment()
        }
        fragment.arguments = Bundle().apply {
            putInt("playlist", playlist)
            // The Media is stored with putSerializable, so Media must implement Serializable.
            putSerializable("extra_media", media)
        }
        return fragment
    }
}
