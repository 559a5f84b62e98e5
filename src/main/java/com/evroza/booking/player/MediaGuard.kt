package com.evroza.booking.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Tracks which media item was playing when the app died and quarantines items
 * that keep dying unexplained, so they get skipped.
 *
 * 1. markInFlight(mediaId) when playback starts, clearInFlight() when it ends.
 * 2. markExplainedExit() before any deliberate shutdown, so an explained death
 *    is never blamed on the media.
 * 3. On the next launch, recoverFromCrash() records a strike for an in-flight
 *    marker that is still set and recent.
 *
 * 3 strikes within 6h of each other → 30-min quarantine. If every item on the
 * rotation is quarantined at once, relaxIfAllQuarantined() clears it.
 *
 * Storage is its own SharedPreferences ("media_guard").
 */
object MediaGuard {

    private const val TAG = "MediaGuard"

    private const val PREFS_NAME = "media_guard"
    private const val KEY_LEGACY_PURGED = "legacy_purged"
    private const val KEY_INFLIGHT_ID = "inflight_id"
    private const val KEY_INFLIGHT_AT = "inflight_at"
    private const val KEY_EXPLAINED_EXIT = "explained_exit"
    private const val LEGACY_PREFIX = "exo_"

    private const val STRIKE_PREFIX = "strikes_"
    private const val QUARANTINE_PREFIX = "quarantine_"

    private const val STRIKE_WINDOW_MS = 6 * 60 * 60 * 1000L
    private const val QUARANTINE_COOLDOWN_MS = 30 * 60 * 1000L
    private const val STRIKES_TO_QUARANTINE = 3

    /** An in-flight marker older than this is stale and earns no strike. */
    private const val INFLIGHT_STALE_MS = 10 * 60 * 1000L

    /**
     * This is null until init(). Every public method then does nothing or returns false.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val ctx = context.applicationContext
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        purgeLegacyState(ctx)
    }

    /** Call before any deliberate shutdown. Commits synchronously. */
    fun markExplainedExit() {
        // commit() writes to disk before returning, so the flag survives a process exit that
        // follows right after.
        prefs?.edit()?.putBoolean(KEY_EXPLAINED_EXIT, true)?.commit()
    }

    /** Call once per app launch before any playback starts. Reads and clears
     *  the previous run's markers and records a strike for a recent in-flight
     *  item whose death was not explained. */
    fun recoverFromCrash() {
        val p = prefs ?: return

        // Markers are read and cleared before deciding whether to blame the media.
        val explainedExit = p.getBoolean(KEY_EXPLAINED_EXIT, false)
        val inflight = p.getString(KEY_INFLIGHT_ID, "").orEmpty()
        // A missing or non-numeric timestamp becomes 0. The age is then huge, so the marker counts
        // as stale.
        val inflightAt = p.getString(KEY_INFLIGHT_AT, "").orEmpty().toLongOrNull() ?: 0L
        // The markers are cleared before any decision, so each marker can be charged at most one
        // strike.
        p.edit()
            .remove(KEY_EXPLAINED_EXIT)
            .remove(KEY_INFLIGHT_ID)
            .remove(KEY_INFLIGHT_AT)
            .apply()

        if (inflight.isEmpty()) return
        if (explainedExit) {
            Log.d(TAG, "Previous shutdown was explained — not blaming media '$inflight'")
            return
        }

        val age = System.currentTimeMillis() - inflightAt
        // The range is 0 to 10 min inclusive. A negative age, such as when the clock moved back,
        // is also treated as stale.
        if (age in 0..INFLIGHT_STALE_MS) {
            recordStrike(inflight)
        } else {
            Log.d(TAG, "In-flight marker for '$inflight' is stale (${age}ms) — ignoring")
        }
    }

    fun isQuarantined(id: String): Boolean {
        val p = prefs ?: return false
        if (id.isEmpty()) return false
        // Values are stored as strings of epoch millis. A missing or unparseable value means the
        // item is not quarantined.
        val until = p.getString("$QUARANTINE_PREFIX$id", "").orEmpty().toLongOrNull() ?: return false
        if (System.currentTimeMillis() >= until) {
            // Expired entries are removed lazily here, when they are read.
            p.edit().remove("$QUARANTINE_PREFIX$id").apply() // expired
            return false
        }
        return true
    }

    /** When every item in [ids] is currently quarantined, clears all quarantine
     *  and strike entries so the rotation still plays, and returns true. */
    fun relaxIfAllQuarantined(ids: Collection<String>): Boolean {
        val p = prefs ?: return false
        if (ids.isEmpty()) return false
        // isQuarantined may remove expired entries while checking. all() stops at the first item
        // that is not quarantined.
        if (!ids.all { isQuarantined(it) }) return false

        Log.w(TAG, "All ${ids.size} item(s) quarantined — clearing quarantine to keep the screen live")
        // Strikes are dropped together with the quarantine entries.
        val editor = p.edit()
        // This removes every quarantine and strike key, including those for ids not in the list.
        p.all.keys.filter {
            it.startsWith(QUARANTINE_PREFIX) || it.startsWith(STRIKE_PREFIX)
        }.forEach { editor.remove(it) }
        editor.apply()
        return true
    }

    /** Call the moment an item's playback actually begins. */
    fun markInFlight(id: String) {
        if (id.isEmpty()) return
        prefs?.edit()
            ?.putString(KEY_INFLIGHT_ID, id)
            ?.putString(KEY_INFLIGHT_AT, System.currentTimeMillis().toString())
            ?.apply()
    }

    /** Call when an item stops playing normally. */
    fun clearInFlight() {
        prefs?.edit()
            ?.remove(KEY_INFLIGHT_ID)
            ?.remove(KEY_INFLIGHT_AT)
            ?.apply()
    }

    // region internals

    fun quarantine(id: String) {
        val p = prefs ?: return
        if (id.isEmpty()) return
        val until = System.currentTimeMillis() + QUARANTINE_COOLDOWN_MS
        p.edit().putString("$QUARANTINE_PREFIX$id", until.toString()).apply()
        Log.w(TAG, "Quarantined media '$id' for ${QUARANTINE_COOLDOWN_MS / 60000} min")
    }

    private fun recordStrike(id: String) {
        val p = prefs ?: return
        prune()
        val now = System.currentTimeMillis()
        val key = "$STRIKE_PREFIX$id"
        // The stored format is "count|lastStrikeMillis". An empty or malformed value reads as
        // count 0 and time 0.
        val parts = p.getString(key, "").orEmpty().split("|")
        var count = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val lastAt = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        // The window is measured from the previous strike. Strikes at 0h, 5h and 10h still reach
        // 3, but a 7h gap resets the count.
        if (now - lastAt > STRIKE_WINDOW_MS) count = 0 // window since last strike elapsed → reset
        count += 1

        if (count >= STRIKES_TO_QUARANTINE) {
            Log.w(TAG, "Media '$id' died unexplained $count times — quarantining")
            // The strike entry is dropped on quarantine, so counting starts from zero after the
            // cooldown.
            p.edit().remove(key).apply()
            quarantine(id)
        } else {
            Log.w(TAG, "Unexplained death on media '$id' (strike $count of $STRIKES_TO_QUARANTINE)")
            p.edit().putString(key, "$count|$now").apply()
        }
    }

    private fun prune() {
        val p = prefs ?: return
        val now = System.currentTimeMillis()
        val editor = p.edit()
        var changed = false
        p.all.forEach { (key, value) ->
            when {
                key.startsWith(QUARANTINE_PREFIX) -> {
                    // A quarantine entry that won't parse compares against 0 and is removed.
                    if (now >= (value as? String)?.toLongOrNull().orDefault(0L)) {
                        editor.remove(key); changed = true
                    }
                }
                key.startsWith(STRIKE_PREFIX) -> {
                    val lastAt = (value as? String)?.split("|")?.getOrNull(1)?.toLongOrNull().orDefault(0L)
                    if (now - lastAt > STRIKE_WINDOW_MS) {
                        editor.remove(key); changed = true
                    }
                }
            }
        }
        // The editor is only applied when at least one key was removed.
        if (changed) editor.apply()
    }

    private fun purgeLegacyState(context: Context) {
        val p = prefs
        // This runs once per install. The flag is set even if the purge threw, so the purge is
        // never retried.
        if (p == null || p.getBoolean(KEY_LEGACY_PURGED, false)) return
        try {
            val posterbooking = context.getSharedPreferences("posterbooking", Context.MODE_PRIVATE)
            val legacyKeys = posterbooking.all.keys.filter { it.startsWith(LEGACY_PREFIX) }
            if (legacyKeys.isNotEmpty()) {
                val e = posterbooking.edit()
                legacyKeys.forEach { e.remove(it) }
                e.apply()
                Log.d(TAG, "Purged ${legacyKeys.size} legacy MediaGuard key(s)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "purgeLegacyState: ", e)
        }
        p.edit().putBoolean(KEY_LEGACY_PURGED, true).apply()
    }

    private fun Long?.orDefault(default: Long): Long = this ?: default

    // endregion
}
