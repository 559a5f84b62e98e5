package com.evroza.booking.player.playlist

import org.json.JSONObject

object PlaylistUtils {

    /**
     * Brings a view-screen answer to the names the current models read: the server still calls
     * the watermark flag showWatermark, as the older PlayerData did; PlayerData reads
     * isShowWatermark.
     */
    fun modifyJson(json: String): String {
        val jsonObject = JSONObject(json)
        if (jsonObject.has("showWatermark")) {
            jsonObject.put("isShowWatermark", jsonObject.remove("showWatermark"))
        }
        return jsonObject.toString()
    }
}
