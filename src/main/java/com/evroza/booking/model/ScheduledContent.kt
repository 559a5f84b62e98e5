/*
 * Pairs scheduled files with playlist entries; both lists default to empty yet accept null.
 */
package com.evroza.booking.model

data class ScheduledContent(
    var scheduledFiles: List<ScheduledFile>? = emptyList(),
    val playlistData: List<PlaylistData>? = emptyList(),
)
