/*
 * Maps animation names to Android view animations and rotates a player container to match a
 * display rotation. Callers pass a name constant to animate for an entry effect and to
 * outAnimations for an exit effect, or draw one with generateRandom. doAnimation reports whether
 * the current playlist's first media list holds more than one item. rotateView sizes and offsets a
 * layout so a 90 or 270 degree turn fills the screen, using the channel layout from
 * DynamicLayoutHelper and Playlist.
 */
package com.evroza.booking.util.helper

import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import com.evroza.booking.R
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.util.CONSTANT
import com.evroza.booking.util.helper.splitscreen.DynamicLayoutHelper
import java.util.Random

object AnimationHandler {

    /**
     * Pool for generateRandom, which picks one of these nine names with equal chance; RANDOM and
     * DEFAULT are never returned.
     */
    private val animationList: MutableList<String> = mutableListOf()

    init {
        animationList += listOf(
            ROTATE, FADE, BOUNCE, SCALE, SPIN, ZOOM, BLINK,
            SLIDE_RIGHT, SLIDE_LEFT
        )
    }

    fun generateRandom(): String {
        val rnd = Random()
        return animationList[rnd.nextInt(animationList.size)]
    }

    fun inFromRightAnimation(): Animation {
        // Starts one parent width to the right and slides to its resting place over 1000 ms.
        val inFromRight: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        )
        inFromRight.duration = 1000
        inFromRight.interpolator = AccelerateInterpolator()
        return inFromRight
    }

    fun outFromRight(): Animation {
        // Slides from rest to one parent width to the left, so slide-right content enters from the
        // right and leaves to the left.
        val outFromRight: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        )
        outFromRight.duration = 1000
        outFromRight.interpolator = AccelerateInterpolator()
        return outFromRight
    }

    fun doAnimation(): Boolean {
        try {
            val mediaPlaylist = Playlist.playlist?.getMediaList(0)
            // True only when the first media list has more than one item; a missing playlist or
            // list throws here, and the catch turns that into false.
            return mediaPlaylist!!.size > 1
        } catch (e: Exception) {
        }
        return false
    }

    fun animate(view: View, animation: String?) {
        if (animation == null) return
        // Names with no branch, such as RANDOM, start nothing; DEFAULT has an empty branch.
        when (animation) {
            SCALE -> scaleAnimation(view)
            ROTATE -> view.startAnimation(rotateAnimation())
            FADE -> {
                // Alpha is forced to 0 first so the fade always runs from invisible to opaque.
                view.alpha = 0.0f
                view.animate().setDuration(500).alpha(1.0f).start()
            }
            BOUNCE -> view.startAnimation(doBounceAnimation(view))
            SLIDE_LEFT -> view.startAnimation(inFromLeftAnimation())
            SLIDE_RIGHT -> view.startAnimation(inFromRightAnimation())
            SPIN -> view.startAnimation(
                AnimationUtils.loadAnimation(
                    view.context,
                    R.anim.spin
                )
            )
            ZOOM -> view.startAnimation(
                AnimationUtils.loadAnimation(
                    view.context, R.anim.zoom_in
                )
            )
            BLINK -> view.startAnimation(blinkAnimation())
            DEFAULT -> {}
        }
    }

    fun outAnimations(view: View, animation: String?) {
        // Only the two slide names have exit animations; any other name leaves the view
        // unanimated.
        if (animation == SLIDE_LEFT) {
            view.startAnimation(outFromLeft())
        } else if (animation == SLIDE_RIGHT) {
            view.startAnimation(outFromRight())
        }
    }

    fun inFromLeftAnimation(): Animation {
        val inFromLeft: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        )
        inFromLeft.duration = 1000
        inFromLeft.interpolator = AccelerateInterpolator()
        return inFromLeft
    }

    private fun outFromLeft(): Animation {
        // Moves from rest one parent width to the right, the exit paired with the slide-left
        // entry, over 800 ms rather than 1000.
        val outFromLeft: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        )
        outFromLeft.duration = 800
        outFromLeft.interpolator = AccelerateInterpolator()
        return outFromLeft
    }

    fun rotateAnimation(): Animation {
        val rotateAnimation = RotateAnimation(
            180f, 0f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.duration = 500
        rotateAnimation.interpolator = LinearInterpolator()
        return rotateAnimation
    }

    private fun scaleAnimation(layout: View) {
        layout.animate()
            .scaleX(1.2f)
            .scaleY(1.2f)
            .setDuration(800)
            .start()
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, normally the main thread. The shrink back to 1.0 starts at 700 ms, before the 800
        // ms growth ends.
        Handler().postDelayed({
            layout.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(800)
                .start()
        }, 700)
    }

    /**
     * method to perform blink animation of views
     *
     * @return Animation
     */

    fun blinkAnimation(): Animation {
        val blinkanimation: Animation = AlphaAnimation(1f, 0f)
        blinkanimation.duration = 1000
        // With one REVERSE repeat, the view fades from 1 to 0 over 1000 ms and back to 1 over the
        // next 1000 ms; fillAfter keeps that final opaque state.
        blinkanimation.repeatCount = 1
        blinkanimation.fillAfter = true
        blinkanimation.fillBefore = false
        blinkanimation.repeatMode = Animation.REVERSE
        return blinkanimation
    }

    /**
     * method to rotate view at specific angle
     * @param rot              Float
     * @param frameLayout      View
     * @param windowManager    WindowManager
     * @param isPrimary        Boolean
     */
    fun rotateView(
        rot: Float,
        frameLayout: View,
        windowManager: WindowManager,
        isPrimary: Boolean
    ) {
        // Only quarter turns swap the axes; any other angle just sets rotation without resizing.
        if (rot == 90f || rot == 270f) {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            var intHeight = getNavigationBarHeight(windowManager)
            var intWidth = dm.widthPixels
            val pair = DynamicLayoutHelper.fragmentDimensions(intHeight, intWidth)
            val player = Playlist.playlist?.playerData()
            if (player!!.channelLayout != null) {
                val config = DynamicLayoutHelper.getLayoutConfigurations()
                // For the two horizontally split landscape layouts, the fragment's share replaces
                // the height; otherwise it replaces the width. The primary fragment takes the
                // first value of the pair and the other fragment takes the second.
                if (config.second == CONSTANT.landscape_main_footer.toString() || config.second == CONSTANT.landscape_split_horizontally.toString())
                    intHeight = if (isPrimary) pair.first else pair.second
                else
                    intWidth = if (isPrimary) pair.first else pair.second
            }
            // Half the side difference recentres the turned frame. For 1920 by 1080 this gives
            // (1920 - 1080) / 2 = 420, so the frame turned about its centre spans x -420..1500.
            // Shifting it right 420 and up 420 makes it fill 0..1920 by 0..1080.
            val navHeight = (intWidth - intHeight) / 2
            Log.d("AnimationHandler", "without nav height $intHeight")
            // Width and height are passed swapped, so after the quarter turn the frame's long side
            // lies along the screen's width.
            val params = FrameLayout.LayoutParams(intHeight, intWidth)
            frameLayout.layoutParams = params
            frameLayout.rotation = rot
            Log.d("AnimationHandler", "nav height" + getNavigationBarHeight(windowManager))
            frameLayout.translationX = navHeight.toFloat()
            frameLayout.translationY = -navHeight.toFloat()
        } else {
            frameLayout.rotation = rot

        }
    }

    /**
     * Get the navigation bar height.
     * @return Int
     */
    private fun getNavigationBarHeight(windowManager: WindowManager): Int {
        val dm = DisplayMetrics()
        var usableHeight = dm.heightPixels
        windowManager.defaultDisplay.getRealMetrics(dm)
        val realHeight = dm.heightPixels
        return if (realHeight > usableHeight) realHeight - usableHeight else 0
    }

    /**
     * method to perform bounce animation of views
     * @param targetView
     * @return Animation
     */


    private fun doBounceAnimation(targetView: View): Animation {
        return AnimationUtils.loadAnimation(targetView.context, R.anim.bounce)
    }


    /**
     * Only ROTATE, the two slides, RANDOM and DEFAULT are visible outside this object, though
     * generateRandom can still return the private names.
     */
    private const val SCALE = "scale"
    const val ROTATE = "rotate"
    const val SLIDE_RIGHT = "slide-right"
    const val SLIDE_LEFT = "slide-left"
    const val RANDOM = "random"
    private const val SPIN = "spin"
    private const val BOUNCE = "bounce"
    private const val ZOOM = "zoom"
    private const val FADE = "fade"
    const val DEFAULT = "default"
    private const val BLINK = "blink"

}
