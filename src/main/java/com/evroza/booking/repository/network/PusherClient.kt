/*
 * Keeps one push-server connection for a screen and turns ScreenContentUpdated events on its
 * channel into listener calls. connect records the screen code, builds a Pusher when none exists,
 * opens the connection unless it is already connected or connecting, and subscribes to the channel
 * named "screen." plus the code. disconnect leaves that channel, closes the connection and drops
 * the Pusher so the next connect starts fresh. Connection state reaches the listener through
 * onConnected and onDisconnected, and content events are debounced before onContentReceived.
 * screenCode ties subscribe and unsubscribe together, so it changes only through connect.
 */
package com.evroza.booking.repository.network

import android.util.Log
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.ChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange

class PusherClient(
    private val listener: IPusherListener,
) {

    /**
     * Built on construction from options(), so a non-numeric signage.push.port property throws out
     * of the constructor. The same failure inside connect is caught and logged instead.
     */
    private var pusher: Pusher? = Pusher(API_KEY, options())

    var isConnected: Boolean = false
        private set

    /**
     * Volatile so the time written in onEvent is seen by later reads on whichever thread delivers
     * the next event.
     */
    @Volatile
    private var lastEventTime: Long = 0

    private var screenCode: String? = null

    private fun options(): PusherOptions {
        // Settings (system properties) point the client at another push server, such as the
        // stand-in on this machine; the defaults are the production ones.
        val port = System.getProperty("signage.push.port")?.toInt() ?: WSS_PORT
        return PusherOptions().apply {
            setHost(System.getProperty("signage.push.host", ECHO_HOST))
            setWsPort(port)
            setWssPort(port)
            setUseTLS(System.getProperty("signage.push.tls", "true").toBoolean())
            setActivityTimeout(ACTIVITY_TIMEOUT)
            setMaxReconnectionAttempts(MAX_RECONNECTION_ATTEMPTS)
        }
    }

    fun connect(code: String?) {
        try {
            Log.d(TAG, "Calling connect method")

            // Stored before connecting so subscribe and unsubscribe use the latest code. A null
            // code skips subscribing entirely. The previous code's channel is left first.
            if (code != screenCode) unsubscribe()
            screenCode = code
            if (pusher == null) {
                // allow re-init if previously disconnected
                pusher = Pusher(API_KEY, options())
            }

            // Checking the state lets a repeated connect, for example with a new code, keep the
            // live socket and only change the subscription.
            val state = pusher?.connection?.state
            // If already connected or connecting, do not create a new connection
            if (state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING) {
                pusher?.connect(object : ConnectionEventListener {
                    override fun onConnectionStateChange(change: ConnectionStateChange) {
                        Log.d(TAG, "onConnectionStateChange: ${change.currentState}")
                        when (change.currentState) {
                            ConnectionState.CONNECTED -> {
                                Log.d(TAG, "Pusher connected successfully.")
                                isConnected = true
                                listener.onConnected()
                            }

                            ConnectionState.DISCONNECTED -> {
                                Log.d(TAG, "Pusher disconnected: ${change.currentState}")
                                isConnected = false
                                listener.onDisconnected()
                            }

                            else -> {
                            }
                        }
                    }

                    // Errors only clear isConnected; the listener hears nothing until a
                    // DISCONNECTED state change arrives.
                    override fun onError(
                        message: String,
                        code: String?,
                        e: Exception?,
                    ) {
                        isConnected = false
                        Log.e(
                            TAG,
                            "onError: $message, code: ${code ?: "Unknown"}, exception: ",
                            e,
                        )
                    }
                })
            } else {
                Log.d(TAG, "connect() ignored, connection already $state")
            }

            // Subscribe to the screen channel unless it is already subscribed
            subscribeToChannel()
        } catch (e: Exception) {
            Log.e(TAG, "connect exception $e")
        }
    }

    private fun subscribeToChannel() {
        screenCode?.let { code ->
            val channelName = "screen.$code"
            // Prevents a duplicate subscription when connect is called again with the same code.
            val existingChannel = pusher?.getChannel(channelName)
            if (existingChannel?.isSubscribed == true) {
                Log.d(TAG, "Channel is already subscribed: ${existingChannel.name}")
                return
            }

            pusher?.subscribe(
                channelName,
                object : ChannelEventListener {
                    override fun onSubscriptionSucceeded(channelName: String) {
                        Log.d(TAG, "onSubscriptionSucceeded: $channelName")
                    }

                    override fun onEvent(event: PusherEvent) {
                        val now = System.currentTimeMillis()
                        // Events within 500 ms of the last forwarded one are dropped, and dropped
                        // events do not move lastEventTime. With an event forwarded at 1000, one
                        // at 1300 is dropped and one at 1600 is forwarded. The first event always
                        // passes because lastEventTime starts at 0.
                        if (now - lastEventTime > DEBOUNCE_DELAY) {
                            Log.e(TAG, "screenContentUpdated: ${event.data}")
                            Log.d(TAG, "Complete event ---> $event")
                            listener.onContentReceived()
                            lastEventTime = now
                        }
                    }
                },
                EVENT_SCREEN_CONTENT_UPDATED,
            )
        }
    }

    private fun unsubscribe() {
        screenCode?.let {
            val channelName = "screen.$it"
            // Errors are logged and swallowed so disconnect still goes on to close the connection.
            try {
                pusher?.unsubscribe(channelName)
                Log.d(TAG, "Unsubscribed from: $channelName")
            } catch (e: Exception) {
                Log.e(TAG, "Error unsubscribing: ", e)
            }
        }
    }

    fun disconnect() {
        unsubscribe()

        pusher?.disconnect()
        isConnected = false
        // Nulling makes later unsubscribe and subscribe calls no-ops until connect builds a new
        // instance.
        pusher = null
    }

    interface IPusherListener {
        fun onConnected()

        fun onContentReceived()

        fun onDisconnected()
    }

    companion object {
        private const val EVENT_SCREEN_CONTENT_UPDATED = "ScreenContentUpdated"
        /**
         * Milliseconds, compared against differences of System.currentTimeMillis in onEvent.
         */
        private const val DEBOUNCE_DELAY = 500L
        private const val API_KEY = "app-key"
        private const val ECHO_HOST = "echo-server.example"
        private const val WSS_PORT = 6003
        private const val ACTIVITY_TIMEOUT = 100000L
        private const val MAX_RECONNECTION_ATTEMPTS = 8

        private const val TAG = "PusherClient"
    }
}
