/*
 * Keeps one Pusher connection per screen and turns its events into calls on an IPusherClient
 * listener. connect stores the screen code and starts the connection. When the state becomes
 * CONNECTED, the listener hears onConnected and the client subscribes to the channel built from
 * that code, listening for a single event name. Each such event only signals onContentReceived and
 * does not pass its data on. disconnect unsubscribes from the channel of the code stored by the
 * last connect, then closes the connection.
 */
package com.evroza.booking.repository.network.client;

import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.ChannelEventListener;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

public class PusherClient {
    private static final String TAG = PusherClient.class.getSimpleName();
    private static final String API_KEY = "app-key";
    private static final String EVENTS_NAME = "ScreenContentUpdated";
    /**
     * Built once in the constructor and reused by every connect and disconnect call.
     */
    private final Pusher mPusher;
    /**
     * Set by connect and read by getChannel, so subscribe and unsubscribe both use the code given
     * to the latest connect.
     */
    private String screenCode;
    /**
     * Kept so that the next connect can unbind it before it binds a new one.
     */
    private ConnectionEventListener mConnectionListener;
    private final IPusherClient iPusherClient;

    public PusherClient(IPusherClient iPusherClient) {
        this.iPusherClient = iPusherClient;

        mPusher = new Pusher(API_KEY, options());
    }

    /**
     * The activity timeout is in milliseconds. Reconnection attempts are capped at
     * Integer.MAX_VALUE, so the library keeps retrying after the connection drops.
     */
    private PusherOptions options() {
        PusherOptions pusherOptions = new PusherOptions();
        pusherOptions.setHost("display-service.example");
        pusherOptions.setWssPort(6003);
        pusherOptions.setActivityTimeout(100000);
        pusherOptions.setMaxReconnectionAttempts(Integer.MAX_VALUE);
        return pusherOptions;
    }

    public boolean isConnected() {
        return mPusher != null && mPusher.getConnection().getState() == ConnectionState.CONNECTED;
    }

    /**
     * Channel name for one screen; for example, code "AB12" gives "screen.AB12".
     */
    private String getChannel() {
        return  "screen." + screenCode;
    }

    public void connect(String screenCode) {
        Log.d(TAG, "calling connect method");

        this.screenCode = screenCode;
        // The listener of an earlier connect is unbound, so each state change is heard once.
        if (mConnectionListener != null)
            mPusher.getConnection().unbind(ConnectionState.ALL, mConnectionListener);
        mPusher.connect(mConnectionListener = new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                Log.d(TAG, "onConnectionStateChange:" + change.getCurrentState());
                // Subscribing on each CONNECTED change, not in connect, means it runs whenever the
                // library reports a new connection. subscribeChannel skips a channel that is
                // already subscribed.
                if (change.getCurrentState() == ConnectionState.CONNECTED) {
                    Log.d(TAG, "pusher connected successfully.");
                    iPusherClient.onConnected();
                    try {
                        subscribeChannel();
                    } catch (Exception e) {
                        Log.e(TAG, "subscribe exception" + e);
                    }
                } else if (change.getCurrentState() == ConnectionState.DISCONNECTED) {
                    // Other states, such as CONNECTING, are only logged.
                    Log.d(TAG, "pusher disconnected " + change.getCurrentState());
                    iPusherClient.onDisconnected();
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                Log.d(TAG, "onError: " + message);
            }
        });
    }

    private void subscribeChannel() {

        // Guards against a second subscription to the same channel when CONNECTED is reported
        // again.
        if (mPusher.getChannel(getChannel()) != null && mPusher.getChannel(getChannel()).isSubscribed()) {
            Log.d(TAG, "channel is already subscribed " + mPusher.getChannel(getChannel()).getName());
            return;
        }

        // Only EVENTS_NAME is bound. The payload is only logged and the listener gets no
        // arguments, so it has to fetch new content on its own.
        mPusher.subscribe(getChannel(), new ChannelEventListener() {
            @Override
            public void onSubscriptionSucceeded(String s) {
                Log.d(TAG, "onSubscriptionSucceeded " + s);
            }

            @Override
            public void onEvent(PusherEvent pusherEvent) {
                Log.e(TAG, "screenContentUpdated " + pusherEvent.getData());
                Log.d(TAG, "complete event ---> " + pusherEvent);
                iPusherClient.onContentReceived();
            }
        }, EVENTS_NAME);
    }

    /**
     * Any exception is logged rather than thrown, so disconnect still goes on to close the
     * connection.
     */
    private void unsubscribe() {
        try {
            mPusher.unsubscribe(getChannel());
            Log.d(TAG, "unsubscribe " + getChannel());
        } catch (Exception e) {
            Log.e(TAG, "unsubscribe: " , e);
        }
    }

    /**
     * Unsubscribes before closing. A failure in either step is logged and swallowed.
     */
    public void disconnect() {
        try {
            if (mPusher != null)
                unsubscribe();

            if (mPusher != null)
                mPusher.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "disconnect: ", e);
        }
    }

    public interface IPusherClient {
        void onConnected();

        void onDisconnected();

        void onContentReceived();
    }
}
