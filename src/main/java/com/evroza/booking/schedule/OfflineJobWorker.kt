/*
 * Background job that reports this player's screen as inactive to the server, using a player ID
 * read from preferences. WorkManager retries it with its backoff policy when the network is down
 * or when the call throws.
 */
package com.evroza.booking.schedule

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.RetrofitClient
import com.evroza.booking.util.AppUtils
import com.evroza.booking.util.CONSTANT

class OfflineJobWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val TAG = "OfflineJobWorker"
    override suspend fun doWork(): Result {
        val playerId = BasePref.INSTANCE.getString(CONSTANT.code.toString())

        if (!AppUtils.isNetworkAvailable(applicationContext))
            return Result.retry()

        return try {
            // Any exception thrown by the call leads to a retry. A call that returns counts as
            // success, whatever the response holds.
            val response = RetrofitClient.apiService.postScreenInactive(playerId)
            Log.d(TAG, "inactive screen response $response")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "doWork error", e)
            Result.retry()
        }
    }
}
