/*
 * Decides from the clock in the player's time zone whether a playlist schedule is active now.
 * checkSchedule first compares today against date_from and date_to, then the weekday against the
 * days list, then the current wall time against time_from and time_to. It returns Passed, Outside
 * or Within, each with the playlist id. Any exception along the way, such as an unknown zone ID or
 * a malformed date, yields Outside. stopSchedule cancels the held coroutine job and clears the
 * reference.
 */
package com.evroza.booking.schedule

import android.util.Log

import com.evroza.booking.model.PlaylistData

import java.util.Locale

import kotlinx.coroutines.Job

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.IllegalInstantException
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

class ScheduleHandler {

    private val TAG = "ScheduleHandler"

    private var scheduleJob: Job? = null

    fun checkSchedule(config: PlaylistData, timeZone: String): ScheduleStatus {
        try {
            val playerTimeZone = DateTimeZone.forID(timeZone)
            val dateTime = DateTime.now(playerTimeZone)
            val nowDate = dateTime.toLocalDate()

            val fromDate = parseWallLocalDate(config.date_from)
            // With no date_to, the end is set five years past today, so the Passed branch cannot
            // match.
            val toDate = config.date_to?.let(::parseWallLocalDate) ?: nowDate.plusYears(5)

            return when {
                nowDate.isAfter(toDate) -> ScheduleStatus.Passed(config.id) // no more scheduler

                nowDate.isBefore(fromDate) -> ScheduleStatus.Outside(config.id)

                // Day entries are compared case-insensitively but are not trimmed, so each must be
                // an exact English day name such as monday.
                isTodayInSchedule(config.days.split(","), playerTimeZone) -> {
                    val timeFrom = parseTime(config.time_from, playerTimeZone)
                    val timeTo = parseTime(config.time_to, playerTimeZone)
                    val nowTime = dateTime.toLocalTime()

                    // Both ends are inclusive at the start of the minute. For 09:00 to 17:00, a
                    // time of 17:00:00 is Within but 17:00:30 is Outside.
                    if (nowTime.isInScheduleTimeRange(timeFrom, timeTo)) {
                        ScheduleStatus.Within(config.id)
                    } else {
                        ScheduleStatus.Outside(config.id)
                    }
                }

                else -> ScheduleStatus.Outside(config.id)
            }
        } catch (e: Exception) {
            Log.e(TAG, "something went with timezone: " + e)
            return ScheduleStatus.Outside(config.id)
        }
    }

    private fun parseWallLocalDate(dateStr: String): LocalDate {
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US)
        return LocalDate.parse(dateStr, formatter)
    }

    private fun LocalTime.isInScheduleTimeRange(start: LocalTime, end: LocalTime): Boolean {
        return !isBefore(start) && !isAfter(end)
    }

    /**
     * Builds today's date at the given hour and minute and converts it through the zone. On a
     * spring-forward gap that wall time does not exist, so toDateTime throws
     * IllegalInstantException and the time one minute later is tried instead.
     */
    private fun parseTime(time: String, dateTimeZone: DateTimeZone): LocalTime {
        val localTime = LocalTime.parse(time, DateTimeFormat.forPattern("HH:mm").withLocale(Locale.US))
        val today = LocalDate.now(dateTimeZone)
        val localDateTime = LocalDateTime(today.year, today.monthOfYear, today.dayOfMonth, localTime.hourOfDay, localTime.minuteOfHour)

        return try {
            localDateTime.toDateTime(dateTimeZone).toLocalTime()
        } catch (e: IllegalInstantException) {
            Log.w("DST", "Invalid time due to DST: $time in $dateTimeZone, shifting by 1 min")
            localDateTime.plusMinutes(1).toDateTime(dateTimeZone).toLocalTime()
        }
    }

    /**
     * Takes the English weekday name, such as friday, of the current instant in the zone, so the
     * device locale does not affect it.
     */
    private fun isTodayInSchedule(days: List<String>, timeZone: DateTimeZone): Boolean {
        val today = DateTime.now(timeZone)

        val dayOfWeek = today.dayOfWeek().getAsText(java.util.Locale.ENGLISH).lowercase()

        return days.map { it.lowercase() }.contains(dayOfWeek)
    }


    fun stopSchedule() {
        scheduleJob?.cancel()
        scheduleJob = null
    }

}
