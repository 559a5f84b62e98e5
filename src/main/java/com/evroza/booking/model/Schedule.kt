/*
 * Wraps the list of playlist entries that make up a schedule.
 */
package com.evroza.booking.model

data class Schedule(
    val playlistData: List<PlaylistData>,
)
