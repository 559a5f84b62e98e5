/*
 * Shows signage media in one or two fragment containers, driven by UI states that
 * PlayerScreenViewModel emits and that onCreate dispatches to one handler per state. Every
 * setContentView call re-binds the container, divider, overlay, watermark and no-internet fields,
 * so handlers always act on the current layout. Each media fragment built by MediaFactory gets
 * this activity as its IPlaylistController, and its nextMedia call goes back to the ViewModel with
 * the playlist index. A session starts in onResume and ends in onStop, and both containers are
 * emptied in onPause.
 */
package com.evroza.booking.ui.activities.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.ViewModelProvider
import com.evroza.booking.R
import com.evroza.booking.model.Media
import com.evroza.booking.model.PlayerData
import com.evroza.booking.player.MediaFactory
import com.evroza.booking.player.playlist.IPlaylistController
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.ui.activities.BaseActivity
import com.evroza.booking.ui.activities.main.MainActivity
import com.evroza.booking.ui.fragments.BaseFragment
import com.evroza.booking.ui.fragments.message.MessageFragment
import com.evroza.booking.ui.fragments.web.WebViewFragment
import com.evroza.booking.util.AppUtils
import com.evroza.booking.util.CONSTANT
import com.evroza.booking.util.helper.AnimationHandler
import com.evroza.booking.util.helper.splitscreen.DynamicLayoutHelper

class PlayerScreenActivity : BaseActivity(), IPlaylistController {
    private lateinit var playerScreenViewModel : PlayerScreenViewModel
    private lateinit var mDivider: Guideline
    private lateinit var mPrimaryContainer: FrameLayout
    private lateinit var mSecondaryContainer: FrameLayout
    /**
     * Nullable views are bound together with the lateinit fields in initActivityViews or
     * initFullScreen; some handlers reach them with ?. and others with !!.
     */
    private var mRootLayout: ConstraintLayout? = null
    private var mOverlayView: View? = null
    private var mWatermark: TextView? = null
    private var mNoInternet: ImageView? = null

    companion object {
        private val TAG = PlayerScreenActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        playerScreenViewModel = ViewModelProvider(this)[PlayerScreenViewModel::class.java]
        // The views must be bound before the observer is registered, because every state handler
        // touches the lateinit containers.
        initActivityViews()

        playerScreenViewModel.communicator().observe(this){
            when(it){
                is PlayerScreenViewModel.UiState.OpenMainActivity->{
                    openMainActivity()
                }
                is PlayerScreenViewModel.UiState.InitViews ->{
                    initActivityViews()
                }
                is PlayerScreenViewModel.UiState.NetworkConnectivity->{
                    handleNetworkConnectivity(it.isConnected)
                }
                is PlayerScreenViewModel.UiState.DisplayMessage->{
                    displayMessageFragment(it.message)
                }
                is PlayerScreenViewModel.UiState.ProcessNextMedia->{
                    processNewMedia(it.media, it.playlist)
                }
                is PlayerScreenViewModel.UiState.RemoveFragments->{
                    removeFragments()
                }
                is PlayerScreenViewModel.UiState.ScreenOffline->{
                    showScreenOfflineBlack()
                }
                is PlayerScreenViewModel.UiState.RestartSignage->{
                    restartSignage()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Paired with endSession in onStop, so a session runs for each visible period of the
        // activity.
        playerScreenViewModel.startSession()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // After a pause both containers are empty, and content returns only when the ViewModel
        // emits a new state.
        removeFragments()
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop:")
        playerScreenViewModel.endSession()
    }

    private fun restartSignage() {
        Log.d(TAG, "restartSignage: ")
        removeFragments()
        playerScreenViewModel.startSignage()
    }

    private fun showScreenOfflineBlack() {
        // This must run before the black backgrounds are set, because removeFragments resets the
        // root and container backgrounds to transparent.
        removeFragments()
        //Close all views
        mRootLayout?.setBackgroundColor(Color.BLACK)
        mPrimaryContainer.setBackgroundColor(Color.BLACK)
        mSecondaryContainer.setBackgroundColor(Color.BLACK)
        mOverlayView?.visibility = View.GONE
        mNoInternet?.visibility = View.GONE
        mWatermark?.visibility = View.GONE
    }

    /**
     * Same method using for refresh and start views
     */
    private fun initActivityViews() {
        // The first value of the pair is the divider percent and the second is a layout code; for
        // example, first = 0.7 places the guideline at 70%.
        val layoutConfigurations = DynamicLayoutHelper.getLayoutConfigurations()
        val isHorizontalNotchWithFooter = layoutConfigurations.second == CONSTANT.landscape_main_footer.toString()
        val isHorizontalSplitWithFooter = layoutConfigurations.second == CONSTANT.landscape_split_horizontally.toString()

        // Both footer variants share the footer layout and its _footer view ids; any other code
        // uses the plain layout.
        if (!isHorizontalNotchWithFooter && !isHorizontalSplitWithFooter) {
            //Initializing other views normal portrait or landscape
            setContentView(R.layout.playerscreen)
            mDivider = findViewById(R.id.dividerGuideLine)
            mDivider.setGuidelinePercent(layoutConfigurations.first.toFloat())
            Log.d(TAG, "Applying percentage $layoutConfigurations")

            mPrimaryContainer = findViewById(R.id.main_fragment_container)
            mSecondaryContainer = findViewById(R.id.secondary_fragment_container)
            mRootLayout = findViewById(R.id.main_constrainLayout)
            mOverlayView = findViewById(R.id.overlay)
            mNoInternet = findViewById(R.id.no_internet)
            mWatermark = findViewById(R.id.preview_watermark)
        } else {
            setContentView(R.layout.playerscreen_mainfooter)
            mDivider = findViewById(R.id.dividerGuideLine_footer)
            mDivider.setGuidelinePercent(layoutConfigurations.first.toFloat())

            mPrimaryContainer = findViewById(R.id.main_fragment_container_footer)
            mSecondaryContainer = findViewById(R.id.secondary_fragment_container_footer)
            mRootLayout = findViewById(R.id.main_constrainLayout_footer)
            mOverlayView = findViewById(R.id.overlay_footer)
            mNoInternet = findViewById(R.id.no_internet_footer)
            mWatermark = findViewById(R.id.preview_watermark_footer)
        }

        /**
         * verify whether need to clear cache
         */
        try{
            // If Playlist.playlist is null, the !! throws inside the try, and both the cache check
            // and the watermark update are skipped.
            val playerData = Playlist.playlist!!.playerData()
            if(playerData!=null){
                playerScreenViewModel.verifyClearCache(playerData)
                Log.d(TAG, "isClearData ${playerData.clearData}")
                /*
                * Add water mark
                * */
                updateWaterMark(playerData)
            }
        }catch(e: Exception){
            Log.e(TAG, "initActivityViews: ", e.cause)
        }

    }

    /**
     * Always uses the plain layout with the divider at 100%, whatever the configured split, and
     * leaves the watermark state untouched.
     */
    private fun initFullScreen() {
        setContentView(R.layout.playerscreen)
        mDivider = findViewById(R.id.dividerGuideLine)
        mDivider.setGuidelinePercent(1.0f)
        mPrimaryContainer = findViewById(R.id.main_fragment_container)
        mSecondaryContainer = findViewById(R.id.secondary_fragment_container)
        mRootLayout = findViewById(R.id.main_constrainLayout)
        mOverlayView = findViewById(R.id.overlay)
        mNoInternet = findViewById(R.id.no_internet)
        mWatermark = findViewById(R.id.preview_watermark)
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes the player from the back stack, so back does not return to it.
        finish()
    }

    /**
     *  Process next media
     * */
    private fun processNewMedia(media: Media, playlist: Int) {
        // Playlist 0 targets the primary container and any other index targets the secondary one.
        val primaryContainerId = playlist == 0

        mPrimaryContainer.setBackgroundColor(Color.TRANSPARENT)
        mSecondaryContainer.setBackgroundColor(Color.TRANSPARENT)
        mOverlayView?.visibility = View.VISIBLE
        updateWaterMark(media.playerData)
        // The network state is read once here and drives both the offline icon and the web-page
        // check below.
        val isNetWorkAvailable = AppUtils.isNetworkAvailable(application)

        handleNetworkConnectivity(isNetWorkAvailable)

        val baseFragment: BaseFragment = MediaFactory.create(media, playlist)

        // A web page cannot show while offline. If every item is a web page, a message is shown
        // instead; otherwise the ViewModel skips the web pages. Either way, no fragment is added
        // on this call.
        if (baseFragment is WebViewFragment && !isNetWorkAvailable) {
            if (playerScreenViewModel.isAllWebPages(playlist)) {
                val msg = application.getString(R.string.check_internet_connection)
                displayMessageFragment(msg)
                Log.d(TAG, "Playlist contains all webpages")
                return
            }
            playerScreenViewModel.skipWebPages(playlist)
            return
        }

        /**
         * Adding PlaylistController listener in-order to trigger next media
         */
        baseFragment.addPlaylistController(this)
        Log.d(TAG, "nextMedia animation ${media.playerData.animation}")

        // load fragment
        val transaction = supportFragmentManager.beginTransaction()
        // stays true unless a slide transition was set on the transaction
        var isAnimationFinished = true
        var animationText: String? = media.playerData.animation
        // "random" is replaced by AnimationHandler's pick before the match below, so a random
        // slide also goes through the transaction.
        if (animationText == "random") {
            animationText = AnimationHandler.generateRandom()
        }
        Log.d(TAG, "nextMedia: " + AnimationHandler.doAnimation())
        // Slide names become transaction animations and clear isAnimationFinished. Any other name
        // is left for AnimationHandler.animate after the commit. For example, "slide-left" never
        // reaches animate, while an unmatched name does.
        if (AnimationHandler.doAnimation()) {
            Log.d(TAG, "Play animation $animationText")
            when (animationText) {
                "slide-left" -> {
                    transaction.setCustomAnimations(
                        R.anim.slide_left_in,
                        R.anim.slide_left_out
                    )
                    isAnimationFinished = false
                }
                "slide-right" -> {
                    transaction.setCustomAnimations(
                        R.anim.slide_right_in,
                        R.anim.slide_right_out
                    )
                    isAnimationFinished = false
                }
            }
        }
        var containerId = mSecondaryContainer.id

        if (primaryContainerId) {
            containerId = mPrimaryContainer.id
            // A one-section channel layout can put the primary playlist in the secondary container
            // when the primary section is not the active one.
            if (playerScreenViewModel.isPlaylistSizeOneChannelLayoutExists()) {
                Log.d(TAG, "channel layout with one sections found")
                if (!DynamicLayoutHelper.isPrimarySection()) {
                    containerId = mSecondaryContainer.id
                }
            }
            baseFragment.initPrimary(true)
            transaction.replace(containerId, baseFragment)
        } else {
            baseFragment.initPrimary(false)
            transaction.replace(mSecondaryContainer.id, baseFragment)
        }

        // This allows a commit after the state has been saved without an exception, at the cost of
        // that state being lost.
        transaction.commitAllowingStateLoss()

        if (AnimationHandler.doAnimation() && isAnimationFinished) {
            // containerId matches the container the fragment was placed in, since it keeps the
            // secondary id from above for non-zero playlists.
            AnimationHandler.animate(findViewById(containerId), animationText)
            Log.d(TAG, "nextMedia animation is --- $animationText")
        }
    }

    private fun handleNetworkConnectivity(isConnected: Boolean) {
        Log.d(TAG, "handleNetworkConnectivity: $isConnected")
        // The icon shows only when the offline indicator is enabled and the device is
        // disconnected; in every other case it is hidden.
        val isOffline = playerScreenViewModel.offLineIndicator()
        if (isOffline) {
            mNoInternet!!.visibility = if (isConnected) View.GONE else View.VISIBLE
        } else {
            mNoInternet!!.visibility = View.GONE
        }
    }

    private fun displayMessageFragment(string: String) {
        // Fragments are removed from the current containers before initFullScreen swaps the
        // layout, because the lookup uses the container ids.
        removeFragments()
        initFullScreen()
        Log.d(TAG, "stopSignage: $string")
        val transaction = supportFragmentManager.beginTransaction()
        // The message always goes into the primary container, which covers the whole layout once
        // the divider is at 100%.
        transaction.add(mPrimaryContainer.id, MessageFragment.newInstance(string))
            .commitAllowingStateLoss()
    }

    /*   UI Actions
    */
    private fun removeFragments() {
        // Each container is cleared in its own transaction, and only when it holds a fragment, so
        // empty containers are left as they are.
        val fragment1 = supportFragmentManager.findFragmentById(mPrimaryContainer.id)
        fragment1?.let {
            supportFragmentManager.beginTransaction().remove(fragment1)
                .commitAllowingStateLoss()
        }

        val fragment2 = supportFragmentManager.findFragmentById(mSecondaryContainer.id)
        fragment2?.let {
            supportFragmentManager.beginTransaction().remove(fragment2)
                .commitAllowingStateLoss()
        }
        // Resetting the backgrounds undoes the black offline screen.
        mRootLayout?.setBackgroundColor(Color.TRANSPARENT)
        mPrimaryContainer.setBackgroundColor(Color.TRANSPARENT)
        mSecondaryContainer.setBackgroundColor(Color.TRANSPARENT)

    }

    private fun updateWaterMark(playerData: PlayerData) {
        Log.d(TAG, "calling method updateWaterMark -- ")
        if (playerData.isShowWatermark) {
            Log.d(TAG, "Show watermark ---")
            mWatermark!!.visibility = View.VISIBLE
            // A size of 0 keeps the previous text size and background. Otherwise the size is
            // applied, and water_mark_color gets the alpha that AppUtils.opacity derives from
            // watermarkOpacity.
            if (playerData.watermarkSize != 0) {
                mWatermark!!.textSize = playerData.watermarkSize.toFloat()
                Log.d(TAG, "watermark opacity " + playerData.watermarkOpacity)
                val opacity = AppUtils.opacity(playerData.watermarkOpacity)
                Log.d(TAG, "watermark opacity $opacity")
                val water_mark_color_alpha = ColorUtils.setAlphaComponent(
                    resources.getColor(R.color.water_mark_color),
                    opacity
                )
                mWatermark!!.setBackgroundColor(water_mark_color_alpha)
            }
        } else {
            Log.d(TAG, "Hide watermark ---")
            mWatermark!!.visibility = View.GONE
        }
    }

    /**
     * Called by the media fragments through IPlaylistController when their item ends; the playlist
     * index tells the ViewModel which container's sequence to advance.
     */
    override fun nextMedia(playlist: Int) {
        playerScreenViewModel.nextMedia(playlist)
    }
}
