/*
 * Sets up process-wide services at startup and decides what happens on an uncaught crash. onCreate
 * turns on Crashlytics, configures PRDownloader, then initialises several singletons with the
 * application. The crash handler marks the exit through MediaGuard, waits up to three seconds for
 * the crash to be recorded, schedules MainActivity to relaunch 30 seconds later, and kills the
 * process.
 */
package com.evroza.booking

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import androidx.work.Configuration
import com.bumptech.glide.Glide
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evroza.booking.player.MediaGuard
import com.evroza.booking.receiver.NetworkState
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.downloader.WorkContractor
import com.evroza.booking.ui.activities.main.MainActivity
import com.evroza.booking.util.FirebaseLogger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class App : Application(), Configuration.Provider {

    // WorkManager starts on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        initializeFirebaseCrashlytics()

        // Database mode keeps download state so downloads can resume; connect timeout is 30000 ms
        // and read timeout 60000 ms.
        val config = PRDownloaderConfig.newBuilder()
            .setDatabaseEnabled(true)
            .setConnectTimeout(30000)
            .setReadTimeout(60000)
            .build()
        PRDownloader.initialize(applicationContext, config)

        // These run before the crash handler below is installed, so an exception thrown here
        // reaches the platform's default handler.
        NetworkState.init(this)
        BasePref.init(this)
        WorkContractor.init(this)
        MediaGuard.init(this)

        // Set up global exception handler
        Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler(this))
    }

    private fun initializeFirebaseCrashlytics() {
        // A failure is only logged, so startup continues without crash collection.
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
            Log.d(TAG, "Firebase Crashlytics initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Firebase Crashlytics", e)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only moderate or stronger pressure, such as TRIM_MEMORY_COMPLETE, clears Glide's memory
        // cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            Glide.get(this).clearMemory()
            Log.d(TAG, "clearing memory")
        }
    }

    /**
     * Does not pass the crash on to the previous default handler; it ends the process itself.
     */
    private class GlobalExceptionHandler(val context: Context) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            Log.e("GlobalExceptionHandler", "Uncaught exception:", throwable)

            // Mark this exit as explained
            MediaGuard.markExplainedExit()

            // Wait briefly for the crash record to complete before restarting
            val latch = CountDownLatch(1)
            // The callback counts the latch down; if it never fires, the await gives up after 3
            // seconds.
            FirebaseLogger().record("exception", "crash", throwable) {
                Log.e(TAG, "record added in firebase: ")
                latch.countDown()
            }
            try {
                latch.await(3, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Log.e("GlobalExceptionHandler", "Logger wait interrupted", e)
            }
            try {
                // A failure to schedule the restart is only logged, and the process is still
                // killed.
                restartApp(context)
            } catch (e: Exception) {
                Log.e(TAG, "uncaughtException: ", e)
            }
            // Kill the current process
            Process.killProcess(Process.myPid());
            System.exit(1);
        }

        /**
         * Schedules MainActivity rather than starting it, through an exact RTC_WAKEUP alarm 30000
         * ms past the current wall-clock time, in a new task.
         */
        private fun restartApp(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent on each
            // crash, so a new alarm replaces a pending one.
            val pendingIntent = PendingIntent.getActivity(
                context,
                9999, // request code
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 30000,
                pendingIntent
            )
        }
    }

    companion object {
        private val TAG = App::class.java.simpleName
    }
}
