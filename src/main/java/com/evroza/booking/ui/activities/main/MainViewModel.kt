/*
 * Drives a signage screen from activation to playback by turning server responses and connectivity
 * events into UiState values posted on one LiveData. A screen code is loaded or created once at
 * construction and is then read by the Pusher connection, the view_screen, check_content and
 * status calls, and the QR code. startSession either starts signage from an existing Playlist or
 * shows the code, connects Pusher and fetches view_screen. Pusher onConnected and
 * onContentReceived, and a regained network, later trigger more fetches. Both view_screen and
 * check_content bodies end in handleViewScreenResponse, which chooses sections, an empty-channel
 * message or playlist parsing with a QR decision, while startSession also begins a repeating
 * broadcast that endSession stops.
 */
package com.evroza.booking.ui.activities.main

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import androidmads.library.qrgenearator.QRGEncoder

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.evroza.booking.R
import com.evroza.booking.model.ViewScreen
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.player.playlist.PlaylistUtils
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.ApiService
import com.evroza.booking.repository.network.RetrofitClient
import com.evroza.booking.util.AppUtils
import com.evroza.booking.util.CONSTANT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import org.json.JSONObject

import com.evroza.booking.receiver.NetworkMonitoring
import com.evroza.booking.repository.network.PusherClient

/**
 * ViewModel that manages the core logic for screen activation, connection, and content display.
 *
 * Responsibilities:
 * - Manage the Pusher client and network connectivity.
 * - Fetch and handle screen/content data from APIs (view_screen / check_content).
 * - Generate QR codes for screen activation.
 * - Control signage lifecycle via [UiState] updates.
 *
 * The ViewModel communicates with the UI layer through a [LiveData] object of type [UiState].
 */
class MainViewModel(application: Application) :
    AndroidViewModel(application), PusherClient.IPusherListener, NetworkMonitoring.NetworkStatusListener {
    /**
     * Holds the application context, used for string resources, the network check and the ping
     * broadcast.
     */
    private val application: Context = application.applicationContext
    /**
     * Every UI change goes through this one LiveData and is written with .value, so each write has
     * to run on the main thread, which viewModelScope.launch provides for the callbacks.
     */
    private val mUiManager = MutableLiveData<UiState>()
    /**
     * Created with this ViewModel as listener, so onNetworkAvailable and onNetworkLost arrive
     * here.
     */
    private val mNetworkMonitoring = NetworkMonitoring(application, this)
    private val mPusher: PusherClient
    private val mService: ApiService
    /**
     * The screen code, replaced by validateScreenCode and read at call time by every API call, the
     * Pusher connection and the QR URL.
     */
    private var hexCode: String
    /**
     * Set to true once a view_screen fetch passes its network check and never reset, so
     * onConnected starts a fetch only if none has got that far.
     */
    private var isApiCalled = false
    /**
     * Wall-clock milliseconds of the last started view_screen fetch; the initial 0 lets the first
     * call pass the debounce.
     */
    private var lastViewScreenAt = 0L
    /**
     * The latest view_screen fetch, checked so that overlapping requests are dropped.
     */
    private var viewScreenJob: Job? = null
    /**
     * The ping loop started by startSession, kept so a restart or endSession can cancel it.
     */
    private var pingJob: Job? = null

    init {
        mPusher = PusherClient(this)
        mService = RetrofitClient.apiService

        // Generate or load screen hex code
        hexCode = BasePref.INSTANCE.getString(CONSTANT.code.toString())
        // When the stored code is empty, a generated code is saved so later launches reuse it.
        if (hexCode.isEmpty()) {
            hexCode = AppUtils.UUID()
            BasePref.INSTANCE.setString(CONSTANT.code.toString(), hexCode)
        }

        Log.d(TAG, "ScreenCode ? $hexCode")
        // Network monitoring runs for the ViewModel's lifetime and is stopped in onCleared.
        mNetworkMonitoring.startMonitoring()
    }

    /**
     * Stops the network listener and the Pusher connection; coroutines in viewModelScope,
     * including the ping loop, are cancelled by the ViewModel framework.
     */
    override fun onCleared() {
        super.onCleared()
        mNetworkMonitoring.stopMonitoring()
        mPusher.disconnect()
    }

    /**
     * Exposes the state as read-only LiveData so only this class can post states.
     */
    fun communicator(): LiveData<UiState> {
        return mUiManager
    }

    /** Sealed class representing different UI states for the main signage screen. */
    sealed class UiState {
        data object StartSignage : UiState()
        data object RecreateActivity : UiState()
        data class HandleProgress(val boolean: Boolean) : UiState()
        /**
         * For DISPLAY_CODE the message is the screen code itself, for EMPTY_PLAYLIST it is empty,
         * and for the other types it is a localized string.
         */
        data class ShowMessage(val message: String, val type: MessageType) : UiState()
        /**
         * The bitmap is null whenever the flag is false.
         */
        data class DisplayQrCode(val boolean: Boolean, val bitmap: Bitmap?) : UiState()
        data class NetworkConnectivity(val isConnected: Boolean) : UiState()

        /** Enum defining different message types for [UiState.ShowMessage]. */
        enum class MessageType {
            EMPTY_CHANNEL, EMPTY_PLAYLIST, ADD_PLAYLIST, DISPLAY_CODE, TOAST
        }
    }

    /** Starts the display session depending on existing playlist data. */
    fun startSession() {
        // With media already loaded, signage starts directly; otherwise the code is shown and both
        // Pusher and a debounced view_screen fetch are used to learn the content.
        try {
            val playlist = Playlist.playlist
            if (playlist != null && playlist.hasMedia()) {
                Log.d(TAG, "screen is connected")
                mUiManager.value = UiState.StartSignage
            } else {
                Log.d(TAG, "Screen is not connected or Playlist null found")
                mUiManager.value = UiState.ShowMessage(hexCode, UiState.MessageType.DISPLAY_CODE)
                mPusher.connect(hexCode)
                Log.d(TAG, "connecting for pusher client")
                getViewScreenApi(withProgressBar = false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startSession: ", e)
        }
        // Cancelling first keeps a single ping loop when startSession runs again; the loop starts
        // whichever branch ran, even after an exception.
        pingJob?.cancel()
        pingJob = viewModelScope.launch {
            // The flow emits at once and then every PING_INTERVAL_MS, so the first broadcast goes
            // out immediately and one follows every 10 s; emission and delays run on IO while
            // collection runs in viewModelScope.
            pingSender().collect {
                pingWatchdog()
            }
        }
    }

    /** Ends the current session and disconnects the Pusher client. */
    fun endSession() {
        try {
            // Only the ping loop and Pusher are stopped; network monitoring and any running fetch
            // continue.
            pingJob?.cancel()
            pingJob = null
            mPusher.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "endSession: ", e)
        }
    }

    /** Validates and activates a new screen code entered by user. */
    fun validateScreenCode(code: String) {
        Log.d(TAG, "Validating screen code")

        // Entering the code already stored only shows a toast and changes nothing.
        if (code == BasePref.INSTANCE.getString(CONSTANT.code.toString())) {
            Log.d(TAG, "Entering the same screen code , ${R.string.enter_valid_code}")
            mUiManager.value = UiState.ShowMessage(
                application.getString(R.string.enter_valid_code), UiState.MessageType.TOAST
            )
            return
        }

        if (!AppUtils.isNetworkAvailable(application)) {
            Log.d(TAG, "No internet failed to connect echo & view_screen API")
            mUiManager.value = UiState.ShowMessage(
                application.getString(R.string.check_internet_connection), UiState.MessageType.TOAST
            )
            return
        }

        Log.d(TAG, "Internet is available")
        // The progress shown here is hidden in the finally block of the view_screen fetch started
        // below.
        mUiManager.value = UiState.HandleProgress(true)
        // The new code is stored and assigned before connecting and fetching because both read
        // hexCode; the fetch passes withProgressBar true, so it cancels a fetch still running for
        // the old code.
        BasePref.INSTANCE.setString(CONSTANT.code.toString(), code)
        hexCode = code
        mPusher.connect(hexCode)
        Log.d(TAG, "Connecting with echo client for code ? $hexCode")
        Log.d(TAG, "Connecting for view_screen API")
        getViewScreenApi(withProgressBar = true)
        try {
            postScreenStatusApi(hexCode)
        } catch (e: Exception) {
            Log.e(TAG, "validateScreenCode: ", e)
        }
    }

    /** Sends the active screen code to the server for connection status update. */
    private fun postScreenStatusApi(code: String) {
        // The response is only logged, and a missing network skips the call without any UI change.
        viewModelScope.launch {
            if (!AppUtils.isNetworkAvailable()) return@launch
            try {
                val response = withContext(Dispatchers.IO) {
                    mService.postScreenStatus(code)
                }
                Log.d(TAG, "postScreenStatusApi response ${response.body()}")
            } catch (e: Exception) {
                Log.e(TAG, "postScreenStatusApi: ", e)
            }
        }
    }

    /** Fetches screen information from the server. */
    private fun getViewScreenApi(withProgressBar: Boolean) {
        // A code the user enters (with the progress bar) replaces a fetch in flight and is never
        // debounced.
        if (withProgressBar) viewScreenJob?.cancel()
        // Only one fetch runs at a time; a background call made while a fetch runs is dropped, not
        // queued.
        if (viewScreenJob?.isActive == true) {
            Log.d(TAG, "getViewScreenApi skipped: request already in flight")
            return
        }
        val now = System.currentTimeMillis()
        // Example: a background call 1,200 ms after the last start is skipped since 1,200 < 3,000,
        // while one at 3,500 ms runs. The timestamp is taken before the request, so the window
        // counts from the start of a fetch, not its end.
        if (!withProgressBar && now - lastViewScreenAt < VIEW_SCREEN_DEBOUNCE_MS) {
            Log.d(TAG, "getViewScreenApi skipped: fetched ${now - lastViewScreenAt}ms ago")
            return
        }
        lastViewScreenAt = now
        viewScreenJob = viewModelScope.launch {
            try {
                if (!AppUtils.isNetworkAvailable()) return@launch
                Log.d(TAG, "Connecting for view_screen API")
                // Marks that a fetch got past the network check, which stops onConnected from
                // starting another one.
                isApiCalled = true
                val response = withContext(Dispatchers.IO) { mService.getViewScreen(hexCode) }
                val body = response.body()
                Log.d(TAG, "getViewScreenApi response ${body?.length ?: 0} chars")
                // A null body becomes an empty text, which JSONObject rejects. The error is then
                // logged by the catch in handleViewScreenResponse.
                handleViewScreenResponse(body.orEmpty())
            } catch (e: Exception) {
                Log.e(TAG, "getViewScreenApi: ", e)
            } finally {
                // The progress goes whatever the outcome, unless a newer code's fetch replaced
                // this one.
                if (withProgressBar && isActive) mUiManager.value = UiState.HandleProgress(false)
            }
        }
    }

    /**
     * Creates a QR Code for the current screen hex code.
     *
     * The QR code links to the signage screen's add-qr-screen page.
     */
    private suspend fun createQRCode(): Bitmap {
        // Builds the URL from a fixed base plus the current hexCode and encodes it as a text QR
        // code, black on white, with a dimension of 500, on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val baseUrl = "https://signage.example/add-qr-screen/"
            val screenUrl = "$baseUrl$hexCode"

            val qrgEncoder = QRGEncoder(screenUrl, null, "TEXT_TYPE", 500).apply {
                setColorBlack(Color.BLACK)
                setColorWhite(Color.WHITE)
            }
            qrgEncoder.getBitmap(0)
        }
    }

    /**
     * Processes the JSON response from `check_content` API.
     *
     * Behavior:
     * - If the screen is connected and contains playlist data, process it.
     * - If not connected, trigger an activity recreation.
     */
    private fun handleContentResponse(json: String) {
        // vars.connected is required: a missing vars object or flag throws, is logged, and leaves
        // both the UI and the stored flag unchanged.
        try {
            val jsonObject = JSONObject(json)
            val isConnected = jsonObject.getJSONObject("vars").getBoolean("connected")

            BasePref.INSTANCE.setBoolean(CONSTANT.connected.toString(), isConnected)
            Log.d(TAG, "is screen connected ? $isConnected")

            if (isConnected) {
                // A missing data field counts as "[]", giving the add-playlist message like an
                // empty list; any other value is passed on as text to the view_screen handler.
                val data = jsonObject.optString("data", "[]")
                val message = UiState.ShowMessage(
                    application.getString(R.string.add_playlist_label), UiState.MessageType.ADD_PLAYLIST
                )
                if (data == "[]") {
                    mUiManager.value = message
                    return
                }
                handleViewScreenResponse(data)
            } else {
                // A disconnected screen asks the Activity to recreate itself, after the stored
                // flag has already been set to false.
                Log.d(TAG, "recreating screen")
                mUiManager.value = UiState.RecreateActivity
            }
        } catch (e: Exception) {
            Log.e(TAG, "check_contentResponse exception -- : ", e)
        }
    }

    /**
     * Handles the `view_screen` integration response.
     *
     * Depending on the content structure, initializes playlist, sections, or triggers channel alerts.
     */
    private fun handleViewScreenResponse(rawJson: String) {
        try {
            // The checks run in order: sections first, then an empty channel layout, then regular
            // playlist data. Parse errors here or in the helpers called below are logged and post
            // no state.
            val jsonObject = JSONObject(rawJson)
            if (jsonObject.has("sections")) {
                handleSectionsResponse(jsonObject)
                return
            }
            // The layout counts as empty only when its value compares equal to the text "null",
            // and that message ends the handling.
            if (jsonObject.has("channelLayout") && jsonObject.get("channelLayout") == "null") {
                mUiManager.value = UiState.ShowMessage(
                    application.getString(R.string.please_check_channel),
                    UiState.MessageType.EMPTY_CHANNEL
                )
                return
            }
            handleViewScreenData(rawJson)
            Log.d(TAG, "view_screenResponse: $rawJson")
        } catch (e: Exception) {
            Log.d(TAG, "view_screenResponse: $e")
        }
    }

    /**
     * Handles screen integrations with "sections".
     *
     * Initializes the UI with the given [jsonObject] containing section data.
     */
    private fun handleSectionsResponse(jsonObject: JSONObject) {
        // Sections with media start signage and mark the screen connected; otherwise the
        // empty-channel message is shown.
        if (Playlist.hasSectionMedia(jsonObject.getString("sections"))) {
            Log.d(TAG, "Split screen into sections: $jsonObject")
            Playlist.initialize(jsonObject.toString())
            BasePref.INSTANCE.setBoolean(CONSTANT.connected.toString(), true)
            mUiManager.value = UiState.StartSignage
        } else {
            mUiManager.value = UiState.ShowMessage(
                application.getString(R.string.please_check_channel), UiState.MessageType.EMPTY_CHANNEL
            )
            Log.d(TAG, application.getString(R.string.please_check_channel))
        }
    }

    /**
     * Handles regular `view_screen` data.
     *
     * Parses the screen content, determines connection state, and prepares QR/playlist display.
     */
    private fun handleViewScreenData(rawJson: String) {
        // The text is passed through PlaylistUtils.modifyJson first, and that same modified text
        // is what Playlist.initialize receives.
        val jsonFormatted = PlaylistUtils.modifyJson(rawJson)
        val screen = Gson().fromJson(jsonFormatted, ViewScreen::class.java)
        var isAdd = true

        // If either field is null, only the QR state changes below. Otherwise totalPlaylists 0
        // shows add-playlist; a nonzero count with no scheduled files shows the empty-playlist
        // message and removes the stored screenlist; a nonzero count with files starts signage.
        if (screen.scheduledContent != null && screen.totalPlaylists != null) {
            BasePref.INSTANCE.setBoolean(CONSTANT.connected.toString(), true)

            if (screen.totalPlaylists != 0) {
                if (screen.scheduledContent?.scheduledFiles.isNullOrEmpty()) {
                    mUiManager.value = UiState.ShowMessage("", UiState.MessageType.EMPTY_PLAYLIST)
                    BasePref.INSTANCE.remove(CONSTANT.screenlist.toString())
                    isAdd = false
                } else {
                    Playlist.initialize(jsonFormatted)
                    mUiManager.value = UiState.StartSignage
                }
            } else {
                val message = UiState.ShowMessage(
                    application.getString(R.string.add_playlist_label), UiState.MessageType.ADD_PLAYLIST
                )
                mUiManager.value = message
            }
        }
        // Example: showQrCode true, totalPlaylists 2 and no scheduled files give isAdd false, so
        // the QR code is hidden.
        verifyQrCode(screen.showQrCode && isAdd)
    }

    /**
     * Displays or hides QR code on the signage.
     *
     * Launches a coroutine to generate the QR bitmap if required.
     */
    private fun verifyQrCode(shouldDisplayQrCode: Boolean) {
        // The bitmap is made off the main thread and the state is posted back on viewModelScope's
        // main dispatcher; a false flag posts a null bitmap without encoding anything.
        viewModelScope.launch {
            val getBitmapQr = if (shouldDisplayQrCode) withContext(Dispatchers.IO) { createQRCode() } else null
            mUiManager.value = UiState.DisplayQrCode(shouldDisplayQrCode, getBitmapQr)
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Callbacks from Pusher client / Network Monitor
     * --------------------------------------------------------------------------------------------- */
    override fun onConnected() {
        Log.d(TAG, "pusher client connected successfully.")
        // Once a fetch has started, later Pusher connections start none. This one uses the
        // progress bar, so it cancels any fetch in flight and ignores the debounce.
        if (!isApiCalled) {
            getViewScreenApi(withProgressBar = true)
        }
    }

    override fun onDisconnected() {
        Log.d(TAG, "pusher client disconnected successfully: ")
    }

    override fun onContentReceived() {
        Log.d(TAG, "pusher content received")
        // Each Pusher event fetches check_content for the current code; a null body becomes empty
        // text, whose parse error is logged by handleContentResponse.
        viewModelScope.launch {
            try {
                if (!AppUtils.isNetworkAvailable()) return@launch
                val response = withContext(Dispatchers.IO) { mService.getCheckContent(hexCode) }
                Log.d(TAG, "checkContentApiResponse: ${response.body()}")
                handleContentResponse(response.body().orEmpty())
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching content: ", e)
            }
        }
    }

    override fun onNetworkAvailable() {
        viewModelScope.launch {
            // The availability is checked again on IO before acting; only a confirmed connection
            // starts a debounced view_screen fetch, and the connectivity state is posted either
            // way.
            val isNetworkAvailable = withContext(Dispatchers.IO) {
                mNetworkMonitoring.isNetworkAvailable()
            }
            if (isNetworkAvailable) {
                Log.d(TAG, "Connection state changed connecting for view_screen API")
                getViewScreenApi(false)
            }
            mUiManager.value = UiState.NetworkConnectivity(isNetworkAvailable)
        }
    }

    override fun onNetworkLost() {
        // Posting through viewModelScope puts the LiveData write on the main thread, whatever
        // thread the monitor calls from.
        viewModelScope.launch {
            mUiManager.value = UiState.NetworkConnectivity(false)
        }
    }

    /**
     * Never completes by itself and stops only when the collecting job is cancelled.
     */
    private fun pingSender(): Flow<Unit> = flow {
        while (true) {
            emit(Unit)
            delay(PING_INTERVAL_MS)
        }
    }.flowOn(Dispatchers.IO)

    private fun pingWatchdog() {
        // setPackage makes this an explicit broadcast, so only receivers in that one package get
        // it.
        val intent = Intent("com.posterbooking.watchodg.ping")
        intent.setPackage("app.relaunch.pro")
        application.sendBroadcast(intent)
    }

    companion object {
        const val TAG = "MainViewModel"
        /**
         * Time between ping broadcasts.
         */
        private const val PING_INTERVAL_MS = 10_000L
        /**
         * Minimum gap between starts of background view_screen fetches; fetches for a user-entered
         * code ignore it.
         */
        private const val VIEW_SCREEN_DEBOUNCE_MS = 3_000L
    }
}
