/*
 * Holds the playlist entries that make up one scheduled content block.
 */
package com.evroza.booking.schedule

import com.evroza.booking.model.PlaylistData

data class ScheduledContent (val playlistData: List<PlaylistData>)
