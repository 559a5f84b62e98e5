/*
 * Runs one media download as a WorkManager job, taking the URL, file name, media id and music flag
 * from input data and passing the transfer to PRDownloader. The worker thread waits on a latch
 * with a count of one. PRDownloader's completion or error callback records an Outcome and counts
 * the latch down, and the worker then maps that Outcome to a WorkManager Result. On a resumed
 * attempt, a HEAD probe checks the source first, so the job can retry later without touching the
 * kept partial bytes.
 */
package com.evroza.booking.repository.network.downloader

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.evroza.booking.repository.local.prefrences.BasePref
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

class DownloadWorker(private val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        private const val TAG = "DownloadWorker"
        /**
         * Used for both the connect and the read timeout of the HEAD probe, so each phase can
         * block for up to about 15 seconds.
         */
        private const val REACHABILITY_TIMEOUT_MS = 15000
    }

    /**
     * SUCCESS and GIVE_UP both end the work; only RETRY asks WorkManager to run it again.
     */
    private enum class Outcome { SUCCESS, RETRY, GIVE_UP }

    // Written by PRDownloader's callback thread, read by the worker thread after latch.await().
    @Volatile
    private var outcome: Outcome = Outcome.RETRY

    override fun doWork(): Result {
        val url = inputData.getString("extra_url_address")
        val fileName = inputData.getString("extra_file_name")
        val mediaId = inputData.getString("extra_media_id")
        val isMusicFile = inputData.getBoolean("music_flag", false)

        // Result.failure() ends the work with no further attempts.
        if (url == null || fileName == null) {
            return Result.failure()
        }

        val tempDir = File(BasePref.INSTANCE.getDefaultCachePath("media_store_temp"))
        // This is zero when no partial file exists, because length() of a missing file is 0, so a
        // first attempt skips the reachability probe.
        val resumeFrom = partialFile(tempDir, fileName).length()
        Log.w(
            TAG,
            "download start: $fileName attempt=${runAttemptCount} resumeFrom=$resumeFrom"
        )

        // Example: 2 MB remain from an earlier attempt and the HEAD probe fails, so the job
        // returns retry at once and keeps those bytes without starting PRDownloader.
        if (resumeFrom > 0 && !isSourceReachable(url)) {
            Log.w(TAG, "source unreachable for $fileName - retrying later, keeping $resumeFrom bytes")
            return Result.retry()
        }

        return try {
            val latch = CountDownLatch(1)

            startDownload(url, tempDir, fileName, isMusicFile, mediaId, latch)

            // The latch count is 1, so await returns after whichever of the complete or error
            // callbacks runs first.
            latch.await()

            // The download id mapping is dropped only when the work ends; a RETRY keeps it for the
            // next attempt.
            if (outcome != Outcome.RETRY) {
                WorkContractor.get().removeDownloadId(fileName)
            }

            when (outcome) {
                Outcome.SUCCESS -> Result.success()
                // Returning success here stops WorkManager from rerunning a download the server
                // rejected.
                Outcome.GIVE_UP -> Result.success()
                Outcome.RETRY -> Result.retry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "download failed: $fileName", e)
            Result.retry()
        }
    }

    private fun startDownload(
        downloadPath: String,
        tempDir: File,
        filename: String,
        isMusicFile: Boolean,
        mediaId: String?,
        latch: CountDownLatch
    ) {
        val downloadRequest = PRDownloader
            .download(downloadPath, tempDir.absolutePath, filename)
            .build()

        downloadRequest
            .setOnProgressListener { progress ->
                handleProgress(progress)
            }
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    handleComplete(tempDir, filename, isMusicFile)
                    latch.countDown()
                }

                override fun onError(error: Error) {
                    handleError(error, tempDir, filename, mediaId)
                    latch.countDown()
                }
            })
    }

    private fun handleComplete(tempDir: File, filename: String, isMusicFile: Boolean) {
        val temp = File(tempDir, filename)
        Log.w(TAG, "download complete: $filename (${temp.length()} bytes)")
        FileManager.moveFile(filename, isMusicFile, context)
        outcome = Outcome.SUCCESS
    }

    private fun handleError(error: Error, tempDir: File, filename: String, mediaId: String?) {
        // A connection error keeps the partial .temp file, so the next attempt's resumeFrom is
        // above zero; any other error is final.
        if (error.isConnectionError) {
            val kept = partialFile(tempDir, filename).length()
            Log.w(TAG, "connection lost for $filename after $kept bytes - keeping partial for resume")
            outcome = Outcome.RETRY
        } else {
            Log.w(TAG, "server error for $filename: code=${error.responseCode} ${error.serverErrorMessage}")
            // deleteFile removes the same tempDir/<name>.temp partial that partialFile points to.
            FileManager.deleteFile(filename)
            if (mediaId != null) sendSkipMediaBroadcast(mediaId)
            outcome = Outcome.GIVE_UP
        }
    }

    private fun isSourceReachable(url: String): Boolean {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.connectTimeout = REACHABILITY_TIMEOUT_MS
            connection.readTimeout = REACHABILITY_TIMEOUT_MS
            try {
                // Any HTTP status, even 404 or 500, counts as reachable; only connection failures
                // and timeouts reach the catch and return false.
                connection.responseCode > 0
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "reachability check failed: ${e.message}")
            false
        }
    }

    // Partial bytes of an interrupted download are kept at tempDir/<filename>.temp.
    private fun partialFile(tempDir: File, filename: String): File {
        // FileManager.deleteFile builds this same path by string concatenation, so the two must
        // stay in step.
        return File(tempDir, "$filename.temp")
    }

    private fun handleProgress(progress: Progress) {
        Log.d(TAG, "Download progress: ${FileManager.getProgressDisplayLine(progress)}")
    }

    private fun sendSkipMediaBroadcast(mediaId: String) {
        context.sendBroadcast(Intent().apply {
            putExtra("extra", mediaId)
            // The broadcast carries only the action and the media id under "extra", with no target
            // package or component.
            action = "com.evroza.booking.SKIP_MEDIA"
        })
    }
}
