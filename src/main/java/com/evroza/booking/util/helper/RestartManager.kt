package com.evroza.booking.util.helper

import android.content.Context
import android.content.Intent
import android.util.Log
import com.evroza.booking.player.MediaGuard
import java.util.Calendar

class RestartManager(private val startTime: Long) {

    fun doRestart(context: Context) {
        val currentTime = System.currentTimeMillis()
        val elapsedTime = currentTime - startTime // Time since startTime
        // 7 x 24 x 60 x 60 x 1000 = 604,800,000 ms.
        val sevenDaysInMillis = 7L * 24 * 60 * 60 * 1000 // Seven days in milliseconds

        // Restart only if 7 days have passed and it's 4 AM
        if (elapsedTime >= sevenDaysInMillis) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = currentTime  // Get the current time

            // Both tests match the same local hour, 04:00 to 04:59. Every call in that hour after
            // seven days restarts the app.
            val currentTimeInHours = calendar.get(Calendar.HOUR_OF_DAY)  // 24-hour format
            val currentTimeIn12HoursFormat = calendar.get(Calendar.HOUR)  // 12-hour format
            val currentTimeAMOrPM = calendar.get(Calendar.AM_PM)  // 0 for AM, 1 for PM

            // Check if it's 4 AM in either 24-hour or 12-hour format
            if (currentTimeInHours == 4 || (currentTimeIn12HoursFormat == 4 && currentTimeAMOrPM == Calendar.AM)) {
                Log.d(TAG, "Restarting the application at 4 AM (12 or 24-hour format) after 7 days")
                Log.w(TAG, "Restarting the application at 4 AM (12 or 24-hour format) after 7 days")
                restartApp(context)
            } else {
                Log.d(TAG, "App has run for 7 days, but it's not 4 AM (12 or 24-hour format) yet.")
                Log.w(TAG, "App has run for 7 days, but it's not 4 AM (12 or 24-hour format) yet.")
            }
        } else {
            // elapsedTime is in milliseconds, so this logs milliseconds divided by 60.
            Log.d(TAG, "remaining seconds " + elapsedTime / 60)
            Log.w(TAG, "remaining seconds " + elapsedTime / 60)
        }
    }

    companion object {
        private const val TAG = "RestartManager"

        /**
         * Starts the launch activity and then ends the process. The exit is marked first, before
         * System.exit(0) stops everything.
         */
        fun restartApp(context: Context) {
            // Mark the upcoming exit as explained
            MediaGuard.markExplainedExit()
            // Create a new intent to launch the app
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Throws if the package has no launch intent.
            intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // NEW_TASK is required when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Start the app again
            context.startActivity(intent)

            // Kill the current process to fully reset the app
            System.exit(0)
        }
    }
}
