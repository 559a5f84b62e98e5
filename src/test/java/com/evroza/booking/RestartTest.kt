/*
 * Checks RestartManager's weekly restart: a manager started over a week ago exits with status 0
 * only once the default zone reads 4 AM, and a fresh one never does.
 */
package com.evroza.booking

import com.evroza.booking.util.helper.RestartManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

class RestartTest : AppTestBase() {

    /** A zone whose clock shows [hour] now. */
    private fun zoneAt(hour: Int): TimeZone {
        // Picks a fixed zone that reads the given hour now. For example, at 22 UTC, hour 3 gives
        // -19, which wraps to 5, and Etc/GMT-5 (UTC+5) reads 3.
        var offset = hour - ZonedDateTime.now(ZoneOffset.UTC).hour
        if (offset < -11) offset += 24
        return TimeZone.getTimeZone(if (offset >= 0) "Etc/GMT-$offset" else "Etc/GMT+${-offset}")
    }

    @Test
    fun afterAWeekTheAppRestartsAt4AM() {
        val original = TimeZone.getDefault()
        try {
            val weekOld = RestartManager(System.currentTimeMillis() - 8 * 24 * 3600_000L)
            TimeZone.setDefault(zoneAt(3))
            weekOld.doRestart(app)
            TimeZone.setDefault(zoneAt(4))
            RestartManager(System.currentTimeMillis()).doRestart(app)
            assertTrue(exits.isEmpty())
            // A SecurityException raised here is ignored; only the recorded exit 0 counts.
            try {
                weekOld.doRestart(app)
            } catch (expected: SecurityException) {
            }
            assertEquals(listOf(0), exits)
        } finally {
            TimeZone.setDefault(original)
        }
    }
}
