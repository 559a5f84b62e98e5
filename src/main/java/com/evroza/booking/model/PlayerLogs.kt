/*
 * Immutable record of an item, its type, screen and playlist.
 */
package com.evroza.booking.model

data class PlayerLogs(
    val item: String,
    val itemType: String,
    val screen: String,
    val playlist: String
)
