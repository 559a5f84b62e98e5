/*
 * Manages download files under the media_store_temp cache directory: it removes an interrupted
 * partial, moves a finished file into media_store, and formats progress as megabytes. Paths are
 * rebuilt from BasePref on every call, so this object and the worker agree only through the shared
 * directory names and the ".temp" suffix.
 */
package com.evroza.booking.repository.network.downloader

import android.content.Context
import android.content.Intent
import android.util.Log
import com.downloader.Progress
import com.evroza.booking.repository.local.prefrences.BasePref
import java.io.File
import java.util.Locale

object FileManager {

    private const val TAG = "FileManager"

    fun deleteFile(filename: String) {
        // Targets the ".temp" partial, not the finished file of the same name.
        val storePath = BasePref.INSTANCE.getDefaultCachePath("media_store_temp") + "/" + filename + ".temp"

        val file = File(storePath)
        // If an existing file cannot be deleted, the same "no partial" message is logged.
        if (file.exists() && file.delete()) {
            Log.w(TAG, "Partial download deleted: $filename")
        } else {
            Log.w(TAG, "No partial file to delete: $filename")
        }
    }

    fun moveFile(filename: String, isMusicFile: Boolean, context: Context) {
        val tempPath = BasePref.INSTANCE.getDefaultCachePath("media_store_temp") + "/" + filename
        val storePath = BasePref.INSTANCE.getDefaultCachePath("media_store")
        val fileTemp = File(tempPath)
        val fileStore = File(storePath, filename)

        if (fileTemp.exists()) {
            // renameTo returns false instead of throwing, for example when media_store does not
            // exist; the file then stays in the temp directory.
            if (fileTemp.renameTo(fileStore)) {
                Log.d(TAG, "File moved: $filename")
                if (isMusicFile) {
                    // The music start broadcast is sent only after a successful move.
                    context.sendBroadcast(Intent("com.evroza.booking.START_MUSIC"))
                }
            } else {
                Log.e(TAG, "Error moving file: $filename")
            }
        } else {
            Log.w(TAG, "File not found for moving: $filename")
        }
    }

    fun getProgressDisplayLine(progress: Progress): String {
        return "${getBytesToMBString(progress.currentBytes)}/${getBytesToMBString(progress.totalBytes)}"
    }

    private fun getBytesToMBString(bytes: Long): String {
        // Divides by 1,048,576, so 5,242,880 bytes gives "5.00 MB"; Locale.ENGLISH keeps the
        // decimal separator a dot.
        return String.format(Locale.ENGLISH, "%.2f MB", bytes / (1024.00 * 1024.00))
    }
}
