/*
 * Turns playlist schedules into delayed WorkManager jobs that fire at the next schedule boundary,
 * and does the same for the screen-offline window. scheduleWorkers first cancels every job tagged
 * scheduleWorkers, then classifies now as Passed, Outside or Within for each playlist. For Outside
 * it enqueues a ScheduleWorker at the next time_from, for Within one at today's time_to, and for
 * Passed nothing. The screen-offline methods take their delays from ScreenOfflineHelper and
 * enqueue ScreenOfflineWorker jobs under separate start and end tags, each replacing earlier jobs
 * with the same tag. All delays are in seconds and get one extra second when enqueued.
 */
package com.evroza.booking.schedule

import android.content.Context
import android.util.Log

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.evroza.booking.model.PlayerData
import com.evroza.booking.model.PlaylistData

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.IllegalInstantException
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class ScheduleWorkerHandler(private val context: Context) {

    private val TAG = "ScheduleHandlerWorker"

    /**
     * These tags are kept apart from scheduleWorkers, so cancelWorkers leaves screen-offline jobs
     * running and each kind can be replaced on its own.
     */
    companion object {
        private const val SCREEN_OFFLINE_START_TAG = "screenOfflineStart"
        private const val SCREEN_OFFLINE_END_TAG = "screenOfflineEnd"
    }

    /**
     * Call again with the full list whenever schedules change. Existing jobs are cancelled first,
     * so any playlist left out loses its pending boundary.
     */
    fun scheduleWorkers(schedules: List<PlaylistData>, timeZone: String) {
        cancelWorkers()

        val dateTimeZone = DateTimeZone.forID(timeZone)
        // One now is shared by every date check and delay in the loop, so all playlists are judged
        // against the same instant.
        val now = DateTime.now(dateTimeZone)

        Log.d(TAG,"scheduleWorkers: $now")
        for (schedule in schedules) {

            when (val status = checkSchedule(schedule, dateTimeZone, now)) {

                is ScheduleStatus.Outside -> {
                    // The delay runs to the next time_from, on date_from or later.
                    val delay = calculateDelay(schedule, dateTimeZone, now)
                    if (delay > 0) scheduleWorker(delay)
                }

                is ScheduleStatus.Within -> {
                    val delay = calculateExpiry(schedule, dateTimeZone, now)
                    // For example, now 14:30:00 and time_to 17:00 give 9000 seconds, so the job
                    // runs at 17:00:01.
                    if (delay > 0) scheduleWorker(delay)
                }

                else -> {
                    Log.d(TAG, "Schedule already passed for ID: ${schedule.id}")
                }
            }
        }

    }


    /**
     * Follows the same steps as ScheduleHandler.checkSchedule but takes the date and current time
     * from the caller's now. An unparsable date becomes today instead of ending in Outside. Errors
     * from parsing times are not caught here and propagate to the caller of scheduleWorkers.
     */
    private fun checkSchedule(config: PlaylistData, dateTimeZone: DateTimeZone, now: DateTime): ScheduleStatus {

        val nowDate = now.toLocalDate()
        val fromDate = parseWallLocalDate(config.date_from)
        // With no date_to, the end is set five years past today, so Passed cannot match.
        val toDate = config.date_to?.let(::parseWallLocalDate) ?: nowDate.plusYears(5)

        Log.d(TAG, "checkSchedule: ")

        return when {

            nowDate.isAfter(toDate) -> {
                ScheduleStatus.Passed(config.id)
            }

            nowDate.isBefore(fromDate) -> {
                ScheduleStatus.Outside(config.id)
            }

            // Date is valid - check day and time
            nowDate.isInRange(fromDate, toDate) && isTodayInSchedule(config.days, dateTimeZone) -> {
                val timeFrom = parseTime(config.time_from, dateTimeZone)
                val timeTo = parseTime(config.time_to, dateTimeZone)
                val nowTime = now.toLocalTime()

                // Both ends are inclusive, so 17:00:00 is still Within for a time_to of 17:00.
                if (nowTime.isInRange(timeFrom, timeTo)) {
                    ScheduleStatus.Within(config.id)
                } else {
                    ScheduleStatus.Outside(config.id)
                }
            }

            else -> ScheduleStatus.Outside(config.id)
        }
    }


    private fun calculateDelay(schedule: PlaylistData, dateTimeZone: DateTimeZone, now: DateTime): Long {
        // The next start is on date_from, or today once date_from has come, or tomorrow when
        // today's time_from has already gone by. For example, now 18:00 and time_from 09:00 give
        // tomorrow 09:00.
        val scheduleDate = maxOf(parseWallLocalDate(schedule.date_from), now.toLocalDate()).toDateTimeAtStartOfDay(dateTimeZone)
        val startTime = parseTime(schedule.time_from, dateTimeZone)

        Log.d(TAG, "calculateDelay: $startTime")

        var scheduleDateTime = scheduleDate.withTime(
            startTime.hourOfDay,
            startTime.minuteOfHour,
            startTime.secondOfMinute,
            0
        )
        // Keeps the target strictly in the future. If date_from is today and now is exactly
        // 09:00:00 with time_from 09:00, the start moves to tomorrow.
        if (!scheduleDateTime.isAfter(now)) scheduleDateTime = scheduleDateTime.plusDays(1)
        // The target has zero seconds and zero milliseconds, so dropping now's milliseconds keeps
        // the difference a whole number of seconds. For example, now 18:00:15.700 and a target of
        // 09:00 the next day give 53985 seconds.
        val nowDatetime = now.withMillisOfSecond(0)

        val delayMillis = scheduleDateTime.millis - nowDatetime.millis

        Log.d(TAG, "scheduleDateTime: $scheduleDateTime")
        Log.d(TAG, "now date time: $nowDatetime")
        Log.d(TAG, "delay in minutes ${delayMillis / 1000 /60}")

        return delayMillis / 1000
    }

    /**
     * Counts seconds from now's time of day to today's time_to using millis of day. The result is
     * positive only while time_to is still ahead on the same day, and scheduleWorkers enqueues
     * nothing otherwise.
     */
    private fun calculateExpiry(schedule: PlaylistData, dateTimeZone: DateTimeZone, now: DateTime): Long {
        val endTime = parseTime(schedule.time_to, dateTimeZone)
        val nowTime = now.toLocalTime()

        val nowMillis = nowTime.millisOfDay
        val endMillis = endTime.millisOfDay
        val delaySeconds = (endMillis - nowMillis) / 1000L

        return delaySeconds
    }

    /**
     * A date that does not match yyyy-MM-dd falls back to today in the device's default zone. The
     * schedule is then treated as starting or ending today.
     */
    private fun parseWallLocalDate(dateStr: String): LocalDate {
        return  try {
            val formatter = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US)
            formatter.parseLocalDate(dateStr)

        } catch (e: Exception) {
            Log.w(TAG, "failed to parse date $dateStr")
            LocalDate.now()
        }
    }

    /**
     * Uses the same gap handling as ScheduleHandler.parseTime: a nonexistent wall time is shifted
     * one minute later. A time that is not in HH:mm form throws.
     */
    private fun parseTime(time: String, dateTimeZone: DateTimeZone): LocalTime {
        val localTime = LocalTime.parse(time, DateTimeFormat.forPattern("HH:mm"))

        val today = LocalDate.now(dateTimeZone)
        val localDateTime = LocalDateTime(
            today.year,
            today.monthOfYear,
            today.dayOfMonth,
            localTime.hourOfDay,
            localTime.minuteOfHour
        )

        return try {
            val zonedDateTime = localDateTime.toDateTime(dateTimeZone)
            zonedDateTime.toLocalTime()
        } catch (e: IllegalInstantException) {
            Log.w("DST", "Invalid time due to DST: $time in $dateTimeZone, shifting by 1 min")
            // Shift time forward by a minute to avoid invalid instant
            val shiftedDateTime = localDateTime.plusMinutes(1)
            val fallbackZonedDateTime = shiftedDateTime.toDateTime(dateTimeZone)
            fallbackZonedDateTime.toLocalTime()
        }
    }


    /**
     * Reads the clock itself instead of taking now, so the weekday comes from a separate instant.
     * Names are matched case-insensitively and entries are not trimmed.
     */
    private fun isTodayInSchedule(days: String, timeZone: DateTimeZone): Boolean {
        val today = DateTime.now(timeZone)

        val dayOfWeek = today.dayOfWeek().getAsText(java.util.Locale.ENGLISH).lowercase()

        return days.split(",").map { it.lowercase() }.contains(dayOfWeek)
    }

    // Cancel all pending schedule workers
    fun cancelWorkers() {
        // Only jobs enqueued by scheduleWorker carry this tag, so screen-offline jobs are left
        // alone.
        WorkManager.getInstance(context).cancelAllWorkByTag("scheduleWorkers")
    }

    fun cancelScreenOfflineWorkers() {
        WorkManager.getInstance(context).apply {
            cancelAllWorkByTag(SCREEN_OFFLINE_START_TAG)
            cancelAllWorkByTag(SCREEN_OFFLINE_END_TAG)
        }
    }

    /** If the next offline start is more than 0 seconds away, schedule when screen should go black. */
    fun scheduleScreenOfflineStart(playerData: PlayerData?) {
        // Does nothing unless screenOffline is present and enabled and a timezone is set. A null
        // delay from the helper also skips scheduling.
        if (playerData?.screenOffline == null || playerData.screenOffline?.enabled != true) return
        if (playerData.timezone.isNullOrBlank()) return
        val delaySec = ScreenOfflineHelper.secondsUntilNextOfflineStart(playerData) ?: return
        if (delaySec > 0) enqueueScreenOffline(delaySec, SCREEN_OFFLINE_START_TAG)
    }

    /** If currently in offline, schedule when screen should turn back on. */
    fun scheduleScreenOfflineEnd(playerData: PlayerData?) {
        if (playerData?.screenOffline == null || playerData.screenOffline?.enabled != true) return
        if (playerData.timezone.isNullOrBlank()) return
        // Uses the same guards as scheduleScreenOfflineStart. A null or non-positive delay
        // enqueues nothing.
        val delaySec = ScreenOfflineHelper.secondsUntilCurrentOfflineEnd(playerData) ?: return
        if (delaySec > 0) enqueueScreenOffline(delaySec, SCREEN_OFFLINE_END_TAG)
    }

    /**
     * Cancelling the tag before enqueueing makes a new delay replace the pending job instead of
     * adding a second one.
     */
    private fun enqueueScreenOffline(delaySec: Long, tag: String) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag)
        val request = OneTimeWorkRequestBuilder<ScreenOfflineWorker>()
            .setInitialDelay(delaySec + 1, TimeUnit.SECONDS)
            .addTag(tag)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * The added second places the run just after the boundary rather than on it. For example, a
     * delay of 3600 fires after 3601 seconds.
     */
    private fun scheduleWorker(delay: Long) {
        Log.d(TAG,"delay in minutes: ${delay / 60.0}")
        val request = OneTimeWorkRequestBuilder<ScheduleWorker>()
            .setInitialDelay(delay + 1, TimeUnit.SECONDS)
            .addTag("scheduleWorkers")
            .build()

        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * Inclusive on both ends.
     */
    private fun LocalDate.isInRange(start: LocalDate, end: LocalDate): Boolean {
        return !this.isBefore(start) && !this.isAfter(end)
    }

    /**
     * Inclusive on both ends, compared to the millisecond.
     */
    private fun LocalTime.isInRange(start: LocalTime, end: LocalTime): Boolean {
        return !this.isBefore(start) && !this.isAfter(end)
    }
}
