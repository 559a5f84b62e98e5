/*
 * Drives MainActivity under Robolectric against a server that each test first primes with
 * screen(...). A test launches the activity, then waits with runUntil until the server has seen
 * given requests, a view has changed or PlayerScreenActivity is the next started activity. The
 * cases cover the first start, the code entry box's checks, what each shape of screen answer
 * shows, pushes and network changes, and the App-level handlers for memory trims and uncaught
 * exceptions. HostNetwork switches the connection the app sees, and BasePref and the app's logs
 * are read to check stored state.
 */
package com.evroza.booking

import android.app.AlarmManager
import android.app.ProgressDialog
import android.content.ComponentCallbacks2
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.start.HostNetwork
import com.evroza.booking.ui.activities.main.MainActivity
import com.evroza.booking.ui.activities.player.PlayerScreenActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RegistrationTest : AppTestBase() {

    /**
     * Reads the pairing code the activity displays, so it must be called after launch. Tests
     * compare it with the paths and channels the server was asked for.
     */
    private fun code(main: MainActivity) = main.findViewById<TextView>(R.id.code).text.toString()

    /**
     * Compares only the class name of the next started intent's component, so a missing intent or
     * component gives false rather than throwing.
     */
    private fun startsPlayer() = nextStarted()?.component?.className == PlayerScreenActivity::class.java.name

    @Test
    fun startShowsAKeptCodeConnectsItsChannelAndFetchesTheScreen() {
        screen("[]")
        val controller = launch(MainActivity::class.java)
        val code = code(controller.get())
        // The same six characters must show again after recreate below, so the code is kept rather
        // than drawn anew on each create.
        assertEquals(6, code.length)
        runUntil { requested("SUBSCRIBE screen.$code") && requested("GET /view-screen/$code") }
        // The app replaces the default handler for uncaught exceptions at start; it is matched by
        // class-name suffix, and the last test depends on it running.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.endsWith("GlobalExceptionHandler"))
        controller.recreate()
        assertEquals(code, code(controller.get()))
    }

    @Test
    fun aScreenWithContentGoesToThePlayer() {
        // One image item is enough content for MainActivity to hand over to the player.
        screen(playlist(item(1, "image", "poster.png")))
        launch(MainActivity::class.java)
        runUntil { startsPlayer() }
        // Once stored, the playlist is played at once on the next start.
        launch(MainActivity::class.java)
        // No runUntil here: the second launch must start the player while it is being created,
        // from what the first run stored.
        assertTrue(startsPlayer())
    }

    @Test
    fun goChecksTheCodeThenRegistersIt() {
        screen("[]")
        val main = launch(MainActivity::class.java).get()
        val input = main.findViewById<EditText>(R.id.inputcode)
        val go = main.findViewById<View>(R.id.validate)
        // With the box empty, the first click only warns.
        go.performClick()
        assertEquals(app.getString(R.string.enter_screen_code), ShadowToast.getTextOfLatestToast())
        // Entering the code the screen already shows is refused with the invalid-code message,
        // before the network is checked.
        input.setText(code(main))
        go.performClick()
        assertEquals(app.getString(R.string.enter_valid_code), ShadowToast.getTextOfLatestToast())
        // A well-formed code with no connection gives the connection message; validity is checked
        // first, so this needs a code that passes.
        HostNetwork.set(false)
        input.setText("abc123")
        go.performClick()
        assertEquals(app.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast())
        HostNetwork.set(true)
        // Within 3 s of the start's own fetch: the entered code is fetched all the same.
        input.setText("abc123")
        // The progress dialog and the stored code must be in place as soon as the click returns,
        // before any request completes.
        go.performClick()
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
        assertEquals("abc123", BasePref.INSTANCE.getString("code"))
        // Registration posts screen-active, fetches the entered code's screen and moves the push
        // subscription to its channel; the order of the three is not checked.
        runUntil {
            requested("POST /screen-active?code=abc123") && requested("GET /view-screen/abc123") &&
                requested("SUBSCRIBE screen.abc123")
        }
        // The progress dialog must be dismissed once registration completes.
        runUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    @Test
    fun sectionsWithMediaGoToThePlayer() {
        // The sections shape instead of a playlist: one section whose scheduled files hold an
        // image also leads to the player.
        screen("""{"channelLayout":"landscape","timezone":"UTC","screenOffline":{"enabled":false},"sections":{
            "1":{"layout":{"position":60},"scheduledContent":{"playlistData":[],"scheduledFiles":[${item(1, "image", "poster.png")}]}}}}""")
        launch(MainActivity::class.java)
        runUntil { startsPlayer() }
    }

    @Test
    fun aChannelWithoutContentAsksToCheckTheChannel() {
        // A channelLayout of the string "null" counts as a channel without content, and the
        // message replaces the code entry.
        screen("""{"channelLayout":"null"}""")
        val main = launch(MainActivity::class.java).get()
        val message = main.findViewById<TextView>(R.id.message_description)
        runUntil { message.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.please_check_channel), message.text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.inputcode).visibility)
    }

    @Test
    fun playlistsWithoutFilesShowTheEmptyPlaylistView() {
        // With totalPlaylists raised from 1 to 2 and no items given, playlists are reported but
        // none carries a file, so the player must not start.
        screen(playlist().replace("\"totalPlaylists\":1", "\"totalPlaylists\":2"))
        val main = launch(MainActivity::class.java).get()
        val message = main.findViewById<TextView>(R.id.message_description)
        runUntil { message.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.please_check_playlist), message.text.toString())
        assertFalse(startsPlayer())
    }

    @Test
    fun noPlaylistsAsksToAddOne() {
        // With totalPlaylists 0, the status line asks for a playlist instead of showing the
        // empty-playlist message.
        screen(playlist().replace("\"totalPlaylists\":1", "\"totalPlaylists\":0"))
        val main = launch(MainActivity::class.java).get()
        val status = main.findViewById<TextView>(R.id.scrconected)
        runUntil { status.text.toString() == app.getString(R.string.add_playlist_label) }
    }

    @Test
    fun theQrCodeLeadsToTheScreensAddress() {
        // Turning showQrCode on in that same answer makes the activity draw a QR image.
        screen(playlist().replace("\"totalPlaylists\":1", "\"totalPlaylists\":0").replace("\"showQrCode\":false", "\"showQrCode\":true"))
        val main = launch(MainActivity::class.java).get()
        val qr = main.findViewById<ImageView>(R.id.bitmapPreview)
        runUntil { qr.visibility == View.VISIBLE && qr.drawable != null }
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // The bitmap is decoded back with zxing's reader, so the test checks the encoded text
        // rather than exact pixels.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals("https://signage.example/add-qr-screen/${code(main)}", text)
    }

    @Test
    fun aPushUnpairsOrStartsTheScreen() {
        screen("[]", connected = false)
        val controller = launch(MainActivity::class.java)
        val code = code(controller.get())
        runUntil { requested("SUBSCRIBE screen.$code") }
        // With connected false, this push makes the app post check-content and recreate itself,
        // which subscribes again.
        server.push()
        runUntil { requested("POST /check-content/$code") && log("MainActivity").contains("recreating application ...") }
        // The next answer has content, so the second push must start the player.
        screen(playlist(item(1, "image", "poster.png")))
        runUntil { requested("SUBSCRIBE screen.$code") }
        Thread.sleep(600) // the client takes one event in 500 ms
        server.push()
        runUntil { startsPlayer() }
    }

    @Test
    fun theNoInternetIconFollowsTheNetworkAndItsReturnFetchesAgain() {
        screen("[]")
        val main = launch(MainActivity::class.java).get()
        val icon = main.findViewById<View>(R.id.no_internet_icon)
        runUntil { requested("GET /view-screen/") }
        HostNetwork.set(true) // Android reports the network once at registration; the app skips that
        HostNetwork.set(false)
        runUntil { icon.visibility == View.VISIBLE }
        // Requests are cleared so that the final wait sees only the fetch caused by the network
        // coming back.
        server.requests().clear()
        Thread.sleep(3_100) // the screen fetches at most once in 3 s
        HostNetwork.set(true)
        runUntil { icon.visibility == View.GONE && requested("GET /view-screen/") }
    }

    @Test
    fun theWatchdogIsPinged() {
        screen("[]")
        launch(MainActivity::class.java)
        // The ping is a broadcast sent on the application, matched by its action string exactly as
        // written.
        runUntil { shadowOf(app).broadcastIntents.any { it.action == "com.posterbooking.watchodg.ping" } }
    }

    @Test
    fun moderateMemoryTrimClearsGlidesCache() {
        // RUNNING_LOW (10) must not clear the cache and MODERATE (60) must, so the threshold lies
        // between those two levels.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertFalse(log("App").contains("clearing memory"))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertTrue(log("App").contains("clearing memory"))
    }

    @Test
    fun anUncaughtExceptionIsRecordedAndRestartsTheAppIn30Seconds() {
        // The stored code names the crash record, which must appear under crashes/c0ffee/ in the
        // logged database writes.
        BasePref.INSTANCE.setString("code", "c0ffee")
        // Thrown on a thread of its own so that it reaches the app's default handler rather than
        // the test runner.
        val thread = Thread { throw IllegalStateException("boom") }
        thread.start()
        thread.join(10_000)
        // The handler must end the process once, with status 1.
        assertEquals(listOf(1), exits)
        assertTrue(app.getSharedPreferences("media_guard", 0).getBoolean("explained_exit", false))
        assertTrue(log("FirebaseDatabase").any { it.startsWith("crashes/c0ffee/") && it.contains("boom") })
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        // The alarm is set up to 30 s ahead; the 20 s lower bound leaves room for the up to 10 s
        // the join may wait.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 20_000..30_000)
        // The alarm's pending intent relaunches MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
