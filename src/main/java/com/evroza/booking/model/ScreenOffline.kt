/*
 * Holds an on/off flag and start and end times as strings for a screen's offline window, and
 * implements java.io.Serializable.
 */
package com.evroza.booking.model

import java.io.Serializable

data class ScreenOffline(
    val enabled: Boolean = true,
    val time_from: String = "01:53",
    val time_to: String = "01:55",
) : Serializable
