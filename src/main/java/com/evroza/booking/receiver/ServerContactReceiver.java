/*
 * Runs the RestartManager check on each broadcast that has an action. On the per-minute time tick,
 * it also sends a RESTART_PLAYLIST broadcast every ten minutes while the current playlist is
 * synced, and AppReceiver handles that broadcast.
 */
package com.evroza.booking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evroza.booking.player.playlist.Playlist;
import com.evroza.booking.util.helper.RestartManager;

import java.util.Calendar;

public class ServerContactReceiver extends BroadcastReceiver {
    private static final String TAG = ServerContactReceiver.class.getSimpleName();
    private final RestartManager restartManager;

    public ServerContactReceiver() {
        restartManager = new RestartManager(System.currentTimeMillis());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();

        if (action == null) {
            return;
        }

        // Runs for every action, not only the time tick, and before the tick check.
        restartManager.doRestart(context);

        if (action.equals(Intent.ACTION_TIME_TICK)) {
            Log.d(TAG, "Time change broadcast received");
            if (isSynced() && isRestart()) {
                Log.d(TAG, "sending broadcast for restart playlist");
                context.sendBroadcast(new Intent().setAction(AppReceiver.RESTART_PLAYLIST));
            }
        }
    }

    // True on every tenth minute of the hour
    private boolean isRestart() {
        // At minute 30, 30 % 10 is 0 and this returns true; at minute 35 it returns false.
        return Calendar.getInstance().get(Calendar.MINUTE) % 10 == 0;
    }

    private boolean isSynced() {
        try {
            // Any failure, such as a missing playlist or a null sync value, is logged and read as
            // not synced.
            return Playlist.getPlaylist().playerData().getSync() > 0;
        } catch (Exception exception) {
            Log.e(TAG, "isSynced: ", exception);
            return false;
        }
    }
}
