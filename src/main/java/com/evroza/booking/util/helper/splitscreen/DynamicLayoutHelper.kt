/*
 * Derives split-screen sizes from the screen list JSON stored in BasePref. The stored object may
 * wrap its content in a data key; under it, a sections object holds numbered sections whose
 * layout.position is a percentage. getLayoutConfigurations turns that into the main section's
 * share of the screen plus the channel layout from the current Playlist. fragmentDimensions
 * applies the share to a length in pixels, giving the main and secondary sizes.
 */
package com.evroza.booking.util.helper.splitscreen

import android.util.Log
import android.util.Pair
import com.evroza.booking.model.PlayerData
import com.evroza.booking.player.playlist.Playlist
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.util.CONSTANT
import org.json.JSONException
import org.json.JSONObject

object DynamicLayoutHelper {
    private const val TAG = "DynamicLayoutCreator"


    fun getLayoutConfigurations(): Pair<Float, String> {

        // Only JSONException falls through to the default. When sections exist, a null playlist or
        // null player data throws NullPointerException from the !! calls to the caller.
        val localContent = BasePref.INSTANCE.getString(CONSTANT.screenlist.toString())
        Log.d(TAG,"getLayoutConfigurations $localContent")
        try {
            var screenListObj = JSONObject(localContent)

            if(screenListObj.has("data")){
                screenListObj=screenListObj.getJSONObject("data")
            }

            if (screenListObj.has("sections")){

              val playerData: PlayerData? = Playlist.playlist!!.playerData()
              return  Pair(findSections(screenListObj.getJSONObject("sections")!!),playerData!!.channelLayout)

            }

        }catch (e: JSONException){
            // Malformed content falls back to the default configuration
        }

        // 1.0f with the layout "undefined" means the main section takes the full length in
        // fragmentDimensions.
        return Pair(1.0f,"undefined")
    }

    private fun getSections() :JSONObject{
        val localContent = BasePref.INSTANCE.getString(CONSTANT.screenlist.toString())
        try {
            var screenListObj = JSONObject(localContent)

            if(screenListObj.has("data")){
                screenListObj=screenListObj.getJSONObject("data")
            }
            if (screenListObj.has("sections")){
                return  screenListObj.getJSONObject("sections")
            }

        }catch (e: JSONException){
            // Malformed content yields no sections
        }
        return JSONObject()
    }

    /**
     * Converts a percentage to a fraction: 30 gives 0.3f.
     */
    private fun size(size: Int) = (size / 100.0).toFloat()



    /**
     * Section "1" gives the main share directly. If only "2" exists, its position is the secondary
     * share, so main gets the complement: "2" at 30 gives 0.7f. A missing key or non-integer
     * position yields 1F, the main section over the whole screen, as in getLayoutConfigurations.
     */
    private fun findSections(sections: JSONObject): Float {
        try {
            val s = if(sections.has("1")){
                sections.getJSONObject("1")
            }else{
                sections.getJSONObject("2")
            }
            val sText = s.getJSONObject("layout").getInt("position")

            return if(sections.has("1")) size(sText) else size(100-sText)

        }catch (e : Exception){
            return  1F
        }

    }

    /**
     * True only when the stored sections contain key "1"; missing or malformed content yields an
     * empty object and so false.
     */
    fun isPrimarySection() : Boolean{
        try {
            val s =getSections()
            return  s.has("1")
        }catch (e:Exception){
            return false
        }

    }

    fun fragmentDimensions(
        fragmentHeight: Int,
        screenWidth: Int,
    ): Pair<Int, Int> {
        val configurations = getLayoutConfigurations()
        // The two landscape layouts split along fragmentHeight; every other layout, "undefined"
        // included, splits screenWidth.
        var height = if(configurations.second==CONSTANT.landscape_main_footer.toString() ||  configurations.second==CONSTANT.landscape_split_horizontally.toString()){
            fragmentHeight
        }else{
            screenWidth
        }
        Log.d(TAG, "configuration percentage $configurations")
        // Use the percentage to calculate the height for mainContainer
        val mainContainerHeight = (height * configurations.first).toInt()
        // secondaryContainer takes the remaining space
        val secondaryContainerHeight = height - mainContainerHeight
        Log.d(TAG, "mainContainer : $mainContainerHeight")
        Log.d(TAG, "secondaryContainer : $secondaryContainerHeight")
        return Pair(mainContainerHeight, secondaryContainerHeight)

    }



}
