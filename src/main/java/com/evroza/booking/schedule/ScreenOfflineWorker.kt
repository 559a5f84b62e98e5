/*
 * WorkManager worker that, when run, sends an implicit broadcast carrying the transition action
 * and reports success, so it is never retried.
 */
package com.evroza.booking.schedule

import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Broadcasts [ACTION] so receivers can re-check the screen offline state.
 */
class ScreenOfflineWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        const val ACTION = "com.evroza.booking.SCREEN_OFFLINE_TRANSITION"
    }

    /**
     * Success does not depend on any receiver being registered.
     */
    override fun doWork(): ListenableWorker.Result {
        applicationContext.sendBroadcast(Intent(ACTION))
        return ListenableWorker.Result.success()
    }
}
