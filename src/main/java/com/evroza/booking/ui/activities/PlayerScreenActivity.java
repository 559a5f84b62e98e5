/*
 * Runs a full-screen signage player that shows playlist media in one or two fragment containers,
 * which a guideline splits at a configured percentage. onCreate picks the layout, reports device
 * details and registers a broadcast receiver. onResume connects a push client, registers a
 * once-a-minute time-tick receiver, asks the server for the screen's content and status, starts
 * playback from the shared Playlist and schedules periodic polls; onPause undoes most of this.
 * Server replies come back to onResponse keyed by an API tag, and a changed screen definition
 * re-initializes the Playlist, rebuilds the views and restarts playback, while nextMedia advances
 * each playlist by replacing its container's fragment.
 */
package com.evroza.booking.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.evroza.booking.R;
import com.evroza.booking.model.ViewScreen;
import com.evroza.booking.player.MediaFactory;
import com.evroza.booking.player.PlayerLogsManager;
import com.evroza.booking.player.playlist.IPlaylistController;
import com.evroza.booking.player.playlist.Playlist;
import com.evroza.booking.player.playlist.media.Media;
import com.evroza.booking.player.playlist.media.PlayerData;
import com.evroza.booking.receiver.AppReceiver;
import com.evroza.booking.receiver.IAppReceiver;
import com.evroza.booking.receiver.NetworkReceiver;
import com.evroza.booking.receiver.ServerContactReceiver;
import com.evroza.booking.repository.local.prefrences.BasePref;
import com.evroza.booking.repository.network.advanced.ApiService;
import com.evroza.booking.repository.network.advanced.Observer.INetworkObserver;
import com.evroza.booking.repository.network.advanced.Observer.NetWorkObserver;
import com.evroza.booking.repository.network.advanced.RetrofitClient;
import com.evroza.booking.repository.network.client.PusherClient;
import com.evroza.booking.repository.network.downloader.WorkContractor;
import com.evroza.booking.services.MusicPlayerService;
import com.evroza.booking.ui.fragments.BaseFragment;
import com.evroza.booking.ui.fragments.ExoPlayerFragment;
import com.evroza.booking.ui.fragments.ImageFragment;
import com.evroza.booking.ui.fragments.MessageFragment;
import com.evroza.booking.ui.fragments.WebViewFragment;
import com.evroza.booking.util.AppUtils;
import com.evroza.booking.util.CONSTANT;
import com.evroza.booking.util.DeviceInfoUtils;
import com.evroza.booking.util.helper.AnimationHandler;
import com.evroza.booking.util.helper.RestartManager;
import com.evroza.booking.util.helper.splitscreen.DynamicLayoutHelper;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Listens to the push client, drives the playlists as their controller, handles app broadcasts and
 * tagged network replies, and observes connectivity changes through java.util.Observer.
 */
public class PlayerScreenActivity extends BaseActivity
        implements PusherClient.IPusherClient, IPlaylistController, IAppReceiver, INetworkObserver, Observer {

    private static final String TAG = "PlayerScreenActivity";
    /**
     * Built with this activity as its listener; it is registered in onCreate and unregistered in
     * onDestroy, so it lives for the whole activity, unlike the time-tick receiver that is tied to
     * onResume and onPause.
     */
    private final AppReceiver mAppReceiver = new AppReceiver(this);
    /**
     * Shared observer for the tagged calls; their results come back to onResponse or onError with
     * the tag string passed in.
     */
    private final NetWorkObserver mObserver = new NetWorkObserver();
    private final ApiService mService = RetrofitClient.getApiService();
    /**
     * Created directly rather than bound. It starts when the screen definition has music and stops
     * in onStop or when the music list arrives empty.
     */
    private final MusicPlayerService musicPlayerService = new MusicPlayerService();
    private ConstraintLayout mRootLayout;
    /**
     * The view fields below are reassigned on every initActivityViews call, because the footer
     * layout and the default layout use different view ids.
     */
    private Guideline mDivider;
    private FrameLayout mPrimaryContainer;
    private FrameLayout mSecondaryContainer;
    /**
     * Set by startSignage from Playlist.getPlaylist(); nextMedia and the response handlers read
     * this field, not the singleton, so startSignage must run before them.
     */
    private Playlist mPlaylist;
    private ImageView mNoInternet;
    private PusherClient mClient;
    private ServerContactReceiver mServerContactReceiver;
    /**
     * Handles to the two interval polls; both are disposed in onPause and before rescheduling, so
     * only one of each runs at a time.
     */
    private Disposable mContentApiDispose;
    private Disposable mScreenActiveDispose;
    private View mOverlayView;
    private TextView mWatermark;

    public static int mainLayoutID;
    public static int primaryLayoutID;
    public static int secondaryLayoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which initActivityViews calls on the next line;
        // requesting a window feature after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initActivityViews();
        DeviceInfoUtils utils = new DeviceInfoUtils(this);
        Log.d(TAG, "Device details" + utils.getDetails().toString());
        // The stored screen code identifies this device in every API call.
        String code = BasePref.getINSTANCE().getString(CONSTANT.code.toString());

        if (AppUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "Network is available calling postAppInfo API");
            // post is fire-and-forget, so this reply does not reach onResponse through a tag as
            // the observer calls do.
            mObserver.post(
                    mService.postAppInfo(code, this.getString(R.string.app_name), "6.15.0", utils.getDetails().toString())
            );
        } else
            Log.w(TAG, "Network is unavailable failed to call postAppInfo API");
        // Registered once here and paired with the unregister in onDestroy.
        registerBroadCast();
    }

    /**
     * Chooses the layout from DynamicLayoutHelper: first is the guideline percent and second is
     * the layout name. Either footer variant uses the footer layout and every other name uses the
     * default one. It is called again after Playlist.initialize, so a new screen definition can
     * switch layouts.
     */
    private void initActivityViews() {
        Pair<Float, String> layoutConfigurations = DynamicLayoutHelper.getLayoutConfigurations();

        if (layoutConfigurations.second.equals(CONSTANT.landscape_main_footer.toString()) ||
                layoutConfigurations.second.equals(CONSTANT.landscape_split_horizontally.toString())) {

            setContentView(R.layout.playerscreen_mainfooter);
            mDivider = findViewById(R.id.dividerGuideLine_footer);
            mDivider.setGuidelinePercent(layoutConfigurations.first);
            mPrimaryContainer = findViewById(R.id.main_fragment_container_footer);
            mSecondaryContainer = findViewById(R.id.secondary_fragment_container_footer);
            mRootLayout = findViewById(R.id.main_constrainLayout_footer);
            mOverlayView = findViewById(R.id.overlay_footer);
            mNoInternet = findViewById(R.id.no_internet_footer);
            mWatermark = findViewById(R.id.preview_watermark_footer);

        } else {
            setContentView(R.layout.playerscreen);
            mDivider = findViewById(R.id.dividerGuideLine);
            mDivider.setGuidelinePercent(layoutConfigurations.first);
            Log.d(TAG, "Applying percentage " + layoutConfigurations);
            mPrimaryContainer = findViewById(R.id.main_fragment_container);
            mSecondaryContainer = findViewById(R.id.secondary_fragment_container);
            mRootLayout = findViewById(R.id.main_constrainLayout);
            mOverlayView = findViewById(R.id.overlay);
            mNoInternet = findViewById(R.id.no_internet);
            mWatermark = findViewById(R.id.preview_watermark);
        }
        // Reading player data may throw when no playlist is loaded; the exception is only logged
        // and the views stay as set above.
        try {

            PlayerData data = Playlist.getPlaylist().playerData();
            // May restart the whole app before the watermark is applied.
            verifyClearCache(data);
            Log.d(TAG, "isClearData " + data.getClearData());
            updateWaterMark(data);
        } catch (Exception e) {
            Log.e(TAG, "initActivityViews: ", e.getCause());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        try {
            // A new receiver is created on each resume so the instance that onPause unregisters is
            // always the one registered here.
            mServerContactReceiver = new ServerContactReceiver();
            IntentFilter filter = new IntentFilter();
            // ACTION_TIME_TICK arrives once a minute and only reaches receivers registered at
            // runtime. This one is paired with the unregister in onPause.
            filter.addAction(Intent.ACTION_TIME_TICK);
            registerReceiver(mServerContactReceiver, filter);
            Log.d(TAG, "ServerContactReceiver registered successfully");
        } catch (Exception e) {
            Log.e(TAG, "receiver registration failed --- > ", e);
        }
        // Tags crash reports with this screen's code.
        FirebaseCrashlytics.getInstance().setCustomKey("code", AppUtils.getCode());
        // A new push client is created on every resume and disconnected in onPause.
        mClient = new PusherClient(this);
        String code = BasePref.getINSTANCE().getString(CONSTANT.code.toString());
        mClient.connect(code);
        Log.d(TAG, "Activity onResume condition");
        if (AppUtils.isNetworkAvailable(this)) {

            Log.d(TAG, "Network is available calling view_screen API--");
            // These replies arrive later through onResponse; a view_screen reply with media
            // re-initializes the playlist and restarts playback that startSignage below has
            // already begun.
            mObserver.observer(mService.getViewScreen(AppUtils.getCode()), "view_screen", this);
            mObserver.observer(mService.postScreenStatus(AppUtils.getCode()), "screen_active", this);
        } else
            Log.w(TAG, "Network is unavailable failed to call view_screen API--");
        // Plays whatever playlist is already stored, from the start, without waiting for the
        // server.
        startSignage(true);
        // This runs on every resume, but java.util.Observable ignores an observer that is already
        // added, so repeated resumes do not stack callbacks.
        NetworkReceiver.getObservable().addObserver(this);
        checkContentApiSchedule();
        screenActiveApiSchedule();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (AppUtils.isNetworkAvailable(this)) {
            new NetWorkObserver().post(mService.postScreenInactive(AppUtils.getCode()));
        }
        stopSignage();
        if (mContentApiDispose != null && !mContentApiDispose.isDisposed()) {
            mContentApiDispose.dispose();
        }
        if (mScreenActiveDispose != null && !mScreenActiveDispose.isDisposed()) {
            mScreenActiveDispose.dispose();
        }
        try {
            if (mServerContactReceiver != null) {
                unregisterReceiver(mServerContactReceiver);
            }
            Log.d(TAG, "unRegistered successfully");
        } catch (Exception e) {
            Log.e(TAG, "unRegisterReceiver throwing exception --- > ", e);
        }

        if (mClient != null) {
            mClient.disconnect();
        }
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onStop() {
        if (musicPlayerService != null) {
            musicPlayerService.stop();
        }
        Log.d(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkReceiver.getObservable().deleteObserver(this);
        if (mAppReceiver != null)
            unregisterReceiver(mAppReceiver);
    }

    @Override
    public void stopSignage(String message) {
        Log.d(TAG, "stopSignage: " + message);
        getSupportFragmentManager()
                .beginTransaction()
                .add(mPrimaryContainer.getId(), MessageFragment.newInstance(message))
                .commitAllowingStateLoss();
    }

    /**
     * Removes the current fragment from each container, one transaction per container.
     * findFragmentById returns only the most recently added fragment in a container, so a message
     * added over media leaves the media fragment underneath.
     */
    private void stopSignage() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(mPrimaryContainer.getId());

        if (fragment != null) {
            Log.d(TAG, "fragment found removing fragments");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }

        Fragment fragment1 = fm.findFragmentById(mSecondaryContainer.getId());

        if (fragment1 != null) {
            Log.d(TAG, "fragment found removing fragments2");
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment1);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onMusicReceived() {
        Log.d(TAG, "onMusicReceived: ");
        musicPlayerService.start();
    }

    @Override
    public void skipMedia(String message) {
        int playlistID = mPlaylist.mediaToPlaylist(message);
        if (playlistID == -1) {
            Log.d(TAG, "Media not found against mediaID");
            return;
        }
        mPlaylist.skipInstagram(playlistID, message);
        mPlaylist.rewind();
        nextMedia(playlistID);
    }

    @Override
    public void restartPlaylist() {
        stopSignage();
        startSignage(true);
    }

    @Override
    public void startSignage(boolean fromStart) {
        Log.d(TAG, "Calling startSignage method ---");
        mPlaylist = Playlist.getPlaylist();
        if (mPlaylist == null) {
            Log.d(TAG, "startSignage null playlist found");
            return;
        }
        if (fromStart) {
            mPlaylist.rewind();
        }

        for (int playlistID : mPlaylist.playlists()) {
            if (mPlaylist.getMediaList(playlistID).size() > 0) {
                nextMedia(playlistID);
            } else
                Log.d(TAG, "empty list found " + playlistID);
        }
        Log.d(TAG, "DS Started...");
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "Echo connected: ");
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "Echo disconnected: ");
    }

    @Override
    public void onContentReceived() {
        Log.d(TAG, "Echo contentReceived: ");
        if (AppUtils.isNetworkAvailable(this)) {
            Log.d(TAG, "Internet is available calling check_content API");
            mObserver.observer(mService.getCheckContent(BasePref.getINSTANCE()
                    .getString(CONSTANT.code.toString())), "check_content", this);
        } else
            Log.w(TAG, "Internet is unavailable failed to call check_content API");
    }

    @Override
    public void nextMedia(int playlistID) {

        if (Playlist.getPlaylist() == null) {
            Log.d(TAG, "null playlist found stop process");
            return;
        }
        // The result of freeMemory is ignored; the collection only runs on a computation thread so
        // the UI thread does not wait for it.
        Single.fromCallable(
                () -> freeMemory()
        ).subscribeOn(Schedulers.computation()).observeOn(Schedulers.io()).subscribe();

        Log.d(TAG, "Calling nextMedia method");

        // The flag is written by check_contentResponse and view_screenResponse. When it is false
        // the stored screen list is dropped and the app goes back to MainActivity.
        if (!BasePref.getINSTANCE().getBoolean(CONSTANT.connected.toString())) {
            BasePref.getINSTANCE().remove(CONSTANT.screenlist.toString());
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Advances the playlist's pointer, so the pointer read below already counts this item.
        Media media = mPlaylist.getNextMedia(playlistID);

        int sizeOfMedia = mPlaylist.getMediaList(playlistID).size();
        int pointer = mPlaylist.getPtr(playlistID);
        // Player logs are posted once per full pass. With 4 items, pointers 4, 8 and 12 give a
        // remainder of 0 and post, while 5, 6 and 7 do not.
        if (pointer % sizeOfMedia == 0)
            PlayerLogsManager.post();

        Log.d(TAG, "nextMedia: " + mPlaylist.getPtr(playlistID));

        // An item that cannot be resolved is skipped by recursing to the next one, which moves the
        // pointer again.
        if (media == null) {
            nextMedia(playlistID);
            Log.d(TAG, "nextMedia null found");
            return;
        }

        Log.d(TAG, "nextMedia: " + media);

        // Asks whether the playlist treats this content as downloadable; image and video fragments
        // get setCached(false) in that case.
        boolean isCached = Playlist.getPlaylist().hasDownloadableMedia(media.getContent());
        BaseFragment baseFragment = MediaFactory.create(media, playlistID);

        // Web pages cannot play offline. If every item is a web page a message replaces playback;
        // otherwise web pages are removed from this playlist, all pointers rewind and the next
        // item is tried.
        if (baseFragment instanceof WebViewFragment && !AppUtils.isNetworkAvailable(this)) {
            boolean webpages = mPlaylist.isAllWebpages(playlistID);
            if (webpages) {
                stopSignage(getString(R.string.check_internet_connection));
                Log.d(TAG, "Playlist contains all webpages");
            } else {
                mPlaylist.skipWebPages(playlistID);
                mPlaylist.rewind();
                Log.d(TAG, "skip webpages from the list");
                nextMedia(playlistID);
            }

            return;
        }

        if (baseFragment instanceof ImageFragment && isCached) {
            ((ImageFragment) baseFragment).setCached(false);
        } else if (baseFragment instanceof ExoPlayerFragment && isCached) {
            ((ExoPlayerFragment) baseFragment).setCached(false);
        }

        baseFragment.addPlaylistController(this);

        // "random" is swapped for a concrete name before the checks below. Slide animations go
        // onto the transaction and clear animate, so the container is not animated a second time;
        // every other name is applied to the container after the commit.
        String animation = media.getPlayerData().getAnimation();
        Log.d(TAG, "nextMedia animation " + animation);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        boolean animate = true;
        if (animation.equals("random")) {
            animation = AnimationHandler.generateRandom();
        }
        Log.d(TAG, "nextMedia: " + AnimationHandler.doAnimation());
        if (AnimationHandler.doAnimation()) {
            Log.d(TAG, "Play animation " + animation);
            if (animation.equals("slide-left")) {
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
                animate = false;
            } else if (animation.equals("slide-right")) {
                transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
                animate = false;
            }
        }
        // Playlist 0 normally uses the primary container. When there is a single playlist with a
        // channel layout and DynamicLayoutHelper reports a non-primary section, it uses the
        // secondary container instead. Any other playlist id goes to the secondary container.
        if (playlistID == 0) {
            int layoutID = mPrimaryContainer.getId();
            if (mPlaylist.playlists().size() == 1 && mPlaylist.playerData().getChannelLayout() != null) {
                Log.d(TAG, "channel layout with one sections found");
                if (!DynamicLayoutHelper.isPrimarySection())
                    layoutID = mSecondaryContainer.getId();
            }
            baseFragment.isPrimary = true;
            // replace removes the item that was showing in the container, so only one media
            // fragment per container stays attached.
            transaction.replace(layoutID, baseFragment);
        } else {

            baseFragment.isPrimary = false;
            transaction.replace(mSecondaryContainer.getId(), baseFragment);
        }

        transaction.commitAllowingStateLoss();

        if (AnimationHandler.doAnimation() && animate) {
            if (playlistID == 0)
                AnimationHandler.animate(mPrimaryContainer, animation);
            else
                AnimationHandler.animate(mSecondaryContainer, animation);
            Log.d(TAG, "nextMedia animation is --- " + animation);
        }

        Log.d(TAG, "FragmentsSize - > : " + getSupportFragmentManager().getFragments().size());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Listens for five app-defined actions. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
     * out, and each matching intent goes to mAppReceiver, which holds this activity as its
     * listener.
     */
    private void registerBroadCast() {
        Log.d(TAG, "Calling registerBroadCast method ---");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evroza.booking.START_SIGNAGE");
        filter.addAction("com.evroza.booking.STOP_SIGNAGE");
        filter.addAction("com.evroza.booking.START_PLAYER");
        filter.addAction("com.evroza.booking.RESTART_PLAYLIST");
        filter.addAction("com.evroza.booking.SKIP_MEDIA");
        ContextCompat.registerReceiver(this, mAppReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResponse(String response, String apiName) {
        switch (apiName) {
            case "app_info":
                Log.d(TAG, "onResponse: " + response);
                break;
            case "view_screen":
                view_screenResponse(response, response);
                break;
            case "screen_status":
                Log.d(TAG, "post_screen_status: " + response);
                break;
            case "check_content":
                check_contentResponse(response);
        }
        Log.d(TAG, apiName + response);
    }

    @Override
    public void onError(Throwable throwable, String tag) {

        if (mPlaylist == null || mPlaylist.playlists() == null)
            return;

        for (int playlistID : mPlaylist.playlists()) {
            if (tag.equals("view_screen") && Playlist.getPlaylist() != null) {
                if (mPlaylist.isAllWebpages(playlistID) && AppUtils.isNetworkAvailable(this)) {
                    mPlaylist.rewind();
                    nextMedia(playlistID);
                }
            }
            Log.d(TAG, "API failure --- > " + tag + "cause ---> " + throwable.getMessage());
        }
    }

    /**
     * Stores vars.connected, so the next nextMedia call sees it. When it is false the app returns
     * to MainActivity; when it is true the data field is handled as a view_screen reply. A missing
     * key throws a JSON exception, which is logged, and nothing else changes.
     */
    private void check_contentResponse(String response) {
        Log.d(TAG, "check_contentResponse function calling for json " + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject vars = jsonObject.getJSONObject("vars");
            boolean isConnected = vars.getBoolean("connected");
            BasePref.getINSTANCE().setBoolean(CONSTANT.connected.toString(), isConnected);
            if (!isConnected) {
                Log.d(TAG, "screen disconnected");
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            if (isConnected) {
                String string = new JSONObject(response).getString("data");
                view_screenResponse(string, response);
            }
        } catch (Exception e) {
            Log.e(TAG, "check_contentResponse: ", e);
        }
        Log.d(TAG, "onContentReceived: " + response);
    }

    /**
     * json is the screen definition and response is the full body that Playlist.initialize parses.
     * An empty JSON array means nothing changed. Any parse or null error is caught and logged, and
     * the current playback is left alone.
     */
    private void view_screenResponse(String json, String response) {

        if (json.equals("[]"))
            return;

        Log.d(TAG, "view_screenResponse for json " + json);
        try {

            ViewScreen screen = new Gson().fromJson(json, ViewScreen.class);

            // An empty music list stops background music; a non-empty list restarts it only after
            // a new playlist is loaded below.
            if (screen.getMusic().isEmpty()) {
                musicPlayerService.stop();
            }
            Log.d(TAG, "music --- " + screen.getMusic());

            // This is true whenever the key exists, even if its sections hold no media; the check
            // below handles that case.
            boolean hasSectionMedia = new JSONObject(json).has("sections");

            boolean hasMedia = screen.getAllFiles() != null && screen.getAllFiles().size() != 0;

            Log.d(TAG, "hasMedia ---> " + hasMedia);
            Log.d(TAG, "hasSections ---> " + hasSectionMedia);
            if (hasMedia || hasSectionMedia) {

                // Sections exist but none carry media: the stored list and the Playlist are
                // cleared, the views are rebuilt and a message is shown.
                if (hasSectionMedia && !Playlist.hasSectionMedia(new JSONObject(json).getString("sections"))) {
                    BasePref.getINSTANCE().remove(CONSTANT.screenlist.toString());
                    stopSignage();
                    Playlist.initialize(null);
                    initActivityViews();
                    stopSignage(getString(R.string.please_check_channel));
                    Log.d(TAG, "No media in sections");
                    return;
                }

                // The old fragments are removed before the shared Playlist is replaced. The views
                // are rebuilt before startSignage, so nextMedia places items in the containers of
                // the layout that the new data selects.
                stopSignage();
                Playlist.initialize(response);
                initActivityViews();
                startSignage(true);
                // Queues downloads for each playlist after playback has started from the new data.
                for (int playlistID : mPlaylist.playlists())
                    downloadNewMedia(playlistID);
                if (!screen.getMusic().isEmpty())
                    musicPlayerService.start();
                Log.d(TAG, "initializing new playlist ");
                return;
            }
            // With no file list or playlist count there is nothing left to decide.
            if (screen.getAllFiles() == null || screen.getTotalPlaylists() == null)
                return;
            BasePref.getINSTANCE().setBoolean(CONSTANT.connected.toString(), true);
            // No playlists left means the screen has nothing assigned, so the app returns to
            // MainActivity with the stored list cleared.
            if (screen.getTotalPlaylists() == 0) {
                Log.d(TAG, "total playlist 0 ---");
                BasePref.getINSTANCE().remove(CONSTANT.screenlist.toString());
                Playlist.initialize(null);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else if (screen.getAllFiles().size() == 0) {
                Log.d(TAG, "Files count == 0 ---");
                BasePref.getINSTANCE().remove(CONSTANT.screenlist.toString());
                Playlist.initialize(null);
                stopSignage(getString(R.string.please_check_playlist));
                Log.d(TAG, "Empty playlist found");
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "view_screenResponse: " + e);
        }
    }

    /**
     * Queues a background download for each item in the playlist that the Playlist reports as
     * downloadable.
     */
    private void downloadNewMedia(int sendID) {
        if (Playlist.getPlaylist() != null) {
            for (Media media : Playlist.getPlaylist().getMediaList(sendID)) {
                if (Playlist.getPlaylist().hasDownloadableMedia(media.getContent())) {
                    WorkContractor.get().downloadPlaylistMedia(media.getContent());
                }
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        boolean isConnected = NetworkReceiver.isConnected(this);
        Log.d(TAG, "onConnectionChange - > " + isConnected);
        if (isConnected) {
            NetworkReceiver.isInternetStableRx().subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                    .subscribe((aBoolean, throwable) -> {
                        if (!Boolean.TRUE.equals(aBoolean)) return;
                        Log.d(TAG, "internet is stable now ");
                        Log.d(TAG, "Connection state changed connecting for screen_status API");
                        mObserver.observer(mService.getViewScreen(AppUtils.getCode()), "view_screen", PlayerScreenActivity.this);
                    });
        }
        mNoInternet.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns false only if one of the collection calls throws.
     */
    private Boolean freeMemory() {

        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Any earlier poll is disposed first so only one runs. The first tick comes 10 minutes after
     * scheduling and then every 10 minutes.
     */
    private void checkContentApiSchedule() {

        if (mContentApiDispose != null && !mContentApiDispose.isDisposed()) {
            mContentApiDispose.dispose();
        }
        mContentApiDispose = io.reactivex.Observable.interval(10, TimeUnit.MINUTES)
                .observeOn(Schedulers.io())
                .subscribe(this::executeContentApi, this::handleErrorContentApi);
    }

    /**
     * Same pattern as the content poll, at a 20-minute interval.
     */
    private void screenActiveApiSchedule() {
        if (mScreenActiveDispose != null && !mScreenActiveDispose.isDisposed()) {
            mScreenActiveDispose.dispose();
        }
        mScreenActiveDispose = io.reactivex.Observable.interval(20, TimeUnit.MINUTES)
                .observeOn(Schedulers.io())
                .subscribe(this::executeScreenActiveApi, this::handleErrorScreenActiveApi);
    }

    /**
     * Polls check_content only while the push client is disconnected, so push events and this poll
     * do not both fetch content.
     */
    private void executeContentApi(Long l) {
        Log.d(TAG, "execute check content api");
        if (!mClient.isConnected()) {
            if (AppUtils.isNetworkAvailable(this)) {
                mObserver.observer(mService.getCheckContent(AppUtils.getCode()), "check_content", PlayerScreenActivity.this);
            }
        }
    }

    private void handleErrorContentApi(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * A fresh NetWorkObserver posts the status and expects no reply.
     */
    private void executeScreenActiveApi(Long l) {
        Log.d(TAG, "execute post screen status API");
        if (AppUtils.isNetworkAvailable(this)) {
            new NetWorkObserver().post(mService.postScreenStatus(AppUtils.getCode()));
        }
    }

    private void handleErrorScreenActiveApi(Throwable throwable) {
        throwable.printStackTrace();
    }

    /**
     * A watermark size of 0 keeps the layout's default text size and background. Otherwise the
     * stored opacity goes through AppUtils.opacity into setAlphaComponent, which takes an alpha
     * from 0 to 255.
     */
    public void updateWaterMark(PlayerData data) {
        Log.d(TAG, "calling method updateWaterMark -- ");
        if (data.isShowWatermark()) {
            Log.d(TAG, "Show watermark ---");
            mWatermark.setVisibility(View.VISIBLE);
            if (data.getWatermarkSize() != 0) {
                mWatermark.setTextSize(data.getWatermarkSize());
                Log.d(TAG, "watermark opacity " + data.getWatermarkOpacity());
                int value = AppUtils.opacity(data.getWatermarkOpacity());
                Log.d(TAG, "watermark opacity " + value);
                int color = ColorUtils.setAlphaComponent(getResources().getColor(R.color.water_mark_color), value);
                mWatermark.setBackgroundColor(color);
            }
        } else {
            Log.d(TAG, "Hide watermark ---");
            mWatermark.setVisibility(View.GONE);
        }
    }

    /**
     * A clearData value of 1 asks for the stored cache to be cleared; when that succeeds the app
     * restarts, and on failure playback continues.
     */
    private void verifyClearCache(PlayerData data) {
        if (data.getClearData() == 1) {
            Log.d(TAG, "ready to clear cache");
            if (BasePref.getINSTANCE().clearCache(false)) {
                RestartManager.restartApp(this);
            } else {
                Log.d(TAG, "failed to clear cache");
            }

        }
    }
}
