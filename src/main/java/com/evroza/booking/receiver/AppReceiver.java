/*
 * Maps app-specific broadcast actions onto calls to an IAppReceiver controller given at
 * construction. Each action constant leads to one controller method. The skip and stop actions
 * also pass along a reason string read from the intent's "extra" entry.
 */
package com.evroza.booking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppReceiver extends BroadcastReceiver {
    public static final String SKIP_MEDIA = "com.evroza.booking.SKIP_MEDIA";
    public static final String STOP_SIGNAGE = "com.evroza.booking.STOP_SIGNAGE";
    public static final String START_SIGNAGE = "com.evroza.booking.START_SIGNAGE";
    public static final String RESTART_PLAYLIST = "com.evroza.booking.RESTART_PLAYLIST";
    public static final String START_MUSIC_PLAYER = "com.evroza.booking.START_PLAYER";

    private final IAppReceiver controller;
    private static final String TAG = AppReceiver.class.getSimpleName();

    public AppReceiver(IAppReceiver controller) {
        this.controller = controller;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive : " + intent.getAction());
        // Actions other than the five constants fall through the switch with no call.
        switch (intent.getAction()) {
            case SKIP_MEDIA:
                // Reads the reason from the extras Bundle; the stop branch reads the same key
                // through getStringExtra.
                controller.skipMedia(intent.getExtras().getString("extra"));
                break;

            case STOP_SIGNAGE:
                controller.stopSignage(intent.getStringExtra("extra"));
                break;

            case START_SIGNAGE:
                // Always passes false for doConnectServer, so this receiver cannot request a start
                // with server contact.
                controller.startSignage(false);
                break;

            case START_MUSIC_PLAYER:
                controller.onMusicReceived();
                break;

            case RESTART_PLAYLIST:
                controller.restartPlaylist();
                break;
        }
    }
}
