/*
 * Bundles scheduled content, a playlist count, a music string and a QR-code display flag.
 */
package com.evroza.booking.model

data class ViewScreen(
    var scheduledContent: ScheduledContent? = null,
    var totalPlaylists: Int? = null,
    var music: String = "",
    var showQrCode: Boolean = false,
)
