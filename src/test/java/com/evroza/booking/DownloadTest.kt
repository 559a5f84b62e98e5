package com.evroza.booking

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.downloader.DownloadWorker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.ServerSocket

class DownloadTest : AppTestBase() {

    private fun download(url: String, name: String) = TestListenableWorkerBuilder.from(app, DownloadWorker::class.java)
        .setInputData(workDataOf("extra_url_address" to url, "extra_file_name" to name)).build().startWork().get()

    private fun partial(name: String) = File(BasePref.INSTANCE.getDefaultCachePath("media_store_temp"), "$name.temp")

    @Test
    fun anInterruptedDownloadResumesFromItsPartialFile() {
        val clip = File(screenFile.parentFile, "clip.mp4").readBytes()
        partial("clip.mp4").writeBytes(clip.copyOf(1000))
        assertEquals(ListenableWorker.Result.success(), download("$mediaUrl/clip.mp4", "clip.mp4"))
        assertTrue(requested("GET /media/clip.mp4 Range:bytes=1000-"))
        assertArrayEquals(clip, File(app.filesDir, "media_store/clip.mp4").readBytes())
    }

    @Test
    fun aLostConnectionKeepsWhatCameForALaterTry() {
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(ListenableWorker.Result.retry(), download("http://127.0.0.1:$closed/media/clip.mp4", "clip.mp4"))
        partial("clip.mp4").writeBytes(ByteArray(10))
        assertEquals(ListenableWorker.Result.retry(), download("http://127.0.0.1:$closed/media/clip.mp4", "clip.mp4"))
        assertEquals(10, partial("clip.mp4").length())
    }
}
