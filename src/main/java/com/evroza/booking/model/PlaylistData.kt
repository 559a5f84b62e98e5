/*
 * Holds one playlist's id, active days, date range and daily time window.
 */
package com.evroza.booking.model

data class PlaylistData(
    val id: Int,
    val days: String,
    val date_from: String,
    val date_to: String? = null,
    val time_from: String,
    val time_to: String,
)
