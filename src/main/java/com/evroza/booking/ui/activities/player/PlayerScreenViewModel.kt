/*
 * Drives a signage player screen: it turns server responses into the shared Playlist, decides
 * which media each playlist section plays next, and reports every outcome to the observing screen
 * as UiState values through one LiveData. Control arrives from the screen via startSession,
 * endSession and startSignage, and also from Pusher content callbacks, network-monitor callbacks,
 * app broadcasts and the once-a-minute time tick. startSession connects Pusher, starts the
 * watchdog ping and content-polling coroutines and requests the view-screen data. Each accepted
 * response re-initialises Playlist and, 200 ms later, restarts signage, which hands the first
 * media of each section to nextMedia. Screen-offline windows are checked before media is handed
 * out and tracked in lastScreenOfflineActive, and debounce timestamps and job references stop
 * repeated events from stacking requests.
 */
package com.evroza.booking.ui.activities.player

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.evroza.booking.R
import com.evroza.booking.model.Content
import com.evroza.booking.model.Media
import com.evroza.booking.model.PlayerData
import com.evroza.booking.model.ViewScreen
import com.evroza.booking.player.MediaGuard
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.player.playlist.PlaylistUtils
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.ApiService
import com.evroza.booking.repository.network.RetrofitClient
import com.evroza.booking.repository.network.downloader.WorkContractor
import com.evroza.booking.schedule.OfflineJobWorker
import com.evroza.booking.schedule.ScheduleWorkerHandler
import com.evroza.booking.schedule.ScreenOfflineHelper
import com.evroza.booking.services.MusicPlayerService
import com.evroza.booking.util.AppUtils
import com.evroza.booking.util.CONSTANT
import com.evroza.booking.util.DeviceInfoUtils
import com.evroza.booking.util.helper.RestartManager
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.joda.time.DateTimeZone
import org.json.JSONObject
import com.evroza.booking.receiver.NetworkMonitoring
import com.evroza.booking.repository.network.PusherClient

/**
 * Acts as the listener for both PusherClient and NetworkMonitoring, which receive this instance at
 * construction, so their callbacks land in the override methods below.
 */
class PlayerScreenViewModel(application: Application) :
    AndroidViewModel(application),
    PusherClient.IPusherListener,
    NetworkMonitoring.NetworkStatusListener {

    /**
     * Started by the START_MUSIC broadcast or by a view-screen response that carries music, and
     * stopped when a response's music list is empty.
     */
    private val musicPlayerService = MusicPlayerService()

    private val appContext = application.applicationContext

    /**
     * Monitoring starts in init and stops in onCleared; isNetworkAvailable on this object is also
     * queried directly by startSignage and the network-lost debounce.
     */
    private val mNetworkMonitoring = NetworkMonitoring(application, this)

    /**
     * Copy of Playlist.playlist taken each time startSignage runs; the methods that dereference it
     * with !! expect startSignage to have run at least once.
     */
    private var mPlaylist: Playlist? = null

    /**
     * Connected with hexCode in startSession and disconnected in endSession and onCleared.
     */
    internal var mPusher: PusherClient = PusherClient(this)

    internal val mService: ApiService = RetrofitClient.apiService

    /**
     * Built with the ViewModel's creation time; doRestart is handed the app context on every
     * minute tick.
     */
    private val restartManager = RestartManager(System.currentTimeMillis())

    /**
     * The single channel to the screen: code on the main thread sets .value, while initialPlayer
     * and the offline-boundary handler use postValue.
     */
    private val mUiManager = MutableLiveData<UiState>()

    /**
     * Exposes the mutable state only as read-only LiveData, so the screen can observe but never
     * emit states.
     */
    fun communicator(): LiveData<UiState> {
        return mUiManager
    }

    /**
     * Each subclass is one command to the observing screen; ProcessNextMedia carries the section
     * index with the media so the screen knows which section to update.
     */
    sealed class UiState {
        data class NetworkConnectivity(val isConnected: Boolean) : UiState()
        data class ProcessNextMedia(val media: Media, val playlist: Int) : UiState()
        data class DisplayMessage(val message: String) : UiState()
        data object ScreenOffline : UiState()
        data object InitViews : UiState()
        data object OpenMainActivity : UiState()
        data object RestartSignage : UiState()
        data object RemoveFragments : UiState()
    }

    /**
     * Dedicated broadcast receiver for app-level intents (START_MUSIC, SKIP_MEDIA,
     * RESTART_SIGNAGE, SCREEN_OFFLINE_TRANSITION) registered
     * dynamically for controlled unregistration in onCleared().
     */
    inner class AppReceiver : BroadcastReceiver() {
        /**
         * Runs on the main thread for a receiver registered without a handler, which is why it can
         * assign mUiManager.value directly.
         */
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive : ${intent.action}")
            when (intent.action) {
                START_MUSIC_PLAYER -> {
                    musicPlayerService.start()
                }
                SKIP_MEDIA -> {
                    // The sender must put the media id under "extra"; an intent without it throws
                    // NullPointerException here.
                    val mediaID = intent.getStringExtra("extra")!!
                    Log.d(TAG, "media to be skipped $mediaID")
                    skipMedia(mediaID)
                }
                RESTART_SIGNAGE -> {
                    mUiManager.value = UiState.RestartSignage
                }
                "com.evroza.booking.SCREEN_OFFLINE_TRANSITION" -> {
                    Log.d(TAG, "offline worker detected ...!: ")
                    // The offline state is re-evaluated from player data rather than trusted from
                    // the intent, which carries no payload that is read here.
                    onScreenOfflineBoundaryWork()
                }
            }
        }
    }

    private val mAppReceiver = AppReceiver()

    // Dynamically registered TIME_TICK receiver.
    private val timeTickReceiver = TimeTickReceiver()

    /**
     * -1 means no time-based restart has been recorded yet; shouldRestart treats that as "restart
     * allowed".
     */
    private var lastRestartTime: Long = -1

    inner class TimeTickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A restart needs sync > 0, the current minute divisible by resyncTime, and no active
            // offline window; shouldRestart then demands a full interval since the last one.
            // Example: resyncTime 10, last restart at 10:10, tick at 10:20 gives minute 20 % 10 ==
            // 0 and 10 elapsed minutes, so RestartSignage is emitted.
            if (intent.action == Intent.ACTION_TIME_TICK) {
                // Runs on every tick, before and independent of the sync-restart condition.
                restartManager.doRestart(appContext)
                val data = Playlist.playlist?.playerData()
                if (isSynced() && isRestart(rsyncTime()) &&
                    !ScreenOfflineHelper.shouldShowScreenOffline(data)
                ) {
                    viewModelScope.launch {
                        if (shouldRestart(rsyncTime())) {
                            mUiManager.value = UiState.RestartSignage
                        }
                    }
                }
            }
        }
    }

    /**
     * Read once at construction; used as the Crashlytics custom key and as the argument to Pusher
     * connect.
     */
    internal var hexCode: String = BasePref.INSTANCE.getString(CONSTANT.code.toString())

    /**
     * Assigned inside the init try block after the crash-key and crash-recovery steps; every later
     * use assumes that assignment succeeded.
     */
    private lateinit var mScheduleHandler: ScheduleWorkerHandler

    // Screen-offline state seen at the last check; null until first evaluated.
    private var lastScreenOfflineActive: Boolean? = null

    /**
     * The schedule handler is built before anything that schedules work, and receivers are
     * registered last; any exception is logged so construction of the ViewModel itself does not
     * fail.
     */
    init {
        try {
            // Set custom key for crash reporting
            FirebaseCrashlytics.getInstance().setCustomKey("hexCode", hexCode)

            // Recover media state left over from a previous crash
            MediaGuard.recoverFromCrash()

            mScheduleHandler = ScheduleWorkerHandler(application)
            mNetworkMonitoring.startMonitoring()
            initialPlayer()
            registerBroadCast()
            registerTimeTickReceiver()
        } catch (exception: Exception) {
            Log.e(TAG, "something went wrong with viewmode", exception)
        }
        // Forces the first eligible minute tick to be allowed to restart.
        lastRestartTime = -1
    }

    /**
     * Releases exactly what init and the session set up: the monitor, both dynamically registered
     * receivers, the schedule and offline workers, and the Pusher connection.
     */
    override fun onCleared() {
        super.onCleared()
        // Stop network monitoring
        mNetworkMonitoring.stopMonitoring()
        // Unregister dynamically registered receivers
        appContext.unregisterReceiver(mAppReceiver)
        appContext.unregisterReceiver(timeTickReceiver)
        // Cancel all active WorkManager jobs
        mScheduleHandler.cancelWorkers()
        mScheduleHandler.cancelScreenOfflineWorkers()
        // Disconnect Pusher
        mPusher.disconnect()
        Log.d(TAG, "onCleared:")
    }

    /**
     * Enqueues OfflineJobWorker under OFFLINE_WORK_NAME with REPLACE, so at most one such request
     * is pending; the CONNECTED constraint makes it wait until the device is online, and
     * startSession cancels it by the same name.
     */
    private fun callInactiveScreenApi() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED) // Only run if there's internet
            .build()

        val workRequest = OneTimeWorkRequestBuilder<OfflineJobWorker>()
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(appContext).enqueueUniqueWork(
            OFFLINE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }

    private fun initialPlayer() {
        Log.d(TAG, "Device details" + DeviceInfoUtils(appContext).details)
        // Reports connectivity once at startup; postValue is used so the state is delivered on the
        // main thread.
        viewModelScope.launch {
            val isNetworkAvailable = AppUtils.isNetworkAvailable()
            mUiManager.postValue(UiState.NetworkConnectivity(isNetworkAvailable))
        }
    }

    /**
     * 0 means never sent or reset after an offline attempt, so the next call always passes the
     * debounce.
     */
    private var lastAppInfoAt = 0L

    private fun sendAppInfo() {
        val now = System.currentTimeMillis()
        // The timestamp is taken before the network check. Example: sends at t=1000 and t=3500
        // differ by 2500 < 3000, so the second is skipped; at t=4500 it goes through.
        if (now - lastAppInfoAt < APP_INFO_DEBOUNCE_MS) {
            Log.d(TAG, "sendAppInfo skipped: sent ${now - lastAppInfoAt}ms ago")
            return
        }
        lastAppInfoAt = now
        viewModelScope.launch {
            // When offline, reset the debounce so the next attempt isn't blocked.
            if (AppUtils.isNetworkAvailable().not()) {
                // Without this reset, an offline attempt would block the network-available
                // callback's call for the next 3 s.
                lastAppInfoAt = 0L // reset so next network-change event fires immediately
                Log.w(TAG, "Network unavailable — skipping screen-app-info")
                return@launch
            }
            try {
                val deviceInfo = DeviceInfoUtils(appContext)
                val appName = appContext.getString(R.string.app_name)
                // The request runs on the IO dispatcher; any failure, including a network error,
                // is caught and only logged.
                val response = withContext(Dispatchers.IO) {
                    appInfoResult(appName, deviceInfo)
                }
                Log.d(TAG, "screen-app-info result $response")
            } catch (exception: Exception) {
                Log.e(TAG, "sendAppInfo: ", exception)
            }
        }
    }

    /**
     * True only when player data has offline_indicator == 1; a missing playlist or player data
     * throws inside the try and yields false.
     */
    fun offLineIndicator(): Boolean {
        var flag = false
        try {
            val pl = mPlaylist!!.playerData()!!
            if (pl.offline_indicator != null && pl.offline_indicator == 1) {
                flag = true
            }
        } catch (ex: Exception) {
        }
        return flag
    }

    // Watchdog pinger job, cancelled in endSession() or on the next startSession()
    private var pingJob: kotlinx.coroutines.Job? = null

    // Job reference for the running view-screen API call, used to deduplicate
    // concurrent requests.
    private var viewScreenJob: kotlinx.coroutines.Job? = null

    // Timestamp of the last view-screen fetch. Compared against
    // VIEW_SCREEN_DEBOUNCE_MS to debounce back-to-back calls.
    private var lastViewScreenAt = 0L

    // Set by startSession()/endSession(); network callbacks are ignored while false.
    @Volatile
    private var isForeground = false

    // Collapses back-to-back startSession() calls into a single run.
    private var lastSessionStartAt = 0L

    /** Register/reconnect with Pusher and send device info + session data. */
    fun startSession() {
        // The foreground flag, the Pusher connect and the worker cancellation happen before the
        // debounce check, so even a debounced second call reconnects. Example: calls at 0 and 1500
        // ms run the full session once; a call at 2500 ms runs it again.
        isForeground = true
        mPusher.connect(hexCode)
        // Cancel any pending OfflineJobWorker from the previous endSession().
        WorkManager.getInstance(appContext).cancelUniqueWork(OFFLINE_WORK_NAME)
        val now = System.currentTimeMillis()
        if (now - lastSessionStartAt < SESSION_START_DEBOUNCE_MS) {
            Log.d(TAG, "startSession ignored, called ${now - lastSessionStartAt}ms ago")
            return
        }
        lastSessionStartAt = now
        sendAppInfo() // screen-app-info
        pingJob?.cancel() // cancel old watchdog pinger
        // pingSender emits immediately, then every WATCH_DOG_TIMEOUT; the delay loop runs on IO
        // while pingWatchdog runs in the collector's main-thread context, and the loop ends only
        // when this job is cancelled.
        pingJob = viewModelScope.launch {
            pingSender().collect { pingWatchdog() }
        }
        // Either fetches fresh data or, inside the debounce window, replays the cached playlist.
        requestViewScreen("start session")
        try {
            // Restarts content polling; the previous polling job is cancelled inside.
            checkContentApiSchedule()
        } catch (ex: Exception) {
            Log.e(TAG, "startSession: ", ex)
        }
    }

    /**
     * Asynchronously calls the view-screen API, but only when no other view-screen
     * request is already in flight. If a request is already running, the call is
     * skipped and logged.
     */
    private fun requestViewScreen(reason: String) {
        // The in-flight check comes first, so a running fetch suppresses even the cached-playlist
        // restart below.
        viewScreenJob?.let {
            if (it.isActive) {
                Log.d(TAG, "requestViewScreen skipped ($reason): request already in flight")
                return
            }
        }

        // Debounce back-to-back fetches; restart the signage from the cached
        // playlist instead.
        val now = System.currentTimeMillis()
        // Example: a fetch at 10000 ms and a request at 12000 ms gives 2000 < 3000, so signage
        // restarts from cache; a request at 13500 ms fetches again.
        if (now - lastViewScreenAt < VIEW_SCREEN_DEBOUNCE_MS) {
            val sinceLast = now - lastViewScreenAt
            Log.w(TAG, "requestViewScreen skipped ($reason): fetched ${sinceLast}ms ago - restarting signage from cache")
            startSignage("$reason (fetch debounced)")
            return
        }
        // Set before the fetch starts, so a failed fetch still counts toward the debounce window.
        lastViewScreenAt = now

        viewScreenJob = viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { fetchViewScreen() }
                Log.d(TAG, "view screen fetched ($reason)")
                // A null body becomes an empty string, which handleViewScreenResponse ignores.
                handleViewScreenResponse(response.body()?.toString().orEmpty())
            } catch (ex: Exception) {
                // A cancelled fetch starts nothing.
                if (ex is CancellationException) throw ex
                Log.e(TAG, "requestViewScreen ($reason): ", ex)
                // Fallback playback only when a playlist was already captured by startSignage;
                // otherwise a failed fetch changes nothing on screen.
                if (mPlaylist != null) {
                    handleViewScreenError()
                }
            }
        }
    }

    /** Disconnect Pusher and enqueue the inactive-screen worker. */
    fun endSession() {
        // Cleared first so network callbacks arriving during and after shutdown are ignored.
        isForeground = false
        // Stop content polling.
        contentApiJob?.cancel()
        try {
            // The inactive-screen worker is enqueued before Pusher disconnects and the watchdog
            // pinger stops.
            callInactiveScreenApi()
            mPusher.disconnect()
            pingJob?.cancel()
            pingJob = null
        } catch (ex: Exception) {
            Log.e(TAG, "endSession: ", ex)
        }
    }

    /** Emits periodically to trigger the watchdog ping. */
    private fun pingSender(): Flow<Unit> = flow {
        // Infinite by design; the flow completes only through cancellation of the collecting job.
        while (true) {
            emit(Unit)
            delay(CONSTANT.WATCH_DOG_TIMEOUT)
        }
    }.flowOn(Dispatchers.IO)

    /** Send a broadcast to the watchdog app to indicate this app is alive. */
    internal fun pingWatchdog() {
        // setPackage makes the broadcast explicit, so only receivers in the named package get it.
        val intent = Intent("com.posterbooking.watchodg.ping").apply {
            setPackage("com.signage.watchdog") // Target watchdog explicitly
        }
        appContext.sendBroadcast(intent)
    }

    fun startSignage() {
        // Rebuilds Playlist from the string stored under CONSTANT.screenlist before playing, so
        // the cached screen list is used without a network fetch.
        Playlist.initialize(BasePref.INSTANCE.getString(CONSTANT.screenlist.toString()))
        startSignage("start session !!!")
    }

    internal fun startSignage(reason: String) {
        Log.d(TAG, "Calling startSignage method --- $reason")
        Log.d("TraceCrash", "startSignage: ")
        // Takes a fresh copy of the shared playlist on every call, so responses that re-initialise
        // Playlist are picked up here.
        mPlaylist = Playlist.playlist
        try {
            // When a screen-offline window is active, show a black screen
            // and don't start loading playlist media.
            val data = mPlaylist?.playerData()
            // Recorded so onScreenOfflineBoundaryWork can tell a real transition from an unchanged
            // state.
            val inOffline = ScreenOfflineHelper.shouldShowScreenOffline(data)
            lastScreenOfflineActive = inOffline
            if (inOffline) {
                Log.d(TAG, "Screen offline window active — black screen only")
                mUiManager.value = UiState.ScreenOffline
                // The finally block still runs on this return, but it schedules nothing because
                // the window is active.
                mScheduleHandler.scheduleScreenOfflineEnd(data)
                return
            }

            mPlaylist?.let {
                // Timezone choice: player data timezone, else the device default as a Joda id,
                // else "UTC" if that lookup throws.
                val timezoneID = try {
                    DateTimeZone.forTimeZone(TimeZone.getDefault()).id
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get default timezone, falling back to UTC", e)
                    "UTC"
                }
                val timezone = it.playerData()?.timezone ?: timezoneID
                Log.d(TAG, "Using timezone: $timezone")
                val schedule = it.schedules
                mScheduleHandler.scheduleWorkers(schedule, timezone)
            }

            // A null pair happens only when mPlaylist is null.
            val pair = mPlaylist?.hasPlayableMedia()
            if (pair == null) {
                Log.d(TAG, "no playable media found.")
                return
            }

            // Example: first false with second true shows the check-playlist label; first false
            // with second false shows the check-channel label.
            if (pair.first == false) {
                val label = appContext.getString(R.string.please_check_channel)
                val message = if (pair.second) {
                    appContext.getString(R.string.please_check_playlist)
                } else {
                    label
                }
                Log.w(TAG, "Please check playlist !!!")
                displayLabel(message)
                return
            }

            // Check for network availability and skip non-cache media
            if (!mNetworkMonitoring.isNetworkAvailable()) {
                // Without network only cached media can play; show the check-internet label if none is left
                val skipNoneCacheMedia = mPlaylist!!.skipNoneCachedMedia()
                // The list returned by skipNoneCachedMedia is checked again; if nothing cached
                // remains, the check-internet message appears only when offLineIndicator is on,
                // otherwise the screen is left as is.
                if (!mPlaylist!!.hasPlayableMedia(skipNoneCacheMedia)) {
                    if (offLineIndicator()) {
                        mUiManager.value = UiState.DisplayMessage(appContext.getString(R.string.check_internet_connection))
                    }
                    return
                }
            }

            if (mPlaylist == null) {
                Log.d(TAG, "startSignage null playlist found")
                return
            }
            // Rewinding before the loop makes every section start from its first media.
            mPlaylist?.rewind()
            // Each section with media gets its first item through nextMedia; empty sections are
            // only logged.
            mPlaylist!!.playlists().forEach {
                val totalMedia = mPlaylist!!.getMediaList(it)!!
                if (totalMedia.isNotEmpty()) {
                    nextMedia(it)
                } else {
                    Log.d(TAG, "empty list found $it")
                }
            }
        } finally {
            // Schedule the next screen-offline start unless a window is active now.
            if (ScreenOfflineHelper.shouldShowScreenOffline(mPlaylist?.playerData()).not()) {
                mScheduleHandler.scheduleScreenOfflineStart(mPlaylist?.playerData())
            }
        }
    }

    /**
     * Guards run in order: no playlist, active offline window, empty section, screen no longer
     * connected, no next media; only after all pass is ProcessNextMedia emitted.
     */
    fun nextMedia(playlist: Int) {
        Log.d("TraceCrash", "nextMedia: ")
        if (Playlist.playlist == null) {
            Log.d(TAG, "null playlist found stop process")
            return
        }
        // Screen-offline guard shared by every caller of nextMedia.
        if (ScreenOfflineHelper.shouldShowScreenOffline(Playlist.playlist?.playerData())) {
            lastScreenOfflineActive = true
            mUiManager.value = UiState.ScreenOffline
            mScheduleHandler.scheduleScreenOfflineEnd(Playlist.playlist?.playerData())
            return
        }

        // Reads mPlaylist, not the global checked above, so startSignage must have captured it
        // first.
        val totalMedia = mPlaylist!!.getMediaList(playlist)!!
        if (totalMedia.isEmpty()) {
            Log.d(TAG, "Null media found stop the process")
            val label = appContext.getString(R.string.please_check_playlist)
            displayLabel(label)
            return
        }

        // The connected flag is written by handleContentResponse and handleViewScreenResponse;
        // once false, the stored screen list is dropped and the main activity opened.
        if (!BasePref.INSTANCE.getBoolean(CONSTANT.connected.toString())) {
            BasePref.INSTANCE.remove(CONSTANT.screenlist.toString())
            mUiManager.value = UiState.OpenMainActivity
            return
        }

        val media = mPlaylist?.getNextMedia(playlist)
        if (media == null) {
            Log.d(TAG, "null media found can't display anything")
            return
        }

        mUiManager.value = UiState.ProcessNextMedia(media, playlist)

        // Runs once each time the last media of the playlist section is handed out.
        mPlaylist?.let { playlistObj ->
            val totalMedia = playlistObj.getMediaList(playlist)!!
            val size = totalMedia.size
            // Example: size 3 and getPtr 5 give 5 % 3 = 2 = size - 1, so the cycle is treated as
            // complete and logs are posted.
            if (size - 1 == playlistObj.getPtr(playlist) % size) {
                viewModelScope.launch {
                    Log.d(TAG, "playlist cycle completed")
                    postLogsIfOnline()
                }
            }
        }
    }

    /** Returns true if all media in the given playlist section is a web page. */
    fun isAllWebPages(playlist: Int): Boolean {
        // Throws if startSignage has never captured a playlist.
        return mPlaylist!!.isAllWebpages(playlist)
    }

    fun skipMedia(media: String) {
        // mediaToPlaylist returns -1 when no section holds that media id.
        val playlist = mPlaylist!!.mediaToPlaylist(media)
        if (playlist == -1) {
            Log.d(TAG, "Media not found against mediaID")
            return
        }
        // Rewinding after the skip makes nextMedia restart the section from its beginning.
        mPlaylist!!.skipInstagram(playlist, media)
        mPlaylist!!.rewind()
        nextMedia(playlist) // play next media from the list
    }

    fun skipWebPages(playlist: Int) {
        // Same sequence as skipMedia: skip, rewind, then play the section's next media.
        mPlaylist!!.skipWebPages(playlist)
        mPlaylist!!.rewind()
        Log.d(TAG, "skip webpages from the list")
        nextMedia(playlist) // play next media from the list
    }

    fun isPlaylistSizeOneChannelLayoutExists(): Boolean {
        var match = false
        // True only when there is exactly one section and player data has a channelLayout; missing
        // player data throws here.
        if (mPlaylist!!.playlists().size == 1) {
            val pl = mPlaylist!!.playerData()!!
            match = pl.channelLayout != null
        }
        return match
    }

    private fun isRestart(rsyncTime: Int): Boolean {
        try {
            val calendar = Calendar.getInstance()
            // Example: minute 30 with rsyncTime 15 gives 0, so true; a rsyncTime of 0 throws
            // ArithmeticException, which is caught and yields false.
            val minute = calendar.get(Calendar.MINUTE)
            if ((minute % rsyncTime) == 0) {
                return true
            }
        } catch (ex: Exception) {
        }
        return false
    }

    fun shouldRestart(intervalMin: Int): Boolean {
        val now = System.currentTimeMillis()
        // Whole minutes since the epoch; seconds are truncated away before comparing.
        val currentTime = now / (1000 * 60) // convert to minutes
        // Example: last restart at 10:00:40 and interval 10; at 10:10:00 the minute count is last
        // minute + 10, not less, so a restart is allowed.
        if (lastRestartTime != -1L && currentTime < (lastRestartTime / (1000 * 60)) + intervalMin) {
            return false
        }
        // Calling this records the restart, so a true result must be acted on.
        lastRestartTime = now
        return true
    }

    private fun isSynced(): Boolean {
        var match = false
        try {
            val pl = Playlist.playlist!!.playerData()!!
            // Any failure to read player data, including a missing playlist, yields false.
            match = pl.sync > 0
        } catch (ex: Exception) {
        }
        return match
    }

    private fun rsyncTime(): Int {
        // Default used when the playlist or player data is unavailable.
        var rsyncTime = 10
        try {
            val pl = Playlist.playlist!!.playerData()!!
            rsyncTime = pl.resyncTime
        } catch (ex: Exception) {
        }
        return rsyncTime
    }

    // Keeps the running content-polling job so it can be cancelled when a
    // new schedule is requested or the session ends.
    private var contentApiJob: kotlinx.coroutines.Job? = null

    /**
     * Ensures at most one polling loop: the old job is cancelled before a new one starts on IO.
     */
    private fun checkContentApiSchedule() {
        try {
            // Cancel any previous chain first so only one is alive at a time.
            contentApiJob?.cancel()
            // Poll the content API; the first request goes out immediately.
            var isFirstRun = true
            contentApiJob = viewModelScope.launch(Dispatchers.IO) {
                // A cancellation during delay ends the loop; one thrown inside the inner try is
                // caught and logged, but isActive is then false so the loop still ends.
                while (isActive) {
                    if (!isFirstRun) {
                        // Waits SCREEN_INFO_FREQUENCY milliseconds between polls, skipped only
                        // before the first request.
                        delay(CONSTANT.SCREEN_INFO_FREQUENCY.toLong())
                    }
                    isFirstRun = false
                    try {
                        val response = fetchContentResponse()
                        withContext(Dispatchers.Main) {
                            // A null body becomes an empty string. JSONObject then throws, and
                            // the error is caught and logged there. The switch to Main is needed
                            // because the handler sets LiveData values, which must happen on the
                            // main thread.
                            handleContentResponse(response.body().orEmpty())
                        }
                    } catch (ex: Exception) {
                        Log.e(TAG, "content api: ", ex)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "checkContentApiSchedule: ", ex)
        }
    }

    internal fun handleContentResponse(response: String) {
        try {
            // Requires a "vars" object with a boolean "connected"; a missing key throws
            // JSONException, which is logged and leaves all state unchanged.
            val jsonObject = JSONObject(response)
            val vars = jsonObject.getJSONObject("vars")
            val isConnected = vars.getBoolean("connected")
            // Stored before branching so nextMedia sees the latest value even if nothing else
            // changes.
            BasePref.INSTANCE.setBoolean(CONSTANT.connected.toString(), isConnected)
            Log.d(TAG, "is screen connected ? $isConnected")
            if (isConnected) {
                // A missing "data" key defaults to "[]", which handleViewScreenResponse treats as
                // no update.
                val data = jsonObject.optString("data", "[]")
                viewModelScope.launch { handleViewScreenResponse(data) }
            } else {
                Log.d(TAG, "screen is disconnecting show new screen code to user")
                removePlayerScreen()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "check_contentResponse exception -- : ", ex)
        }
    }

    internal fun handleViewScreenResponse(data: String) {
        // Empty and "[]" both leave the current playlist untouched.
        if (data.isEmpty()) {
            return // no data found to process further
        }
        if (data != "[]") {
            Log.d(TAG, "View screen response: ${data.length} chars")
            try {
                // The modified JSON, not the raw response, is what Gson parses and what Playlist
                // is built from.
                val modifiedResponse = PlaylistUtils.modifyJson(data)
                val gson = Gson()
                val viewScreen = gson.fromJson(modifiedResponse, ViewScreen::class.java)

                // Stop the music when the response has none.
                if (viewScreen.music.isEmpty()) {
                    musicPlayerService.stop()
                }

                val jsonObject = JSONObject(modifiedResponse)
                val hasSection = jsonObject.has("sections")
                // A null totalPlaylists skips this check; only an explicit 0 unpairs the screen.
                if (viewScreen.totalPlaylists != null && viewScreen.totalPlaylists == 0) {
                    removePlayerScreen()
                    return
                }
                if (hasSection) {
                    val sections = jsonObject.optString("sections")
                    // A response with sections but no section media shows the check-channel label
                    // and keeps the old playlist.
                    if (!Playlist.hasSectionMedia(sections)) {
                        val label = appContext.getString(R.string.please_check_channel)
                        displayLabel(label)
                        Log.d(TAG, "sections not found ...")
                        return
                    }
                }

                // Fragments are removed and the connected flag set before Playlist is replaced.
                mUiManager.value = UiState.RemoveFragments
                BasePref.INSTANCE.setBoolean(CONSTANT.connected.toString(), true)
                Playlist.initialize(modifiedResponse)
                // Runs 200 ms later on the main looper, after RemoveFragments has already been
                // dispatched to the screen.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        mUiManager.value = UiState.InitViews
                        startSignage("api response !!")

                        // Start the music when the response has one.
                        if (viewScreen.music.isNotEmpty()) {
                            musicPlayerService.start()
                        }
                        Log.d(TAG, "Initializing new playlist")
                    },
                    200
                )
                // Runs immediately, against the Playlist just initialised above, not after the
                // delayed restart.
                verifyContentCaching()
            } catch (ex: Exception) {
                Log.e(TAG, "Error handling view screen response", ex)
            }
        }
    }

    private fun verifyContentCaching() {
        // Non-cached content is handed to WorkContractor for sequential download; nothing happens
        // without a playlist or when all media is cached.
        Playlist.playlist?.let {
            val list: List<Content> = it.getNonCachedMedia()
            if (list.isNotEmpty()) {
                WorkContractor.get().downloadPlaylistMediaSequentially(list)
            }
        }
    }

    private fun displayLabel(message: String) {
        // The coroutine runs on viewModelScope's main dispatcher, which makes assigning .value
        // allowed.
        viewModelScope.launch {
            mUiManager.value = UiState.DisplayMessage(message)
        }
    }

    private fun removePlayerScreen() {
        // Clears both the stored screen list and the in-memory playlist so neither startSignage
        // overload can replay the old content.
        BasePref.INSTANCE.remove(CONSTANT.screenlist.toString())
        Playlist.initialize("")
        mUiManager.value = UiState.OpenMainActivity
        Log.d(TAG, "handleNull or empty media ")
    }

    fun verifyClearCache(playerData: PlayerData) {
        // Cache clearing finishes before caching is re-checked, since both run in order inside one
        // coroutine.
        viewModelScope.launch {
            Log.d(TAG, "verifyClearCache: $playerData")
            clearCacheIfRequested(playerData)
            verifyContentCaching()
        }
    }

    private fun handleViewScreenError() {
        // After a failed fetch, only sections made entirely of web pages are restarted, and only
        // while the network is up.
        mPlaylist!!.playlists().forEach {
            if (mPlaylist!!.isAllWebpages(it) && AppUtils.isNetworkAvailable(appContext)) {
                mPlaylist!!.rewind()
                nextMedia(it)
            }
        }
    }

    /**
     * Pusher connection callbacks.
     */
    override fun onConnected() {
        Log.d(TAG, "pusher client connected successfully.")
    }

    override fun onDisconnected() {
        Log.d(TAG, "pusher client disconnected successfully: ")
    }

    override fun onContentReceived() {
        Log.d(TAG, "pusher content received")
        // A push triggers one immediate content fetch outside the polling loop; the fetch runs on
        // IO and the response is handled on the main thread.
        viewModelScope.launch {
            try {
                if (AppUtils.isNetworkAvailable()) {
                    val response = withContext(Dispatchers.IO) {
                        fetchContentResponse()
                    }
                    Log.d(TAG, "checkContentAPIResponse: ${response.body()}")
                    handleContentResponse(response.body().orEmpty())
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Error fetching content: ", ex)
            }
        }
    }

    // Pending debounced reaction to a network loss.
    private var networkLostJob: kotlinx.coroutines.Job? = null

    override fun onNetworkAvailable() {
        // Cancelled even in the background so a pending network-lost restart never fires after
        // connectivity returns.
        networkLostJob?.cancel()
        if (!isForeground) {
            Log.d(TAG, "onNetworkAvailable ignored: screen is in the background")
            return
        }
        viewModelScope.launch {
            mUiManager.value = UiState.NetworkConnectivity(true)
            // Check reachability on IO before refreshing.
            val reachable = withContext(Dispatchers.IO) { AppUtils.isNetworkAvailable() }
            if (reachable) {
                // Refresh the playlist from the server once internet returns.
                // Coalescing happens inside requestViewScreen.
                requestViewScreen("network available")
                // requestViewScreen and sendAppInfo apply their own in-flight and debounce guards,
                // so repeated callbacks are coalesced there.
                sendAppInfo()
            }
        }
    }

    override fun onNetworkLost() {
        if (!isForeground) {
            Log.d(TAG, "onNetworkLost ignored: screen is in the background")
            return
        }
        viewModelScope.launch {
            // The screen is told immediately; only the signage restart is delayed.
            mUiManager.value = UiState.NetworkConnectivity(false)
        }

        networkLostJob?.cancel()
        // Example: loss at 0 ms and return at 1000 ms cancel this job in onNetworkAvailable; if
        // the network is still down at 2500 ms, signage restarts.
        networkLostJob = viewModelScope.launch {
            // Debounce short network flaps
            delay(NETWORK_LOST_DEBOUNCE_MS)

            // Only restart the signage if the network is still down
            if (!mNetworkMonitoring.isNetworkAvailable()) {
                handleNonCachedMedia()
            } else {
                Log.w(TAG, "onNetworkLost: network already back - skipping signage restart")
            }
        }
    }

    private fun handleNonCachedMedia() {
        Log.d("TraceCrash", "handleNonCachedMedia:")
        // Restart the signage so non-cached media is skipped while offline.
        startSignage("non-cached media found !!!")
    }

    /**
     * Handles a screen-offline window starting or ending, signalled by the
     * SCREEN_OFFLINE_TRANSITION broadcast.
     */
    private fun onScreenOfflineBoundaryWork() {
        // Compares the current state with the last seen one; a null or unchanged previous state
        // only records it, a change to active shows the black screen and schedules its end, and a
        // change to inactive clears fragments and restarts signage.
        val data = Playlist.playlist?.playerData()
        val nowActive = ScreenOfflineHelper.shouldShowScreenOffline(data)
        val previous = lastScreenOfflineActive
        if (previous == null || previous == nowActive) {
            lastScreenOfflineActive = nowActive
        } else {
            lastScreenOfflineActive = nowActive
            if (nowActive) {
                // Window started: show the black screen and schedule its end.
                mUiManager.postValue(UiState.ScreenOffline)
                mScheduleHandler.scheduleScreenOfflineEnd(data)
            } else {
                // Window ended: clear fragments and restart the signage.
                mUiManager.postValue(UiState.RemoveFragments)
                viewModelScope.launch { startSignage("screen offline window ended") }
            }
        }
        // Runs whenever no window is active, whether or not a transition happened, so the next
        // start is always scheduled.
        if (!nowActive) mScheduleHandler.scheduleScreenOfflineStart(data)
    }

    /**
     * Register the app-level broadcast receiver.
     */
    private fun registerBroadCast() {
        // The four actions handled by AppReceiver; registration happens once in init and is undone
        // in onCleared.
        val filter = IntentFilter().apply {
            addAction(START_MUSIC_PLAYER)
            addAction(SKIP_MEDIA)
            addAction(RESTART_SIGNAGE)
            addAction("com.evroza.booking.SCREEN_OFFLINE_TRANSITION")
        }
        // Not exported on every version (before API 33 through the app's own receiver
        // permission), so SKIP_MEDIA and the other actions must come from this app.
        ContextCompat.registerReceiver(appContext, mAppReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Register ACTION_TIME_TICK on its own receiver.
     */
    private fun registerTimeTickReceiver() {
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime, so this receiver
        // cannot be declared in the manifest.
        val filter = IntentFilter().apply { addAction(Intent.ACTION_TIME_TICK) }
        // From API 26 the overload taking a flags argument is used to mark the receiver not
        // exported; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.registerReceiver(timeTickReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(timeTickReceiver, filter)
        }
    }

    companion object {
        const val TAG = "PlayerScreenViewModel"

        // Local/explicit broadcast intend actions
        const val START_MUSIC_PLAYER = "com.evroza.booking.START_MUSIC"
        /**
         * Receivers of this action read the media id from the "extra" string.
         */
        const val SKIP_MEDIA = "com.evroza.booking.SKIP_MEDIA"
        const val RESTART_SIGNAGE = "com.evroza.booking.RESTART_SIGNAGE"

        // Debounce windows for rapid-fire lifecycle / network / playlist events.
        private const val SESSION_START_DEBOUNCE_MS = 2_000L
        /**
         * View-screen fetches and app-info sends share a 3 s window; session starts use a shorter
         * 2 s window.
         */
        private const val VIEW_SCREEN_DEBOUNCE_MS = 3_000L
        private const val APP_INFO_DEBOUNCE_MS = 3_000L
        // Only restart on REALLY lost network (skip flaps)
        private const val NETWORK_LOST_DEBOUNCE_MS = 2_500L

        // WorkManager name for the screen-offline server notification worker.
        private const val OFFLINE_WORK_NAME = "OfflineJobWorker_Unique"
    }
}
