/*
 * Buffers playback impressions in memory and uploads them as one batch. add appends entries to a
 * shared list. post turns each buffered entry into a JSON object stamped with the stored "code"
 * preference, wraps them under "impressions", starts the upload on an IO coroutine and then clears
 * the list without waiting for the response.
 */
package com.evroza.booking.player

import android.util.Log
import com.evroza.booking.model.PlayerLogs
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.repository.network.RetrofitClient
import com.evroza.booking.util.CONSTANT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/*
* Collects player impressions and posts them to the server
* */

object PlayerLogsManager {

    private const val TAG = "PlayerLogsManager"

    /**
     * Plain ArrayList with no locking; entries stay here until post clears them.
     */
    private val mLogsList = ArrayList<PlayerLogs>()

    fun add(logs: PlayerLogs) {
        mLogsList.add(logs)
        Log.d(TAG, "new record added ---->$logs")
    }

    fun post() {
        // With an empty buffer no request is made.
        if (mLogsList.size == 0) return
        try {
            val impressions = JSONArray()
            for (i in 0 until mLogsList.size) {
                val j = mLogsList[i]
                val obj = JSONObject()
                obj.put("code", BasePref.INSTANCE.getString("code"))
                obj.put("item", j.item)
                obj.put("itemType",j.itemType)
                obj.put("screen", j.screen)
                obj.put("playlist",j.playlist)
                impressions.put(obj)
            }
            val body = JSONObject()
            body.put("impressions", impressions)
            // The body is fully built before launching, so the coroutine sends a JSON snapshot and
            // the list can be cleared below without affecting the request.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val hexCode = BasePref.INSTANCE.getString(CONSTANT.code.toString())
                    val response = withContext(Dispatchers.IO) {
                        val retrofit = RetrofitClient.apiService
                        retrofit.postStats(body.toString(), hexCode)
                    }
                    Log.d(TAG, "post-status ${response.body()}")
                } catch (e: Exception) {
                    Log.e(TAG, "post: ", e)
                }
            }

            Log.d(TAG,"impression object ----> ${impressions.length()} impressions")
            // This runs before the upload completes, so buffered entries are dropped whatever the
            // request's outcome.
            mLogsList.clear()
        } catch (e: Exception) {
            Log.e(TAG, "post: ", e)
        }
    }
}
