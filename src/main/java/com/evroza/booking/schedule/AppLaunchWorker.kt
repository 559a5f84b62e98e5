/*
 * Background job that brings the app's own launch activity to the front whenever WorkManager runs
 * it.
 */
package com.evroza.booking.schedule

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

class AppLaunchWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams)  {

    private val TAG = "OfflineJobWorker"
    override fun doWork(): Result {
        Log.d(TAG, "doWork: ")
        val launchIntent = applicationContext.packageManager
            .getLaunchIntentForPackage(applicationContext.packageName)

        // NEW_TASK is needed because the start comes from the application context, not an
        // activity, and CLEAR_TOP drops any activities above an existing copy of the launch
        // activity.
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        applicationContext.startActivity(launchIntent)
        Log.d(TAG, "doWork: ")
        return Result.success()
    }
}
