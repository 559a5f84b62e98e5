/*
 * Registration screen that links this display to a screen code and hands over to the player once
 * the server reports media for it. The code is stored in preferences; it is generated on first run
 * and can be replaced from the input field. Each time the code is set, or the activity resumes,
 * the Pusher client connects for it and a view_screen request is sent. Answers come back through
 * onResponse, keyed by a service tag. Each answer is read either as a sections layout or as a
 * ViewScreen: media leads to Playlist.initialize and PlayerScreenActivity, while no media switches
 * to the empty-playlist view and may show a QR code. Pusher content events trigger a check_content
 * request, and network changes from NetworkReceiver re-request view_screen and toggle the offline
 * icons.
 */
package com.evroza.booking.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import com.google.gson.Gson;
import com.evroza.booking.R;
import com.evroza.booking.model.ViewScreen;
import com.evroza.booking.player.playlist.Playlist;
import com.evroza.booking.receiver.NetworkReceiver;
import com.evroza.booking.repository.local.prefrences.BasePref;
import com.evroza.booking.repository.network.advanced.ApiService;
import com.evroza.booking.repository.network.advanced.Observer.INetworkObserver;
import com.evroza.booking.repository.network.advanced.Observer.NetWorkObserver;
import com.evroza.booking.repository.network.advanced.RetrofitClient;
import com.evroza.booking.repository.network.client.PusherClient;
import com.evroza.booking.util.AppUtils;
import com.evroza.booking.util.CONSTANT;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Observer;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements PusherClient.IPusherClient, INetworkObserver, Observer {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created with this activity as its listener, so Pusher callbacks arrive at onConnected,
     * onDisconnected and onContentReceived.
     */
    private final PusherClient mClient = new PusherClient(this);
    /**
     * Each observer call passes a tag string, and onResponse and onError receive that tag back as
     * service.
     */
    private final NetWorkObserver mObserver = new NetWorkObserver();
    private final ApiService mService = RetrofitClient.getApiService();
    private TextView mDescription, mPreviewCode, previewScreenStatus;
    private EditText mInputCode;
    private ProgressDialog mProgressDialog;
    private Group mRegistrationView, mBitmapGroup, mPlaylistView;
    private ImageView bitmapPreview, no_internet, no_internet_playlist;
    private Guideline qrDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Activity started");
        // requestWindowFeature has to run before setContentView, which is why it sits here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        qrDriver = findViewById(R.id.qrDivider);
        bitmapPreview = findViewById(R.id.bitmapPreview);
        mBitmapGroup = findViewById(R.id.bitmapGroup);
        mDescription = findViewById(R.id.message_description);
        mPreviewCode = findViewById(R.id.code);
        mInputCode = findViewById(R.id.inputcode);
        previewScreenStatus = findViewById(R.id.scrconected);
        no_internet = findViewById(R.id.no_internet_icon);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait...");
        // Not cancelable, so it stays until onResponse dismisses it.
        mProgressDialog.setCancelable(false);

        mRegistrationView = findViewById(R.id.registration_view);
        mPlaylistView = findViewById(R.id.no_playlist_view);

        AppCompatButton mButton = findViewById(R.id.validate);
        no_internet_playlist = findViewById(R.id.no_internet_playlist_screen);

        // An empty stored code means there is no code yet. The generated one is saved, so later
        // reads return the same value.
        String screenCode = BasePref.getINSTANCE().getString(CONSTANT.code.toString());

        if (screenCode.isEmpty()) {
            screenCode = AppUtils.UUID();
            BasePref.getINSTANCE().setString(CONSTANT.code.toString(), screenCode);
        }
        Log.d(TAG, "ScreenCode ? " + screenCode);

        mButton.setOnClickListener(v -> {
            Log.d(TAG, "Validating screen code");

            // matches("") is true only for an empty field. Spaces are not trimmed, so a
            // blank-looking code passes this check.
            if (mInputCode.getText().toString().matches("")) {
                Log.d(TAG, "Screen code is empty --- ");
                Toast.makeText(MainActivity.this, R.string.enter_screen_code, Toast.LENGTH_SHORT).show();
            } else if (mInputCode.getText().toString().equals(
                    BasePref.getINSTANCE().getString(CONSTANT.code.toString()))) {
                // Re-entering the code that is already stored is refused with a toast.
                Log.d(TAG, "Entering the same screen code , " + R.string.enter_valid_code);
                Toast.makeText(MainActivity.this, R.string.enter_valid_code, Toast.LENGTH_SHORT).show();

            } else if (AppUtils.isNetworkAvailable(MainActivity.this)) {

                AppUtils.hideSoftKeyboard(MainActivity.this);
                Log.d(TAG, "Internet is available");

                mProgressDialog.show();
                // The new code is saved first, and connect reads it back from preferences. The
                // field is cleared so the same text is not submitted twice.
                BasePref.getINSTANCE().setString(CONSTANT.code.toString(), mInputCode.getText().toString());
                mInputCode.setText("");

                // PusherClient drops the previous listener. The channel for the new code is
                // subscribed once the connection reports CONNECTED.
                mClient.connect(BasePref.getINSTANCE().getString(CONSTANT.code.toString()));

                Log.d(TAG, "Connecting with echo client for code ? " + AppUtils.getCode());
                Log.d(TAG, "Connecting for view_screen API");

                // Tagged "screen_active", a name onResponse has no case for, so its answer only
                // reaches the final log line there.
                mObserver.observer(mService.postScreenStatus(AppUtils.getCode()),
                        "screen_active", this);

                mObserver.observer(mService.getViewScreen(AppUtils.getCode()),
                        "view_screen", this);

            } else {
                Log.d(TAG, "No internet failed to connect echo & view_screen API");
                Toast.makeText(MainActivity.this, "Please check internet connection", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume state ---");

        NetworkReceiver.getObservable().addObserver(this);
        hideSystemUI();

        // A playlist with media from an earlier response skips registration entirely. finish
        // removes this activity so back does not return to it.
        if ((Playlist.getPlaylist() != null) && (Playlist.getPlaylist().hasMedia())) {
            Log.d(TAG, "screen is connected");
            startActivity(new Intent(this, PlayerScreenActivity.class));
            finish();
        } else {
            Log.d(TAG, "Screen is not connected or Playlist null found");

            mPreviewCode.setText(BasePref.getINSTANCE().getString(CONSTANT.code.toString()));
            // Connecting on every resume pairs with the disconnect in onStop. PusherClient unbinds
            // the old connection listener itself.
            mClient.connect(BasePref.getINSTANCE().getString(CONSTANT.code.toString()));
            Log.d(TAG, "connecting for echo client");

            if (AppUtils.isNetworkAvailable(MainActivity.this)) {

                Log.d(TAG, "Connecting for view_screen API");
                mObserver.observer(mService.getViewScreen(AppUtils.getCode()),
                        "view_screen", this);
            } else {
                Log.w(TAG, "NO internet, Failed to connect view_screen API not ");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Deregistering stops update from touching views while the activity is stopped. onResume
        // registers again.
        NetworkReceiver.getObservable().deleteObserver(this);

        // stop observing network changes and disconnect the echo client
        if (mClient.isConnected())
            mClient.disconnect();

        Log.d(TAG, "Activity onStop condition");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Activity onStop condition");
        Log.d(TAG, "Unregister broadcast receiver");
        Log.d(TAG, "disconnect echo client");

        // Unlike onStop, this runs whatever the connection state is. PusherClient logs any
        // exception instead of throwing.
        mClient.disconnect();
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
        Log.d(TAG, "Echo content received");

        // The event carries no data, so the screen's state is fetched again through check_content.
        // Offline, the event is dropped.
        if (AppUtils.isNetworkAvailable(MainActivity.this)) {
            mObserver.observer(mService.getCheckContent(AppUtils.getCode()),
                    "check_content", MainActivity.this);
        }
    }

    @Override
    public void onResponse(String response, String service) {
        // Any answer ends the wait started by the validate button, whichever service it belongs
        // to.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // The cases match the tags passed with each mObserver.observer call. Other tags only reach
        // the log line below.
        switch (service) {
            case "view_screen":
                view_screenResponse(response);
                break;

            case "screen_status":
                Log.d(TAG, "post_screen_status: " + response);
                break;

            case "check_content":
                check_contentResponse(response);
                break;
        }
        Log.d(TAG, "onResponse " + service + response);
    }

    /**
     * Failures are only logged and leave the views as they are.
     */
    @Override
    public void onError(Throwable throwable, String service) {
        Log.e(TAG, "onError: " + service, throwable);
    }

    /**
     * Expects a vars object with a boolean connected. A missing key or a wrong type throws into
     * the catch and changes nothing.
     */
    private void check_contentResponse(String response) {
        Log.d(TAG, "check_contentResponse function calling for json " + response);
        try {
            JSONObject object = new JSONObject(response);
            JSONObject jsonObject = object.getJSONObject("vars");
            boolean isConnected = jsonObject.getBoolean("connected");

            // The flag is saved whatever its value, before either branch runs.
            BasePref.getINSTANCE().setBoolean(CONSTANT.connected.toString(), isConnected);

            Log.d(TAG, "screen already connected ? " + isConnected);

            if (isConnected) {

                object = new JSONObject(response);
                if (object.has("data")) {
                    String data = object.getString("data");

                    // An empty data array is read back by getString as the text "[]", which means
                    // connected but with no playlist.
                    if (data.equals("[]")) {
                        Log.d(TAG, R.string.add_playlist_label + "");
                        previewScreenStatus.setText(R.string.add_playlist_label);

                    } else view_screenResponse(object.getString("data"));

                } else previewScreenStatus.setText(R.string.add_playlist_label);

            } else {
                // recreate runs the lifecycle again, so onResume reconnects and requests
                // view_screen afresh.
                recreate();
                Log.i(TAG, "recreating MainActivity");
            }
        } catch (Exception e) {
            Log.e(TAG, "check_contentResponse exception -- : ", e);
        }
    }

    private void view_screenResponse(String json) {

        // Stays true unless playlists exist but none has files. The QR code is shown only while
        // this is true and the server asks for it.
        boolean hideQrCode = true;
        Log.d(TAG, "view_screenResponse for json " + json);
        try {

            JSONObject mainObject = new JSONObject(json);

            // Two response shapes are handled: one with a sections field, checked through
            // Playlist.hasSectionMedia, and one read into ViewScreen with Gson.
            if (mainObject.has("sections")) {

                if (Playlist.hasSectionMedia(mainObject.getString("sections"))) {

                    Log.d(TAG, "split screen into sections " + mainObject);

                    // The whole JSON, not just its sections, is handed to Playlist.
                    Playlist.initialize(json);
                    BasePref.getINSTANCE().setBoolean(CONSTANT.connected.toString(), true);
                    openFinish(PlayerScreenActivity.class);

                } else {
                    mRegistrationView.setVisibility(View.GONE);
                    mBitmapGroup.setVisibility(View.GONE);
                    mPlaylistView.setVisibility(View.VISIBLE);
                    mDescription.setText(getString(R.string.please_check_channel));
                    Log.d(TAG, getString(R.string.please_check_channel));
                }

            } else {

                ViewScreen screen = new Gson().fromJson(json, ViewScreen.class);
                Log.d(TAG, "view_screenResponse: " + screen.toString());

                // If either field is null, the views and the connected flag stay untouched and
                // control goes straight to the QR decision.
                if (screen.getAllFiles() != null && screen.getTotalPlaylists() != null) {

                    BasePref.getINSTANCE().setBoolean(CONSTANT.connected.toString(), true);

                    if (screen.getTotalPlaylists() == 0) {

                        previewScreenStatus.setText(R.string.add_playlist_label);

                    } else {

                        // Example: totalPlaylists 2 with an empty file list shows the
                        // empty-playlist view, drops the saved screen list and keeps the QR code
                        // hidden.
                        if (screen.getAllFiles().size() == 0) {

                            hideQrCode = false;

                            mRegistrationView.setVisibility(View.GONE);
                            mPlaylistView.setVisibility(View.VISIBLE);
                            mBitmapGroup.setVisibility(View.GONE);

                            BasePref.getINSTANCE().remove(CONSTANT.screenlist.toString());

                        } else {
                            Playlist.initialize(json);
                            openFinish(PlayerScreenActivity.class);
                        }
                    }
                }

                // Example: showQrCode true with totalPlaylists 0 leaves hideQrCode true, so the
                // code is drawn.
                if (screen.isShowQrCode() && hideQrCode) displayQrCode();
                else hideQrcode();
            }
        } catch (Exception e) {
            // Any parse error, including a Gson failure, is only logged.
            Log.d(TAG, "view_screenResponse: " + e);
        }
    }

    private void hideQrcode() {
        // 1.0 moves the guideline to the far edge, so the QR area takes no room. displayQrCode
        // sets it back to 0.55.
        qrDriver.setGuidelinePercent(1.0f);
        mBitmapGroup.setVisibility(View.GONE);
    }

    private void displayQrCode() {
        // The bitmap is encoded on an io thread and applied to the views on the main thread. A
        // failure is only logged.
        createQRCode()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    qrDriver.setGuidelinePercent(0.55f);
                    mBitmapGroup.setVisibility(View.VISIBLE);
                    bitmapPreview.setImageBitmap(bitmap);

                }, e -> Log.e(TAG, "failed to created qr code", e));
    }

    private Observable<Bitmap> createQRCode() {

        // The QR code encodes a fixed URL ending in the current code, requested at size 500.
        String url = "https://display-service.example/add-qr-screen/" + AppUtils.getCode();

        return Observable.fromCallable(() -> {
            QRGEncoder qRGEncoder = new QRGEncoder(url, null, QRGContents.Type.TEXT, 500);
            qRGEncoder.setColorBlack(Color.BLACK);
            qRGEncoder.setColorWhite(Color.WHITE);
            return qRGEncoder.getBitmap(0);
        });
    }

    /**
     * Called by NetworkReceiver's observable on each change. Both arguments are ignored and the
     * state is read again.
     */
    @Override
    public void update(java.util.Observable observable, Object data) {

        boolean isConnected = NetworkReceiver.isConnected(MainActivity.this);

        // Regaining the network re-requests view_screen, whose answer may move on to the player.
        if (isConnected) {
            Log.d(TAG, "Connection state changed connecting for view_screen API");
            mObserver.observer(mService.getViewScreen(AppUtils.getCode()),
                    "view_screen", MainActivity.this);
        }

        if (isConnected) {
            no_internet.setVisibility(View.GONE);
            no_internet_playlist.setVisibility(View.GONE);
            Log.d(TAG, "Connection state - > true hiding no internet icon");
        } else {

            // Each view has its own offline icon, so the one shown depends on whether the
            // empty-playlist view is visible.
            if (mPlaylistView.getVisibility() == View.VISIBLE) {
                no_internet_playlist.setVisibility(View.VISIBLE);
            } else no_internet.setVisibility(View.VISIBLE);

            Log.d(TAG, "Connection state - > false visible no internet icon");
        }
    }
}
