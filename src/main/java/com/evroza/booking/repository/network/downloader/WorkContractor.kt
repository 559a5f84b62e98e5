package com.evroza.booking.repository.network.downloader

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evroza.booking.model.Content
import com.evroza.booking.player.playlist.Playlist
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Queues DownloadWorker jobs one after another once the network is up. A file whose download is
 * in flight is not queued again; DownloadWorker drops its id when it is done.
 */
class WorkContractor private constructor(private val context: Context) {

    private val downloadIds = ConcurrentHashMap<String, UUID>()

    fun downloadPlaylistMediaSequentially(list: List<Content>) {
        val playlist = Playlist.playlist ?: return
        list.forEach { download(it.full_path, playlist.getFileName(it), it.id, false) }
    }

    fun downloadMusic(url: String, fileName: String) = download(url, fileName, null, true)

    fun removeDownloadId(fileName: String) {
        downloadIds.remove(fileName)
    }

    private fun download(url: String, fileName: String, mediaId: String?, isMusic: Boolean) {
        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(
                workDataOf(
                    "extra_url_address" to url,
                    "extra_file_name" to fileName,
                    "extra_media_id" to mediaId,
                    "music_flag" to isMusic,
                )
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        if (downloadIds.putIfAbsent(fileName, request.id) != null) return
        WorkManager.getInstance(context)
            .enqueueUniqueWork(QUEUE, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    companion object {
        private const val QUEUE = "media_downloads"
        private lateinit var instance: WorkContractor

        fun init(context: Context) {
            instance = WorkContractor(context.applicationContext)
        }

        fun get(): WorkContractor = instance
    }
}
