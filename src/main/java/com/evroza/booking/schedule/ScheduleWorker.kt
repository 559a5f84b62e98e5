/*
 * Background job that sends the RESTART_SIGNAGE broadcast when WorkManager runs it, at a schedule
 * boundary computed by ScheduleWorkerHandler.
 */
package com.evroza.booking.schedule

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class ScheduleWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    private val TAG = "ScheduleWorker"

    override fun doWork(): Result {
        // Ask the app to restart signage playback
        Log.d(TAG,"something need to do with playlist !!!")
        val intent = Intent("com.evroza.booking.RESTART_SIGNAGE")
        applicationContext.sendBroadcast(intent)
        // Success is returned right after sending, without waiting for any receiver.
        return Result.success()
    }
}
