package com.evroza.booking

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.start.HostDecoder
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import signage.standin.ContentServer
import java.io.File
import java.nio.file.Files
import java.security.Permission
import java.time.Duration

/**
 * Runs the app as the host does, against the stand-in content server, whose screen file each test
 * writes. Exits of the app are recorded instead of ending the test JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class AppTestBase {

    companion object {
        private val media: File = Files.createTempDirectory("screen").toFile().apply {
            File("stubs/server/example").listFiles()!!.forEach { it.copyTo(File(this, it.name)) }
        }
        val screenFile = File(media, "test-screen.json")
        private var running: ContentServer? = null
        val server: ContentServer get() = running ?: run {
            screenFile.writeText("""{"vars":{"connected":true},"data":"[]"}""")
            ContentServer(screenFile.toPath(), 0, false).apply {
                start()
                System.setProperty("signage.api.url", "http://127.0.0.1:${port()}/api/")
                System.setProperty("signage.push.host", "127.0.0.1")
                System.setProperty("signage.push.port", pushPort().toString())
                System.setProperty("signage.push.tls", "false")
                System.setProperty("signage.music.url", "http://127.0.0.1:${port()}/media/")
            }.also { running = it }
        }

        /** Runs [block] with the content server down, then brings it back on its ports. */
        fun withServerDown(block: () -> Unit) {
            val port = server.port()
            server.close()
            try {
                block()
            } finally {
                running = ContentServer(screenFile.toPath(), port, false).apply { start() }
            }
        }
        val exits = mutableListOf<Int>()
    }

    val app get() = RuntimeEnvironment.getApplication()
    /** The activities a test started; they end with it, as the host ends them. */
    val controllers = mutableListOf<ActivityController<*>>()
    val mediaUrl get() = "http://127.0.0.1:${server.port()}/media"

    @get:Rule
    val test = TestName()

    @Before
    fun setUpHost() {
        ShadowLog.stream = System.out
        println("=== ${javaClass.simpleName}.${test.methodName}")
        server.requests().clear()
        exits.clear()
        if (System.getSecurityManager() == null) System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) {
                // Surefire ends its JVM when the tests are done; the app's exits are recorded.
                if (Thread.currentThread().stackTrace.any { it.className.startsWith("org.apache.maven.surefire") }) return
                exits += status
                throw SecurityException("exit $status")
            }

            override fun checkPermission(perm: Permission) {}
        })
        // WorkManager runs the app's work in the test's thread when the host says it may: see runReadyWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        )
        Playlist.initialize("")
        HostDecoder.install()
    }

    @After
    fun tearDownHost() {
        controllers.reversed().forEach {
            runCatching { it.pause() }
            runCatching { it.stop() }
            runCatching { it.destroy() }
        }
        WorkManager.getInstance(app).cancelAllWork()
    }

    /** Work the app queued without a delay runs once the network is up, as on a device. */
    private fun runReadyWork() {
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        if (network?.isConnected != true) return
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: return
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(listOf(WorkInfo.State.ENQUEUED))).get()
            .filter { it.initialDelayMillis == 0L }
            .forEach { driver.setAllConstraintsMet(it.id) }
    }

    /** Writes the check-content answer the stand-in serves; view-screen serves its data. */
    fun screen(data: String, connected: Boolean = true) {
        screenFile.writeText("""{"vars":{"connected":$connected},"data":$data}""")
    }

    /** Lets the main looper, the app's threads and the server run until [done], for [seconds] at most. */
    fun runUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runReadyWork()
            if (done()) return
            Thread.sleep(20)
        }
        fail("condition not reached in $seconds s")
    }

    /** Lets everything run for [millis] of simulated time. */
    fun runFor(millis: Long) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runReadyWork()
            Thread.sleep(10)
            left -= 50
        }
    }

    fun requested(prefix: String) = server.requests().any { it.startsWith(prefix) }

    fun <T : Activity> launch(type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type).also { controllers += it }.setup()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun item(id: Int, type: String, file: String = "", duration: Int = 3000, more: String = "") =
        """{"id":$id,"type":"$type","full_path":"${if (file.isEmpty()) "" else "$mediaUrl/$file"}","playlist_id":7,"screen_id":3,"duration":$duration$more}"""

    /** A view-screen answer of one playlist; [options] are further player fields. */
    fun playlist(vararg files: String, options: String = "", schedules: String = "") =
        """{"totalPlaylists":1,"showQrCode":false,"music":"","timezone":"UTC","screenOffline":{"enabled":false},$options
            "scheduledContent":{"playlistData":[$schedules],"scheduledFiles":[${files.joinToString(",")}]}}"""
}
