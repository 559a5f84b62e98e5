/*
 * Works out whether a player's screen should be offline now, and how many seconds remain until the
 * next offline window opens or the current one closes. The public entry points need an enabled
 * config and a non-blank timezone id, read the current time in that zone, and turn bad data or any
 * exception into false or null. The countdowns first ask isWithinOfflineWindow which case applies,
 * then rebuild the window from time_from and time_to. A start later than the end means the window
 * runs overnight.
 */
package com.evroza.booking.schedule

import com.evroza.booking.model.PlayerData
import com.evroza.booking.model.ScreenOffline
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * Evaluates the [ScreenOffline] "HH:mm" window of a player in the player's timezone.
 */
object ScreenOfflineHelper {

    /**
     * Example: a window of 22:00 to 06:00 at local 23:30 lies between today's start and tomorrow's
     * 06:01, so this returns true.
     */
    fun shouldShowScreenOffline(playerData: PlayerData?): Boolean {
        val config = playerData?.screenOffline ?: return false
        if (!config.enabled) return false
        val tz = playerData.timezone?.takeIf { it.isNotBlank() } ?: return false
        return try {
            val zone = DateTimeZone.forID(tz)
            val now = DateTime.now(zone)
            isWithinOfflineWindow(now, config, zone)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Seconds until the next time we should treat the screen as offline (window start
     * that is not currently active), or null if disabled or already inside a window.
     */
    fun secondsUntilNextOfflineStart(playerData: PlayerData?): Long? {
        val config = playerData?.screenOffline ?: return null
        if (!config.enabled) return null
        val tz = playerData.timezone?.takeIf { it.isNotBlank() } ?: return null
        return try {
            val zone = DateTimeZone.forID(tz)
            val now = DateTime.now(zone)
            // Inside a window there is no pending start, and secondsUntilCurrentOfflineEnd answers
            // that case.
            if (isWithinOfflineWindow(now, config, zone)) return null
            secondsUntilNextOfflineStartImpl(now, config, zone)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Seconds until the player should resume showing content (end of the current offline
     * window in the player timezone), or null if not in offline mode.
     */
    fun secondsUntilCurrentOfflineEnd(playerData: PlayerData?): Long? {
        val config = playerData?.screenOffline ?: return null
        if (!config.enabled) return null
        val tz = playerData.timezone?.takeIf { it.isNotBlank() } ?: return null
        return try {
            val zone = DateTimeZone.forID(tz)
            val now = DateTime.now(zone)
            if (!isWithinOfflineWindow(now, config, zone)) return null
            secondsUntilCurrentOfflineEndImpl(now, config, zone)
        } catch (_: Exception) {
            null
        }
    }

    private fun secondsUntilNextOfflineStartImpl(
        now: DateTime,
        config: ScreenOffline,
        zone: DateTimeZone
    ): Long? {
        val start = parseHHmm(config.time_from) ?: return null
        val end = parseHHmm(config.time_to) ?: return null
        if (start == end) return null

        val day = now.toLocalDate()

        // Same-day example with 09:00 to 17:00: at 08:00 the result is today 09:00, at 12:00 it is
        // null, and at 17:30, past the 17:01 end, it is tomorrow 09:00.
        val nextStart: DateTime = if (!start.isAfter(end)) {
            val winStart = day.toDateTime(start, zone)
            val winEnd = day.toDateTime(end, zone).plusMinutes(1)
            if (now.isBefore(winStart)) {
                winStart
            } else if (now.isBefore(winEnd)) {
                null
            } else {
                day.plusDays(1).toDateTime(start, zone)
            }
        } else {
            // Overnight: same style as isWithinOfflineWindow; next boundary might be start-of-window
            // on any of several calendar anchors.
            val candidates = ((-1..3).map { delta ->
                day.plusDays(delta).toDateTime(start, zone)
            }).filter { it.isAfter(now) }
            // The five start times from yesterday to three days ahead include the next start, and
            // the earliest one still after now wins. For example, 22:00 to 06:00 at 10:00 gives
            // today 22:00, 43200 seconds away.
            candidates.minOrNull()
        } ?: return null

        val millis = nextStart.millis - now.millis
        // Whole seconds, raised to at least 1, so 400 ms left becomes 1 and a zero or negative gap
        // never reaches the caller.
        return (millis / 1000).coerceAtLeast(1L)
    }

    private fun secondsUntilCurrentOfflineEndImpl(
        now: DateTime,
        config: ScreenOffline,
        zone: DateTimeZone
    ): Long? {
        val start = parseHHmm(config.time_from) ?: return null
        val end = parseHHmm(config.time_to) ?: return null
        if (start == end) return null

        val day = now.toLocalDate()
        val endDt = if (!start.isAfter(end)) {
            day.toDateTime(end, zone).plusMinutes(1)
        } else {
            val winStart = day.toDateTime(start, zone)
            val winEndNext = day.plusDays(1).toDateTime(end, zone).plusMinutes(1)
            // In the overnight case, at or after today's start the window closes tomorrow;
            // otherwise now is in the morning tail that began yesterday, and it closes today. With
            // 22:00 to 06:00, 23:00 gives 25260 seconds and 02:00 gives 14460.
            when {
                !now.isBefore(winStart) && now.isBefore(winEndNext) -> winEndNext
                else -> day.toDateTime(end, zone).plusMinutes(1)
            }
        }

        val millis = endDt.millis - now.millis
        return (millis / 1000).coerceAtLeast(1L)
    }

    /**
     * Every window is the half-open range from start to one minute past end, anchored on now's
     * local date in zone.
     */
    fun isWithinOfflineWindow(
        now: DateTime,
        config: ScreenOffline,
        zone: DateTimeZone
    ): Boolean {
        val start = parseHHmm(config.time_from) ?: return false
        val end = parseHHmm(config.time_to) ?: return false
        if (start == end) return false

        val day = now.toLocalDate()
        // The end minute itself still counts as offline.
        return if (!start.isAfter(end)) {
            val s = day.toDateTime(start, zone)
            val e = day.toDateTime(end, zone).plusMinutes(1)
            !now.isBefore(s) && now.isBefore(e)
        } else {
            val s = day.toDateTime(start, zone)
            val eNext = day.plusDays(1).toDateTime(end, zone).plusMinutes(1)
            if (!now.isBefore(s) && now.isBefore(eNext)) return true
            // Covers the early-morning part of an overnight window that began the previous
            // evening, such as 02:00 under 22:00 to 06:00.
            val sPrev = day.minusDays(1).toDateTime(start, zone)
            val e = day.toDateTime(end, zone).plusMinutes(1)
            !now.isBefore(sPrev) && now.isBefore(e)
        }
    }

    private fun parseHHmm(s: String?): LocalTime? {
        if (s.isNullOrBlank()) return null
        return try {
            val trimmed = s.trim()
            // Null, blank or non-HH:mm text yields null, which callers read as no window, and
            // Locale.US keeps parsing independent of the device locale.
            LocalTime.parse(trimmed, DateTimeFormat.forPattern("HH:mm").withLocale(Locale.US))
        } catch (_: Exception) {
            null
        }
    }
}
