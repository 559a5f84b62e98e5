package com.evroza.booking

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import android.view.animation.ScaleAnimation
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.evroza.booking.repository.network.downloader.DownloadWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.evroza.booking.schedule.ScheduleWorker
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.receiver.AppReceiver
import com.evroza.booking.receiver.IAppReceiver
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.services.MusicPlayerService
import com.evroza.booking.start.HostNetwork
import com.evroza.booking.ui.activities.main.MainActivity
import com.evroza.booking.ui.activities.player.PlayerScreenActivity
import com.evroza.booking.ui.fragments.BaseFragment
import com.evroza.booking.ui.fragments.image.ImageFragment
import com.evroza.booking.ui.fragments.message.MessageFragment
import com.evroza.booking.ui.fragments.question.QuestionFragment
import com.evroza.booking.ui.fragments.video.ExoPlayerFragment
import com.evroza.booking.ui.fragments.web.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.ZoneOffset
import java.time.ZonedDateTime

class PlayerTest : AppTestBase() {

    private lateinit var player: ActivityController<PlayerScreenActivity>

    private fun play(data: String): PlayerScreenActivity {
        BasePref.INSTANCE.setString("code", "feed01")
        screen(data)
        player = launch(PlayerScreenActivity::class.java)
        // The session fetches the screen and polls its content at once; both answers are handled.
        runUntil { requested("GET /view-screen/feed01") && requested("POST /check-content/feed01") }
        runFor(300)
        return player.get()
    }

    private fun shown(container: Int = R.id.main_fragment_container): Fragment? =
        player.get().supportFragmentManager.findFragmentById(container)

    private fun shownId(container: Int = R.id.main_fragment_container) = (shown(container) as? BaseFragment)?.content?.id

    private fun playingIds() = Playlist.playlist!!.getMediaList(0)!!.map { it.content.id }

    private fun message() = (shown() as? MessageFragment)?.view?.findViewById<TextView>(R.id.message_description)?.text?.toString()

    /** A zone whose clock stands between 12:00 and 13:00 now, so that windows need no wrap at midnight. */
    private fun middayZone(): String {
        val offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).hour
        return if (offset >= 0) "Etc/GMT-$offset" else "Etc/GMT+${-offset}"
    }

    private fun question(id: Int, logo: String = "false", background: String = "false") = item(id, "question", duration = 60_000,
        more = ""","question":"Ready?","logo":"$logo","background":"$background"""")

    private fun web(id: Int) = item(id, "url", more = ""","url":"$mediaUrl/page.html"""")

    private fun sections(layout: String, vararg sections: Pair<String, Int>) = """{"channelLayout":"$layout","timezone":"UTC",
        "screenOffline":{"enabled":false},"sections":{${sections.joinToString(",") { (key, position) ->
            """"$key":{"layout":{"position":$position},"scheduledContent":{"playlistData":[],"scheduledFiles":[${item(key.toInt(), "image", "poster.png")}]}}"""
        }}}}"""

    @Test
    fun playsEachKindInOrderAndPostsTheAnswer() {
        play(playlist(item(1, "image", "poster.png", 1000), item(2, "video", "clip.mp4"),
            question(3, "$mediaUrl/poster.png?logo", "$mediaUrl/poster.png?background"), web(4)))
        runUntil { shown() is ImageFragment }
        runUntil { shown() is ExoPlayerFragment }
        runUntil { shown() is QuestionFragment }
        runUntil { requested("GET /media/poster.png?logo") && requested("GET /media/poster.png?background") }
        val view = shown()!!.requireView()
        assertEquals("Ready?", view.findViewById<TextView>(R.id.question).text.toString())
        view.findViewById<View>(R.id.smiley_happy).performClick()
        view.findViewById<View>(R.id.smiley_sad).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.feedback).visibility)
        runUntil { shown() is WebViewFragment }
        assertEquals(listOf("POST /question-answer/feed01?question=3&answer=happy"),
            server.requests().filter { it.startsWith("POST /question-answer") })
        val page = shown()!!.requireView().findViewById<WebView>(R.id.webview)
        runUntil { shadowOf(page).lastLoadedUrl == "$mediaUrl/page.html" }
    }

    @Test
    fun aFailedAnswerIsLoggedAndTheQuestionStays() {
        play(playlist(question(1), item(2, "image", "poster.png")))
        runUntil { shown() is QuestionFragment }
        withServerDown {
            shown()!!.requireView().findViewById<View>(R.id.smiley_happy).performClick()
            runUntil { log("QuestionViewModel").contains("submitAnswer: ") }
        }
        assertTrue(exits.isEmpty())
        assertTrue(shown() is QuestionFragment)
    }

    @Test
    fun aWebPageIsSkippedOfflineAndOnlyWebPagesOfflineShowAMessage() {
        play(playlist(item(1, "image", "poster.png", 1000), web(2)))
        runUntil { shown() is ImageFragment }
        HostNetwork.set(false, false)
        runUntil { Playlist.playlist!!.getMediaList(0)!!.size == 1 && shown() is ImageFragment }
        player.pause().stop().destroy()
        HostNetwork.set(true)
        play(playlist(web(1), web(2)))
        runUntil { shown() is WebViewFragment }
        HostNetwork.set(false, false)
        runUntil { message() == app.getString(R.string.check_internet_connection) }
    }

    @Test
    fun twoSectionsShareTheScreenAtTheirPositions() {
        val activity = play(sections("landscape", "1" to 70, "2" to 30))
        runUntil { shown() is ImageFragment && shown(R.id.secondary_fragment_container) is ImageFragment }
        val guide = activity.findViewById<Guideline>(R.id.dividerGuideLine)
        assertEquals(0.7f, (guide.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 0.001f)
    }

    @Test
    fun aSectionWithoutAPositionLeavesTheScreenToTheMainSection() {
        val activity = play(sections("landscape", "1" to 70, "2" to 30).replace(""""position":70""", """"position":"top""""))
        runUntil { shown() is ImageFragment }
        val guide = activity.findViewById<Guideline>(R.id.dividerGuideLine)
        assertEquals(1f, (guide.layoutParams as ConstraintLayout.LayoutParams).guidePercent, 0.001f)
    }

    @Test
    fun aFooterLayoutPutsTheMainSectionAboveTheFooter() {
        play(sections("landscape_main_footer", "1" to 80, "2" to 20))
        runUntil {
            shown(R.id.main_fragment_container_footer) is ImageFragment &&
                shown(R.id.secondary_fragment_container_footer) is ImageFragment
        }
    }

    @Test
    fun aSecondSectionAloneTakesTheSecondaryContainer() {
        play(sections("landscape", "2" to 40))
        runUntil { shown(R.id.secondary_fragment_container) is ImageFragment }
        assertNull(shown())
    }

    @Test
    fun theServersOptionsShapeThePlayer() {
        play(playlist(item(1, "image", "poster.png", 1000), item(2, "image", "poster.png", 1000),
            options = """"animation":"zoom","rotation":"180","showWatermark":true,"watermarkSize":20,"watermarkOpacity":50,"offline_indicator":1,"""))
        runUntil { shadowOf(player.get().findViewById<View>(R.id.main_fragment_container)).animations.any { it is ScaleAnimation } }
        runUntil { shown() is ImageFragment && shown()!!.view?.rotation == 180f }
        val watermark = player.get().findViewById<TextView>(R.id.preview_watermark)
        assertEquals(View.VISIBLE, watermark.visibility)
        assertEquals(20f, watermark.textSize, 0.01f)
        assertEquals(127, Color.alpha((watermark.background as ColorDrawable).color))
        HostNetwork.set(false)
        runUntil { player.get().findViewById<View>(R.id.no_internet).visibility == View.VISIBLE }
    }

    @Test
    fun randomOrderShufflesEachCycle() {
        val files = (1..6).map { item(it, "image", "poster.png") }.toTypedArray()
        Playlist.initialize(playlist(*files, options = """"random":true,"""))
        val playlist = Playlist.playlist!!
        val orders = (1..20).map { (1..6).map { playlist.getNextMedia(0)!!.content.id } }
        assertTrue(orders.all { it.sorted() == (1..6).map(Int::toString) })
        assertTrue(orders.distinct().size > 1)
    }

    @Test
    fun aListAddedLaterPlaysFromItsFirstItem() {
        Playlist.initialize(playlist(item(1, "image", "poster.png"), item(2, "image", "poster.png")))
        val playlist = Playlist.playlist!!
        playlist.updateMediaList(playlist.getMediaList(0)!!)
        assertEquals("1", playlist.getNextMedia(1)!!.content.id)
    }

    @Test
    fun noPlaylistsOrAnUnpairedScreenGoBackToRegistration() {
        play(playlist(item(1, "image", "poster.png")))
        runUntil { shown() is ImageFragment }
        screen(playlist().replace("\"totalPlaylists\":1", "\"totalPlaylists\":0"))
        server.push()
        runUntil { nextStarted()?.component?.className == MainActivity::class.java.name }
        player.pause().stop().destroy()
        play(playlist(item(1, "image", "poster.png")))
        runUntil { shown() is ImageFragment }
        screen("[]", connected = false)
        Thread.sleep(600) // the client takes one event in 500 ms
        server.push()
        runUntil { nextStarted()?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun sectionsWithoutMediaShowAMessage() {
        play(playlist(item(1, "image", "poster.png")))
        runUntil { shown() is ImageFragment }
        screen("""{"channelLayout":"landscape","sections":{"1":{"layout":{"position":50},"scheduledContent":{"playlistData":[],"scheduledFiles":[]}}}}""")
        server.push()
        runUntil { message() == app.getString(R.string.please_check_channel) }
    }

    @Test
    fun filesAreCachedAndPlayedFromTheCache() {
        play(playlist(item(1, "image", "poster.png", 1000), item(2, "video", "clip.mp4")))
        val store = File(app.filesDir, "media_store")
        runUntil { File(store, "poster.png").exists() && File(store, "clip.mp4").exists() }
        assertTrue(server.requests().count { it.startsWith("GET /media/clip.mp4") } >= 1)
        assertTrue(Playlist.playlist!!.getNonCachedMedia().isEmpty())
    }

    @Test
    fun aFileTheServerRefusesIsSkipped() {
        // Without an image extension the player streams the file rather than caching it, so the
        // download below is the only one.
        play(playlist(item(1, "image", "missing", 60_000), item(2, "image", "poster.png", 60_000)))
        runUntil { shownId() == "1" && requested("POST /check-content/feed01") }
        runFor(1000)
        val input = workDataOf("extra_url_address" to "$mediaUrl/missing", "extra_file_name" to "missing", "extra_media_id" to "1")
        val result = TestListenableWorkerBuilder.from(app, DownloadWorker::class.java).setInputData(input).build().startWork().get()
        assertEquals(ListenableWorker.Result.success(), result)
        runUntil { shownId() == "2" }
    }

    @Test
    fun offlineOnlyCachedMediaPlays() {
        File(app.filesDir, "media_store").mkdirs()
        File(screenFile.parentFile, "poster.png").copyTo(File(app.filesDir, "media_store/poster.png"))
        val data = playlist(item(1, "image", "poster.png"), item(2, "video", "clip.mp4"))
        Playlist.initialize(data)
        BasePref.INSTANCE.setBoolean("connected", true)
        HostNetwork.set(false)
        play(data)
        runUntil { shownId() == "1" }
        assertEquals(listOf("1"), playingIds())
    }

    @Test
    fun musicIsDownloadedThenPlayedAndStoppedWhenTheAnswerHasNone() {
        File(screenFile.parentFile, "song.mp3").writeBytes(ByteArray(64))
        val song = File(app.filesDir, "media_store/song.mp3")
        File(screenFile.parentFile, "poster.png").copyTo(File(song.parentFile, "poster.png"))
        // The song's address can't be opened, as offline: each loop plays the downloaded file.
        ShadowMediaPlayer.addException(DataSource.toDataSource("$mediaUrl/song.mp3"), IOException("offline"))
        play(playlist(item(1, "image", "poster.png")).replace("\"music\":\"\"", "\"music\":\"$mediaUrl/song.mp3\""))
        runUntil { song.exists() && log("MusicPlayerService").contains("MediaPlayer prepared --- ") }
        runFor(10_000)
        runUntil { log("MusicPlayerService").count { it == "MediaPlayer prepared --- " } == 2 }
        screen(playlist(item(1, "image", "poster.png")))
        server.push()
        runUntil { log("MusicPlayerService").contains("stop media player --- ") }
    }

    @Test
    fun musicStoppedWhilePreparingPlaysOnTheNextStart() {
        File(app.filesDir, "media_store/song.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        Playlist.initialize(playlist(item(1, "image", "poster.png")).replace("\"music\":\"\"", "\"music\":\"$mediaUrl/song.mp3\""))
        val music = MusicPlayerService()
        music.stop()
        music.start()
        runUntil { log("MusicPlayerService").contains("MediaPlayer prepared --- ") }
        music.stop()
    }

    @Test
    fun onlyOpenScheduleWindowsPlayAndWorkersWaitAtTheirEdges() {
        val days = "monday,tuesday,wednesday,thursday,friday,saturday,sunday"
        val local = ZonedDateTime.now(java.time.ZoneId.of(middayZone()))
        val open = """{"id":7,"days":"$days","date_from":"2020-01-01","time_from":"11:00","time_to":"14:00"}"""
        val later = """{"id":8,"days":"$days","date_from":"2020-01-01","time_from":"13:30","time_to":"14:00"}"""
        // A window whose time has gone by today opens tomorrow; one whose dates begin later, then.
        val gone = """{"id":9,"days":"$days","date_from":"2020-01-01","time_from":"09:00","time_to":"10:00"}"""
        val future = """{"id":10,"days":"$days","date_from":"${local.toLocalDate().plusDays(3)}","time_from":"11:00","time_to":"14:00"}"""
        val data = playlist(item(1, "image", "poster.png"), schedules = "$open,$later,$gone,$future",
            options = """"timezone":"${middayZone()}",""").replace(
            "]}}", ",${item(2, "image", "poster.png").replace("\"playlist_id\":7", "\"playlist_id\":8")}]}}")
        play(data)
        runUntil { shownId() == "1" }
        assertEquals(listOf("1"), playingIds())
        val edges = listOf(13 * 60 + 30, 14 * 60, 33 * 60, 83 * 60).map { it - (local.hour * 60 + local.minute) }
        runUntil {
            WorkManager.getInstance(app).getWorkInfosByTag("scheduleWorkers").get()
                .filter { !it.state.isFinished }.map { it.initialDelayMillis / 60_000 }.sorted()
                .zip(edges).let { it.size == 4 && it.all { (delay, edge) -> delay in edge - 1..edge } }
        }
        TestListenableWorkerBuilder.from(app, ScheduleWorker::class.java).build().startWork().get()
        runUntil { log("PlayerScreenActivity").contains("restartSignage: ") }
    }

    @Test
    fun aScreenOfflineWindowShowsBlackUntilItsEnd() {
        val activity = play(playlist(item(1, "image", "poster.png"),
            options = """"timezone":"${middayZone()}","screenOffline":{"enabled":true,"time_from":"11:00","time_to":"14:00"},"""))
        runUntil { WorkManager.getInstance(app).getWorkInfosByTag("screenOfflineEnd").get().isNotEmpty() }
        assertNull(shown())
        assertEquals(Color.BLACK, (activity.findViewById<View>(R.id.main_fragment_container).background as ColorDrawable).color)
    }

    @Test
    fun syncedScreensRestartAtTheirResyncMinute() {
        play(playlist(item(1, "image", "poster.png"), options = """"sync":1,"resyncTime":1,"""))
        runUntil { shown() is ImageFragment }
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        runUntil { log("PlayerScreenActivity").contains("restartSignage: ") }
    }

    @Test
    fun clearDataClearsTheCacheAndRestartsTheApp() {
        val cached = File(app.filesDir, "media_store/poster.png").apply { parentFile!!.mkdirs(); writeText("x") }
        Playlist.initialize(playlist(item(1, "image", "poster.png"), options = """"clearData":1,"""))
        BasePref.INSTANCE.setString("code", "feed01")
        screen(playlist(item(1, "image", "poster.png"), options = """"clearData":1,"""))
        player = Robolectric.buildActivity(PlayerScreenActivity::class.java).also { controllers += it }
        try {
            player.setup()
            runUntil { exits.isNotEmpty() }
        } catch (expected: SecurityException) {
        }
        runCatching { runFor(1000) } // the second answer clears again
        assertEquals(0, exits.first())
        assertTrue(!cached.exists())
        assertTrue(app.getSharedPreferences("media_guard", 0).getBoolean("explained_exit", false))
    }

    @Test
    fun impressionsArePostedOncePerCycle() {
        play(playlist(item(1, "image", "poster.png", 1000), item(2, "image", "poster.png", 1000), options = """"reports":1,"""))
        runUntil { requested("POST /update-bulk-stats?code=feed01") }
        val post = server.requests().first { it.startsWith("POST /update-bulk-stats") }
        assertTrue(post.contains(""""item":"1","itemType":"image","screen":"3","playlist":"7""""))
    }

    @Test
    fun theSessionReportsTheDeviceAndItsEnd() {
        play(playlist(item(1, "image", "poster.png")))
        runUntil { requested("POST /screen-app-info?code=feed01&app=") }
        assertTrue(server.requests().first { it.startsWith("POST /screen-app-info") }.contains("screen_res"))
        player.pause().stop()
        runUntil { requested("POST /screen-inactive?code=feed01") }
    }

    @Test
    fun theStopSignageBroadcastStopsTheSignage() {
        val stopped = mutableListOf<String?>()
        val receiver = AppReceiver(object : IAppReceiver {
            override fun onMusicReceived() {}
            override fun skipMedia(reason: String?) {}
            override fun stopSignage(reason: String?) { stopped += reason }
            override fun startSignage(doConnectServer: Boolean) {}
            override fun restartPlaylist() {}
        })
        receiver.onReceive(app, Intent(AppReceiver.STOP_SIGNAGE).putExtra("extra", "offline window"))
        assertEquals(listOf<String?>("offline window"), stopped)
    }

    @Test
    fun skipMediaDropsThatMediaAndPlaysOn() {
        play(playlist(item(1, "image", "poster.png", 60_000), item(2, "image", "poster.png", 60_000)))
        runUntil { shownId() == "1" }
        app.sendBroadcast(Intent("com.evroza.booking.SKIP_MEDIA").putExtra("extra", "1"))
        runUntil { shownId() == "2" }
        assertEquals(listOf("2"), playingIds())
    }
}
