package com.evroza.booking.repository.local.prefrences

import android.content.Context
import com.evroza.booking.player.playlist.Playlist
import java.io.File

/**
 * The app's preferences ("posterbooking", where MediaGuard looks for the older keys) and the
 * folders of its media cache. getString gives "" for a missing key.
 */
class BasePref private constructor(private val context: Context) : IBasePref {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun setString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun setInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    override fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    override fun getString(key: String): String = prefs.getString(key, "") ?: ""

    override fun getInt(key: String): Int = prefs.getInt(key, 0)

    override fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun remove(key: String) = prefs.edit().remove(key).apply()

    /** The folder [dir] in the app's storage, made if missing. */
    fun getDefaultCachePath(dir: String): String {
        val folder = File(context.filesDir, dir)
        folder.mkdirs()
        return folder.absolutePath
    }

    /**
     * Deletes the cached media and partial downloads; with [clearPreferences] the stored screen
     * code and list go too. Says whether the media folders are gone.
     */
    fun clearCache(clearPreferences: Boolean): Boolean {
        val cleared = listOf(Playlist.WORKING_DIR, Playlist.WORKING_DIR_TEM)
            .map { File(context.filesDir, it).deleteRecursively() }
            .all { it }
        if (clearPreferences) prefs.edit().clear().commit()
        return cleared
    }

    companion object {
        private const val PREFS_NAME = "posterbooking"

        @JvmStatic
        lateinit var INSTANCE: BasePref
            private set

        fun init(context: Context) {
            INSTANCE = BasePref(context.applicationContext)
        }
    }
}
