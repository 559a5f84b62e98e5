/*
 * Turns connectivity-change broadcasts into notifications on a process-wide NetworkObservable that
 * other components observe. It also offers a synchronous connection check through
 * ConnectivityManager, and an Rx reachability probe that reports false on I/O failure.
 */
package com.evroza.booking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.reactivex.Single;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Kept per instance, so a newly registered receiver skips its own first broadcast even if an
     * earlier receiver already did.
     */
    private boolean firstTime = true;
    private static final String TAG = NetworkReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The first broadcast is delivered on registration; ignore it
            if (firstTime) {
                firstTime = false;
                return;
            }
            getObservable().connectionChanged();
            Log.d(TAG, "Connection changed ---");
        }
    }

    /**
     * Nothing runs until subscription, and the subscriber's scheduler decides the thread.
     * isReachable can block for up to 5000 ms.
     */
    public static Single<Boolean> isInternetStableRx() {
        return Single.fromCallable(() -> {
            try {
                return InetAddress.getByName("8.8.8.8").isReachable(5000);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        });
    }
    public static class NetworkObservable extends Observable {
        private static NetworkObservable instance;

        private NetworkObservable() {
        }

        /**
         * Creates the single instance lazily on the first call and returns that same instance
         * afterwards.
         */
        public static NetworkObservable getInstance() {
            if (instance == null) {
                instance = new NetworkObservable();
            }
            return instance;
        }

        public void connectionChanged() {
            // java.util.Observable notifies only when the changed flag is set, and notifyObservers
            // clears the flag again, so both calls are needed each time.
            setChanged();
            notifyObservers();
        }
    }

    public static NetworkObservable getObservable() {
        return NetworkObservable.getInstance();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network; true even while it is still connecting.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

}
