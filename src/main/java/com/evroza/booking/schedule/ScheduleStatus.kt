/*
 * Result of one schedule check; each case carries the playlist id.
 */
package com.evroza.booking.schedule

sealed class ScheduleStatus(val id: Int) {
    class Within(id: Int) : ScheduleStatus(id)
    class Outside(id: Int) : ScheduleStatus(id)
    class Passed(id: Int) : ScheduleStatus(id)
}
