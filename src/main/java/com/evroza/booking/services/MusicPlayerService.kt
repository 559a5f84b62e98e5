/*
 * Plays background music from the current playlist through one MediaPlayer, which is created and
 * started as soon as the object is built. start() reads a comma-separated music string from the
 * playlist. Songs whose files are not yet cached are handed to the downloader. Cached songs are
 * appended to mSongs, and play() starts them when needed. After that the completion, prepared and
 * error callbacks cycle through mSongs by currentIndex. The preparing flag stops a second prepare
 * from starting while one is still pending.
 */
package com.evroza.booking.services

import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import com.evroza.booking.model.Media
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.downloader.WorkContractor
import java.io.File
import java.io.IOException

class MusicPlayerService() : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True from prepareAsync until onPrepared fires, or until stop() releases the player.
     */
    private var preparing = false
    /**
     * Index into mSongs of the song being prepared or played.
     */
    private var currentIndex = 0
    /**
     * Songs whose files are cached, in the order they were first seen, with no duplicates; the
     * list only grows.
     */
    private val mSongs = ArrayList<String>()

    /**
     * Construction already plays music, so start() needs no separate call when the object is
     * created.
     */
    init {
        init()
        start()
    }

    private fun init() {
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer!!.setOnCompletionListener(this)
        mediaPlayer!!.setOnErrorListener(this)
        mediaPlayer!!.setOnPreparedListener(this)
        Log.d(TAG, "init media player --- : ")
    }

    fun start() {
        Log.d(TAG, "starting media player --- : ")
        // stop() leaves the player null, so a later start() builds a fresh one here.
        if (mediaPlayer == null) {
            Log.d(TAG, "media player is null init media player ---")
            init()
        }
        if (Playlist.playlist != null && !Playlist.playlist!!.playlists().isEmpty()) {
            val playlistMusic = music
            if (playlistMusic != null && playlistMusic != "" && playlistMusic != "false") {
                Log.d(TAG, "playBackgroundMusic: ")
                val musicsArray =
                    playlistMusic.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                if (playlistMusic.length == 0 && mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.release()
                    return
                }
                // A song that is not cached is not added on this call; it joins mSongs on a later
                // start() after its file exists.
                for (music in musicsArray) {
                    // To download only music
                    if (hasDownloadableMusic(music)) {
                        WorkContractor.get().downloadMusic(music, getFileName(music))
                    } else {
                        addSong(music)
                    }
                }
                Log.d(TAG, "songsList: $mSongs")
                Log.d(TAG, "bothsame" + bothSame(musicsArray))
                // Playback restarts when a listed song is missing from mSongs or nothing is
                // playing. With mSongs [a, b] and music "a,b" while playing, nothing happens;
                // "a,c" would replay from currentIndex.
                if (mSongs.size > 0 && (!bothSame(musicsArray) || !mediaPlayer!!.isPlaying)) {
                    if (preparing) {
                        Log.d(TAG, "MediaPlayer is preparing")
                        return
                    }
                    play()
                } else if (mSongs.size > 0) {
                    Log.d(TAG, "MediaPlayer already playing or empty songs list")
                }
            }
        } else {
            Log.d(TAG, "null playlist found")
        }
    }

    /**
     * Takes the music of the next media from the first playlist whose media list is non-empty, and
     * gives "" if every list is empty.
     */
    private val music: String?
        get() {
            for (i in 0 until Playlist.playlist!!.playlists().size) {
                val mediaList: List<Media> = Playlist.playlist!!.getMediaList(i)!!
                if (!mediaList.isEmpty()) {
                    val media = Playlist.playlist!!.getNextMedia(i)
                    return media!!.playerData.music
                }
            }
            return ""
        }

    fun stop() {
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
            // A prepare still pending died with the player.
            preparing = false
            Log.d(TAG, "stop media player --- ")
        }
    }

    private fun addSong(song: String) {
        if (!mSongs.contains(song)) mSongs.add(song)
    }

    /**
     * True when every given song is already in mSongs, which is a subset test, not equality; an
     * empty array yields true.
     */
    private fun bothSame(songs: Array<String>): Boolean {
        for (song in songs) if (!exists(song)) return false
        return true
    }

    private fun exists(music: String): Boolean {
        return mSongs.contains(music)
    }

    /**
     * True when the song's file is absent from the media_store cache folder.
     */
    private fun hasDownloadableMusic(item: String): Boolean {
        return !File(
            BasePref.INSTANCE.getDefaultCachePath("media_store"),
            getFileName(item)
        ).exists()
    }

    /**
     * Removes the configured address prefix and every hyphen, so the prefix followed by
     * "my-song.mp3" becomes "mysong.mp3".
     */
    private fun getFileName(music: String): String {
        // The setting signage.music.url names the music address on another server, such as the
        // stand-in on this machine.
        return music.replace(System.getProperty("signage.music.url", "https://media-cdn.example/music/")!!, "").replace("-", "")
    }

    private fun musicPath(media: String): String {
        return File(
            BasePref.INSTANCE.getDefaultCachePath("media_store"),
            getFileName(media)
        ).absolutePath
    }

    private fun play() {
        try {
            // A player that is playing takes a new data source only after a reset.
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(musicPath(mSongs[currentIndex]))
            Log.d(TAG, "CurrentSong" + mSongs[currentIndex])
            preparing = true
            mediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        Log.d(TAG, "onCompletion: ")
        // With three songs, index 2 wraps to 0 and index 0 moves to 1.
        currentIndex = if (currentIndex == mSongs.size) 0 else (currentIndex + 1) % mSongs.size
        try {
            mp.reset()
            mp.setDataSource(musicPath(mSongs[currentIndex]))
            Log.d(TAG, "Next Music : " + mSongs[currentIndex])
            preparing = true
            mp.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        Log.d(TAG, "MediaPlayer prepared --- ")
        preparing = false
        // Playback begins only here, after the asynchronous prepare has finished.
        mp.start()
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w(TAG, "onError:  medial player error")
        // Returning false makes MediaPlayer call onCompletion, which moves on to the next song.
        mp.reset()
        return false
    }

    companion object {
        private const val TAG = "MusicPlayerService"
    }
}
