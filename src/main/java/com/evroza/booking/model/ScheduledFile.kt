/*
 * Describes one scheduled file by type, path, screen, playlist, duration and size, with every
 * field nullable and mutable.
 */
package com.evroza.booking.model

data class ScheduledFile(
    var id: Int? = null,
    var type: String? = null,
    var full_path: String? = null,
    var screen_id: Int? = null,
    var playlist_id: Int? = null,
    var duration: Int? = null,
    var file_size: Int? = null,
)
