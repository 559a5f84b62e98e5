/*
 * Serializable holder of mutable player settings; each field has a default, so PlayerData() is
 * complete, with watermarkOpacity 30, offline_indicator 1 and a fresh ScreenOffline.
 */
package com.evroza.booking.model

import java.io.Serializable

data class PlayerData(
    var code: String? = null,
    var channelLayout: String? = null,
    var rotation: String? = null,
    var animation: String? = null,
    var sync: Int = 0,
    var resyncTime: Int = 0,
    var music: String = "",
    var reports: Int? = null,
    var isShowWatermark: Boolean = false,
    var watermarkSize: Int = 0,
    var watermarkOpacity: Int = 30,
    var clearData: Int = 0,
    var timezone: String? = null,
    var offline_indicator: Int? = 1,
    var random: Boolean = false,
    var screenOffline: ScreenOffline? = ScreenOffline()
): Serializable
