/*
 * Watches connectivity and reports each change to a NetworkStatusListener. On API 24 and later it
 * uses the default-network callback, and below that the CONNECTIVITY_ACTION broadcast.
 * startMonitoring and stopMonitoring pick the same mechanism from the SDK level and are guarded by
 * isMonitoringStarted, so repeated calls to either do nothing. Both paths share
 * connectivityChangeCount, which drops the event the system delivers right after registration when
 * a network already exists; after that one event every callback is forwarded. The broadcast path
 * ignores the intent's contents and re-checks the state through isNetworkAvailable.
 */
package com.evroza.booking.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.util.Log
import com.evroza.booking.util.AppUtils

class NetworkMonitoring(
    private val  context: Context,
    private val listener:  NetworkStatusListener,
) {


    private val mManager: ConnectivityManager
    private var isMonitoringStarted = false
    /**
     * Acts as a one-shot gate: 0 means the next event is dropped and the count becomes 1. It never
     * grows past 1 and is never reset, so after a stop and a restart the first callback is
     * forwarded.
     */
    private var connectivityChangeCount=0
    init {
        mManager =context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Without a network at start, the first callback is a real change and must not be skipped
        if (!AppUtils.isNetworkAvailable(context)) {
            connectivityChangeCount=1
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "onAvailable: ")
            if (connectivityChangeCount == 0) {
                connectivityChangeCount++
                return
            }
            listener.onNetworkAvailable()
        }

        override fun onLost(network: Network) {
            // Shares the gate with onAvailable, so whichever callback arrives first is the one
            // that is dropped.
            if (connectivityChangeCount == 0) {
                connectivityChangeCount++
                return
            }
            Log.d(TAG, "onLost: ")
            listener.onNetworkLost()

        }

    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                if (connectivityChangeCount == 0) {
                    connectivityChangeCount++
                    return
                }
                Log.d(TAG, "onReceive: ")
                if (isNetworkAvailable()) {
                    listener.onNetworkAvailable()
                } else {
                    listener.onNetworkLost()
                }
            }
        }
    }


    fun startMonitoring() {
        if (isMonitoringStarted) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                mManager.registerDefaultNetworkCallback(networkCallback)
                // Set only on success, so a failed registration lets a later startMonitoring try
                // again and makes stopMonitoring do nothing.
                isMonitoringStarted = true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register network callback", e)
            }
        } else {
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            context.registerReceiver(networkReceiver, intentFilter)
            isMonitoringStarted = true
        }
    }

    fun stopMonitoring() {
        if (!isMonitoringStarted) return

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mManager.unregisterNetworkCallback(networkCallback)
            } else {
                context.unregisterReceiver(networkReceiver)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister network monitoring", e)
        }

        // Cleared even when unregistering threw, so the next startMonitoring registers again.
        isMonitoringStarted = false
    }

    fun isNetworkAvailable(): Boolean {
        return NetworkState.isConnected(context)
    }

    interface  NetworkStatusListener{
        fun  onNetworkAvailable()
        fun  onNetworkLost()
    }
    companion object{

        private const val TAG = "NetworkMonitor"
    }

}
