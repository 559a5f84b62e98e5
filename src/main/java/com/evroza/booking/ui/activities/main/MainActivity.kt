/*
 * Runs the screen-registration screen: the user types a screen code, which is handed to
 * MainViewModel, and the activity then reacts to UiState values from the view model's
 * communicator(). Each state goes to one handler, which shows or hides view groups, the QR bitmap,
 * the progress dialog, text messages or the offline icons. A session is started on every onResume
 * and ended on every onStop. When StartSignage arrives, the activity opens PlayerScreenActivity
 * and finishes itself.
 */
package com.evroza.booking.ui.activities.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.ViewModelProvider
import com.evroza.booking.R
import com.evroza.booking.ui.activities.BaseActivity
import com.evroza.booking.ui.activities.main.MainViewModel.UiState
import com.evroza.booking.ui.activities.main.MainViewModel.UiState.MessageType
import com.evroza.booking.ui.activities.player.PlayerScreenActivity
import com.evroza.booking.util.AppUtils

class MainActivity : BaseActivity() {

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    private lateinit var mainViewModel: MainViewModel
    /**
     * Two offline icons exist: this one is used while the no-playlist group is visible, and
     * no_internet is used otherwise.
     */
    private lateinit var no_internet_playlist: ImageView
    private lateinit var no_internet:ImageView
    /**
     * Guideline that splits the layout. handleQrCode sets it to 0.55 when a QR bitmap is shown and
     * to 1.0 when it is hidden.
     */
    private lateinit var qrDriver: Guideline
    private lateinit var bitmapPreview: ImageView
    private lateinit var mBitmapGroup: Group
    private lateinit var mDescription: TextView
    private lateinit var mPlaylistView: Group
    private lateinit var mRegistrationView: Group
    private lateinit var mProgressDialog: ProgressDialog
    private lateinit var mPreviewCode: TextView
    private lateinit var mInputCode: EditText
    private lateinit var previewScreenStatus: TextView
    /**
     * Every lateinit view is bound before the observer is registered at the end, so each handler
     * finds its fields set when the first state is handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "Activity started")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)
        mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]
        qrDriver = findViewById(R.id.qrDivider)
        bitmapPreview = findViewById(R.id.bitmapPreview)
        mBitmapGroup = findViewById(R.id.bitmapGroup)
        mDescription = findViewById(R.id.message_description)
        mPreviewCode = findViewById(R.id.code)
        mInputCode = findViewById(R.id.inputcode)
        previewScreenStatus = findViewById(R.id.scrconected)
        no_internet = findViewById(R.id.no_internet_icon)
        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage("Please wait...")
        // Because the dialog is not cancelable, the user cannot dismiss it. It goes away only on
        // HandleProgress(false) or in onDestroy.
        mProgressDialog.setCancelable(false)
        mRegistrationView = findViewById(R.id.registration_view)
        mPlaylistView = findViewById(R.id.no_playlist_view)
        val validate: AppCompatButton = findViewById(R.id.validate)
        no_internet_playlist = findViewById(R.id.no_internet_playlist_screen)
        // Blank input is rejected with a toast and nothing is sent to the view model. Other input,
        // spaces included, is sent as typed.
        validate.setOnClickListener {
            // An empty pattern only matches empty input
            val screenRegexPattern = Regex("")
            if (mInputCode.text.toString().matches(screenRegexPattern)) {
                Log.d(TAG,"Screen code is empty --- ")
                Toast.makeText(this,
                    R.string.enter_screen_code,
                    Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The keyboard is hidden, then the code is sent, then the field is cleared, so the
            // next attempt starts from an empty field.
            AppUtils.hideSoftKeyboard(this)
            mainViewModel.validateScreenCode(mInputCode.text.toString())
            mInputCode.setText(null)
        }
        val data  = mainViewModel.communicator()
        data.observe(this) {
            // The when covers the six UiState cases handled here. Each one only calls a handler or
            // lifecycle method.
            when (it) {
                is UiState.StartSignage -> {
                    startSignage()
                }
                is UiState.DisplayQrCode -> {
                    handleQrCode(it)
                }
                is UiState.HandleProgress -> {
                    handleProgress(it.boolean)
                }
                is UiState.RecreateActivity -> {
                    Log.w(TAG, "recreating application ...")
                    // recreate() runs onCreate again, which rebinds views, builds a new progress
                    // dialog and registers a new observer.
                    recreate()
                }
                is UiState.ShowMessage -> {
                    handleMessages(it)
                }
                is UiState.NetworkConnectivity -> {
                    handleNetworkConnectivity(it.isConnected)
                }
            }
        }
    }

    /**
     * When connected, both offline icons are hidden. When offline, only one is shown, picked by
     * what is visible at that moment: no_internet_playlist if the no-playlist group is showing,
     * otherwise no_internet.
     */
    private fun handleNetworkConnectivity(isConnected: Boolean) {
        if(isConnected){
            no_internet.visibility = View.GONE
            no_internet_playlist.visibility = View.GONE
            Log.d(TAG, "Connection state - > true hiding no internet icon")
        }else{
            if(mPlaylistView.visibility == View.VISIBLE){
                no_internet_playlist.visibility = View.VISIBLE
            }else{
                no_internet.visibility = View.VISIBLE
            }
            Log.d(TAG, "Connection state - > false visible no internet icon")
        }
    }

    private fun handleMessages(it: UiState.ShowMessage) {
        when(it.type){
            MessageType.EMPTY_CHANNEL -> {
                handleEmptyChannel(it.message)
            }
            MessageType.EMPTY_PLAYLIST -> {
                noContent()
            }
            MessageType.ADD_PLAYLIST -> {
                // ADD_PLAYLIST only updates the connection-status text. The view groups stay as
                // they are.
                previewScreenStatus.text = it.message
            }
            MessageType.TOAST -> {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }
            MessageType.DISPLAY_CODE -> {
                mPreviewCode.text = it.message
            }
        }
    }

    /**
     * Switches to the no-content view and then sets its description. EMPTY_PLAYLIST makes the same
     * switch but keeps whatever description is already there.
     */
    private fun handleEmptyChannel(description: String) {
        noContent()
        mDescription.text = description
    }

    /**
     * With boolean true, the guideline moves to 55% and the bitmap group shows the given bitmap.
     * With false, the guideline goes to 100% and the group is hidden, but the old bitmap is left
     * in the ImageView.
     */
    private fun handleQrCode(it: UiState.DisplayQrCode) {
        Log.d(TAG, "handleQrCode: ${it.boolean}")
        if (it.boolean) {
            qrDriver.setGuidelinePercent(0.55f)
            mBitmapGroup.visibility = View.VISIBLE
            bitmapPreview.setImageBitmap(it.bitmap)
        } else {
            qrDriver.setGuidelinePercent(1.0f)
            mBitmapGroup.visibility = View.GONE
        }
    }

    private fun handleProgress(visibility: Boolean) {
        if (visibility)
            mProgressDialog.show()
        else {
            // Dismiss is only called when the dialog is showing, so a false state with no dialog
            // on screen does nothing.
            if (mProgressDialog.isShowing)
                mProgressDialog.dismiss()
        }
    }


    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume state ---")
        hideSystemUI()
        // A session starts on every resume and is ended in onStop, so going to the background and
        // coming back starts a new one.
        mainViewModel.startSession()
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "Activity onStop condition")
        mainViewModel.endSession()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog's window goes with this activity; a recreated one shows its own.
        mProgressDialog.dismiss()
        Log.d(TAG, "Activity onStop condition")
    }
    /**
     * Making the playlist group visible here also decides which offline icon
     * handleNetworkConnectivity will show later.
     */
    private fun noContent() {
        mRegistrationView.visibility = View.GONE
        mBitmapGroup.visibility = View.GONE
        mPlaylistView.visibility = View.VISIBLE
    }
    private fun startSignage() {
        startActivity(Intent(this, PlayerScreenActivity::class.java))
        // finish() removes this activity from the back stack, so pressing back from the player
        // does not return to registration.
        finish()
    }
}
