/*
 * Turns a server player JSON payload into playable media queues and keeps one shared instance of
 * it, stored as a preference string so it can be rebuilt lazily. parse recognises one of three
 * payload shapes and converts each file entry into Media. It records every entry in playlistMedia
 * for download checks and puts only entries whose playlist schedule is active now into mediaList,
 * with one inner list per queue position. A parallel ptr list holds one cursor per position, and
 * parse resets it through rewind once the lists are built. Callers then step through a position
 * with getNextMedia or the batch getters, and prune the lists against the file cache with the skip
 * methods.
 */
package com.evroza.booking.player.playlist

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evroza.booking.model.Content
import com.evroza.booking.model.Media
import com.evroza.booking.model.PlayerData
import com.evroza.booking.model.PlaylistData
import com.evroza.booking.model.Schedule
import com.evroza.booking.player.MediaFactory
import com.evroza.booking.repository.local.prefrences.BasePref
import com.evroza.booking.schedule.ScheduleHandler
import com.evroza.booking.schedule.ScheduleStatus
import com.evroza.booking.util.CONSTANT
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.Serializable

class Playlist private constructor() : Serializable {
    /**
     * The outer index is the queue position used by every method that takes a position. A
     * scheduledContent or vars/data payload yields at most one list; a sections payload yields one
     * list per section in key order, and these lists may be empty.
     */
    private val mediaList = arrayListOf<MutableList<Media>>()
    /**
     * Holds every parsed entry, scheduled or not. getNonCachedMedia scans this list, so media for
     * schedules that are not active yet can still be downloaded ahead of time.
     */
    val playlistMedia = mutableListOf<Media>()
    private var playerData: PlayerData? = null
    /**
     * One cursor per position, kept the same length as mediaList; -1 means nothing has been played
     * yet. Values grow without bound and are reduced modulo the list size only when read.
     */
    private val ptr = mutableListOf<Int>()
    private var hasPlayableMedia = false
    /**
     * Schedules that entries are matched against by playlist_id; when this list is empty, every
     * entry counts as scheduled.
     */
    var schedules = mutableListOf<PlaylistData>()
    /**
     * Set by parse to playlist or channels; hasPlayableMedia() reports whether it is playlist.
     */
    private var playbackType: String = "playlist"
    private val scheduleHandler = ScheduleHandler()

    companion object {
        private const val TAG = "MediaPlaylist"
        const val WORKING_DIR = "media_store"
        const val WORKING_DIR_TEM = "media_store_temp"
        private var mInstance: Playlist? = null

        @JvmStatic
        val playlist: Playlist?
            get() {
                // Built once from the stored string. If the string is empty or parse returns null,
                // the getter returns null and tries again on the next call. Exceptions thrown by
                // parse are not caught here.
                if (mInstance == null) {
                    val playlist = BasePref.INSTANCE.getString(CONSTANT.screenlist.toString())
                    if (playlist.isNotEmpty())
                        mInstance = Playlist().parse(playlist)
                }
                return mInstance
            }

        fun initialize(json: String) {
            if (json.isEmpty()) mInstance = null
            else {
                // The JSON is stored only after a parse that did not throw. A payload that fails
                // is dropped from memory and removed from preferences, so the getter cannot reload
                // it.
                try {
                    Log.d(TAG, "initialize: $json")
                    mInstance = Playlist().parse(json)
                    BasePref.INSTANCE.setString(CONSTANT.screenlist.toString(), json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    mInstance = null
                    BasePref.INSTANCE.remove(CONSTANT.screenlist.toString())

                }
            }

        }

        // Returns true when clearData is missing or cannot be read as an int, for example when it
        // is a JSON boolean. That result tells parse to call convertObject.
        private fun isClearDataBoolean(jsonObject: JSONObject): Boolean {
            try {
                jsonObject.getInt("clearData")
            } catch (e: JSONException) {
                return true
            }
            return false
        }

        // Replaces a boolean clearData with 1 or 0 in place, so the value handed to Gson is
        // numeric. If clearData is absent or not a boolean, the object is returned unchanged.
        private fun convertObject(jsonObject: JSONObject): JSONObject {
            return try {
                jsonObject.put("clearData", if (jsonObject.getBoolean("clearData")) 1 else 0)
            } catch (e: JSONException) {
                jsonObject // Return the original jsonObject in case of a JSONException
            }
        }

        // Reports whether any section has a non-empty scheduledContent.scheduledFiles array. A
        // malformed or missing part anywhere makes the whole result false rather than skipping
        // just that section.
        fun hasSectionMedia(sections: String): Boolean {
            return try {
                val jsonObject = JSONObject(sections)
                if (sections == "[]")
                    return false
                var hasMedia = false
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val playListObject = jsonObject.getJSONObject(key)
                    val scheduledContent = playListObject.getJSONObject("scheduledContent")
                    val scheduledFilesArray = scheduledContent.getJSONArray("scheduledFiles")
                    if (scheduledFilesArray.length() > 0) hasMedia = true
                }
                hasMedia
            } catch (e: JSONException) {
                false
            }
        }


    }

    /**
     * Clears the previous lists, then checks for scheduledContent, then sections, then a
     * vars/data/allFiles form. A JSONException is only logged, and the partly filled instance is
     * still returned. Other exceptions, including the RuntimeException from createSections and
     * failures from !!, reach the caller. Null is returned only in the third shape, when data or
     * allFiles is empty.
     */
    fun parse(jsonString: String): Playlist? {
        try {
            this.mediaList.clear()
            this.playlistMedia.clear()
            Log.d(TAG, "parse: ${jsonString.length} chars")
            var jsonObject = JSONObject(jsonString)
            // A top-level data wrapper is unwrapped, so all later lookups run on the inner object.
            if (jsonObject.has("data")) jsonObject = jsonObject.getJSONObject("data")
            val isClearData = isClearDataBoolean(jsonObject)
            Log.d(TAG, "isClearDataBoolean $isClearData")
            if (isClearData)
                jsonObject = convertObject(jsonObject)
            this.playerData = Gson().fromJson(jsonObject.toString(), PlayerData::class.java)
            if (jsonObject.has("scheduledContent")) {
                playbackType = "playlist"
                handleScheduleContent(jsonObject, this.playerData!!)
            } else if (jsonObject.has("sections")) {
                playbackType = "channels"
                Log.d(TAG, "parse (sections): ${jsonString.length} chars")
                createSections(jsonObject.toString())
            } else {
                Log.w(TAG, "going in else case double check it !!!!")
                val vars = jsonObject.getString("vars")
                val data = if (jsonObject.has("data")) jsonObject.getString("data") else return null
                val connected = JSONObject(vars).getBoolean("connected")
                // The connected flag from vars is stored before the file list is checked, so it is
                // saved even when null is returned afterwards.
                BasePref.INSTANCE.setBoolean(CONSTANT.connected.toString(), connected)
                if (data != "[]") {
                    val allFiles = JSONObject(data).getString("allFiles")
                    if (allFiles == "[]")
                        return null
                    val files = JSONArray(allFiles)
                    this.createPlaylist(files, playerData = playerData!!)
                } else {
                    return null
                }

            }
        } catch (e: JSONException) {
            Log.e("TAG", "parse: ", e)
            e.printStackTrace()
        }
        // Resets every cursor to -1 after the lists are rebuilt, so ptr has the same size as
        // mediaList.
        this.rewind()
        return this
    }

    /**
     * Replaces schedules with the ones in this scheduledContent before filtering, so the schedule
     * check sees only this payload's schedules.
     */
    private fun handleScheduleContent(obj: JSONObject, playerData: PlayerData) {
        val scheduledContent = obj.getJSONObject("scheduledContent")
        val schedule = Gson().fromJson(scheduledContent.toString(), Schedule::class.java)

        this.schedules.clear()
        if (schedule.playlistData.isNotEmpty()) {
            this.schedules.addAll(schedule.playlistData.toMutableList())
        }
        val listContent = createScheduleMediaList(obj)
        val mediaList = listContent?.map {
            val media = Media(playerData = playerData, content = it)
            // The type follows the file extension. The image check runs second, so it wins when a
            // path matches both extension lists; a path matching neither keeps the server type.
            // full_path must not be null here.
            if (isVideo(media.content.full_path!!))
                media.content.type = "video"
            if (isImage(media.content.full_path!!))
                media.content.type = "image"
            media
        } ?: listOf()
        if (mediaList.isNotEmpty()) {
            this.hasPlayableMedia = true
            this.playlistMedia.addAll(mediaList)
        }
        val scheduledList =
            mediaList.filter {
                isPlaylistScheduled(it.content.playlist_id!!, playerData.timezone!!)
            }
        // When no entry is inside its active window, mediaList stays empty. hasPlayableMedia()
        // then reports false even though hasMedia() is true.
        this.mediaList.clear()
        if (scheduledList.isNotEmpty()) {
            this.mediaList.add(scheduledList.toMutableList())
        }
    }

    private fun createSections(jsonObject: String) {
        try {
            val sectionsCheck = JSONObject(jsonObject).getString("sections")
            if (sectionsCheck == "[]") {
                Log.d(TAG, "createSections empty sections found")
                return
            }
            val sectionsJson = JSONObject(jsonObject).getJSONObject("sections")
            // PlayerData is read from the whole payload, so its timezone applies to every section.
            val playerData = Gson().fromJson(jsonObject, PlayerData::class.java)
            val iterator = sectionsJson.keys()
            // schedules is cleared once and then grows across sections, with duplicates by id
            // removed after each one. Each later section is therefore checked against the
            // schedules of the sections before it as well as its own.
            schedules.clear()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val playListObject = sectionsJson.getJSONObject(key)
                val scheduledContent = playListObject.getJSONObject("scheduledContent")
                val schedule = Gson().fromJson(scheduledContent.toString(), Schedule::class.java)
                if (schedule.playlistData.isNotEmpty()) {
                    this.schedules.addAll(schedule.playlistData.toMutableList())
                }
                val uniqueElements = this.schedules.distinctBy { it.id }
                this.schedules = uniqueElements.toMutableList()
                val scheduledFiles = scheduledContent.getJSONArray("scheduledFiles")
                val mediaList = this.mediaList(scheduledFiles, playerData)
                if (mediaList.isNotEmpty()) {
                    this.hasPlayableMedia = true
                    this.playlistMedia.addAll(mediaList)
                }
                val scheduledList =
                    mediaList.filter {
                        isPlaylistScheduled(it.content.playlist_id!!, playerData.timezone!!)
                    }
                // The list is added even when it is empty, so each section keeps a stable
                // position.
                this.mediaList.add(scheduledList.toMutableList())
            }
            Log.d(TAG, "schedule size ${this.schedules.size}")
            Log.d(TAG, "createSections: ${this.mediaList.size}")

        } catch (e: JSONException) {
            // Wrapped so the error escapes parse, which catches only JSONException.
            throw RuntimeException(e)
        }

    }

    /**
     * Example: schedules hold ids 4 and 7. An entry with playlist_id 9 is kept because no schedule
     * matches it. An entry with id 4 is kept only if ScheduleHandler reports Within for the given
     * timezone.
     */
    private fun isPlaylistScheduled(playlistId: Int, timeZone: String): Boolean {
        if (this@Playlist.schedules.isEmpty())
            return true
        else {
            val schedule = this@Playlist.schedules.find {
                it.id == playlistId
            }
            schedule?.let {
                val scheduleStatus =
                    scheduleHandler.checkSchedule(it, timeZone)
                return scheduleStatus is ScheduleStatus.Within
            }
        }
        return true
    }

    /**
     * Searches only the filtered queues, so a playlist whose schedule is not active reports false.
     */
    fun isPlaylistServingMedia(playlistId: Int): Boolean {
        this@Playlist.mediaList.forEach { it ->
            if (it.isNotEmpty()) {
                it.forEach { media ->
                    val serving = playlistId == media.content.playlist_id
                    if (serving) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Any failure, including a missing key, yields null, which handleScheduleContent treats as no
     * media.
     */
    private fun createScheduleMediaList(obj: JSONObject): List<Content>? {
        return try {
            val scheduledJsonObject = obj.getJSONObject("scheduledContent")
            val scheduledFiles = scheduledJsonObject.getJSONArray("scheduledFiles")
            createAllFilesList(scheduledFiles)
        } catch (exception: Exception) {
            null
        }
    }

    private fun mediaList(jsonObject: JSONArray, playerData: PlayerData): List<Media> {
        val videoList =
            createAllFilesList(jsonObject).map {
                val media = Media(playerData = playerData, content = it)
                if (isVideo(media.content.full_path!!))
                    media.content.type = "video"
                if (isImage(media.content.full_path!!))
                    media.content.type = "image"
                media
            }.toMutableList()
        return videoList
    }

    fun hasMedia(): Boolean {
        return hasPlayableMedia
    }

    private fun createAllFilesList(jsonObject: JSONArray): List<Content> {
        // The anonymous TypeToken carries the generic List<Content> type to Gson.
        val listType = object : TypeToken<List<Content>>() {}.type
        return Gson().fromJson(jsonObject.toString(), listType)
    }

    /**
     * Returns true for an empty list, as isAllVideos and isAllImages also do.
     */
    fun isAllWebpages(position: Int): Boolean {
        mediaList[position].forEach {
            if (it.content.type != "url")
                return false
        }
        return true
    }

    /**
     * Removes url items in place and keeps the rest in order; the cursor for this position is left
     * unchanged.
     */
    fun skipWebPages(position: Int) {
        val list = mutableListOf<Media>()
        mediaList[position].forEach {
            if (it.content.type != "url")
                list.add(it)
        }
        mediaList[position].clear()
        mediaList[position].addAll(list)
    }

    /**
     * In each list, keeps only non-url items whose file exists in the cache, editing the lists in
     * place. The returned value is mediaList itself, not a copy.
     */
    fun skipNoneCachedMedia(): ArrayList<MutableList<Media>> {
        mediaList.indices.forEach { position ->
            val list = mutableListOf<Media>()
            mediaList[position].forEach {
                if (hasCachedMedia(it.content)) {
                    if (it.content.type != "url")
                        list.add(it)
                }
            }
            mediaList[position].clear()
            mediaList[position].addAll(list)
        }
        return mediaList
    }

    /**
     * Scans playlistMedia, so entries left out by schedule filtering are included.
     */
    fun getNonCachedMedia(): List<Content> {
        return playlistMedia.map { it.content }.filter {
            hasDownloadableMedia(it)
        }
    }


    /**
     * Returns true when any inner list is non-empty; the inner loop only runs for a list that has
     * items.
     */
    fun hasPlayableMedia(mediaList: ArrayList<MutableList<Media>>): Boolean {
        for (list in mediaList) {
            list.forEach {
                if (list.size > 0)
                    return true
            }
        }
        return false
    }

    /**
     * Drops every item whose id equals mediaId, whatever its type, editing the list in place.
     */
    fun skipInstagram(position: Int, mediaId: String) {
        Log.w(TAG, "skipInstagram skip instagram skip instagram skip instagram !!!")
        val list = mutableListOf<Media>()
        mediaList[position].forEach {
            if (it.content.id == mediaId) {
                Log.d(TAG, "media skipped $mediaId")
            } else {
                Log.d(TAG, "media can't be skipped !!!")
                list.add(it)
            }
        }
        mediaList[position].clear()
        mediaList[position].addAll(list)
    }

    /**
     * The first value says whether any queue has items. The second says whether the payload used
     * the scheduledContent or vars/data shape rather than sections.
     */
    fun hasPlayableMedia(): Pair<Boolean, Boolean> {
        var hasMedia = false
        mediaList.forEach {
            if (it.size > 0) {
                hasMedia = true
            }
        }
        return Pair(hasMedia, playbackType == "playlist")
    }


    /**
     * Used only for the vars/data shape: all files form a single list with no schedule filtering.
     */
    private fun createPlaylist(
        fContent: JSONArray,
        playerData: PlayerData
    ) {
        mediaList.clear()
        val list = mediaList(fContent, playerData)
        if (list.isNotEmpty()) hasPlayableMedia = true
        mediaList.add(list.toMutableList())
        this.playlistMedia.addAll(list)
    }

    fun getNextMedia(position: Int): Media? {
        Log.d("TraceCrash", "getNextMedia: ")
        if (position < 0 || position >= mediaList.size) {
            Log.e(TAG, "getNextMedia: Invalid position $position")
            return null
        }

        val mediaListCheck = mediaList[position]
        if (mediaListCheck.isEmpty()) {
            return null
        }

        // Used only to detect wrap-around. With 3 items and cursor 2, (2+1)%3 is 0, so the list is
        // reshuffled before the read when random is on.
        val pointer = (getPtr(position) + 1) % mediaListCheck.size
        if (pointer == 0 && random())
            this.mediaList[position].shuffle()
        Log.d(TAG, "Next media index: $pointer")
        // The private overload advances the cursor and reads the item.
        return getNextMedia(mediaList[position], position)
    }

    fun isAllVideos(position: Int): Boolean {
        mediaList[position].forEach {
            if (it.content.type != "video")
                return false
        }
        return true
    }

    fun isAllImages(position: Int): Boolean {
        mediaList[position].forEach {
            if (it.content.type != "image")
                return false
        }
        return true
    }


    /**
     * Collects consecutive videos starting at the current cursor, not the next one, wraps around
     * at most once, and leaves the cursor on the last collected item. Example: for [video, video,
     * image] with cursor 0, it returns indices 0 and 1 and sets the cursor to 1, so the next
     * getNextMedia returns the image.
     */
    fun getNextVideos(position: Int): List<Content> {
        val videos = mutableListOf<Content>()
        var pointer = getPtr(position)
        val mediaList = mediaList[position]
        for (i in 0 until mediaList.size) {
            val media = mediaList[pointer % mediaList.size]
            if (media.content.type != "video")
                break
            Log.d(TAG, "next video id: " + media.content.id)

            videos.add(media.content)
            pointer++
        }

        ptr[position] = (pointer - 1) % mediaList.size
        return videos
    }

    /**
     * Walks the list the same way as getNextVideos, but collects images.
     */
    fun getNextImages(position: Int): List<Content> {
        val images = mutableListOf<Content>()
        var pointer = getPtr(position)
        val mediaList = mediaList[position]
        for (i in 0 until mediaList.size) {
            val media = mediaList[pointer % mediaList.size]
            if (media.content.type != "image")
                break
            Log.d(TAG, "next image id: " + media.content.id)
            images.add(media.content)
            pointer++
        }

        ptr[position] = (pointer - 1) % mediaList.size
        return images
    }

    /**
     * A missing playerData or random value counts as false.
     */
    private fun random(): Boolean {
        return try {
            playerData?.random ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Stores the incremented cursor without reducing it and reduces only when reading. Cursor -1
     * gives index 0; cursor 5 on a 3-item list stores 6 and reads index 0.
     */
    private fun getNextMedia(listOfMedia: List<Media>, position: Int): Media {
        val pointer = getPtr(position) + 1
        ptr[position] = pointer
        return listOfMedia[pointer % listOfMedia.size]
    }

    fun rewind() {
        this.ptr.clear()
        this.mediaList.indices.forEach { _ ->
            this.ptr.add(-1)
        }
    }

    /**
     * Returns the first position whose list holds an item with this id, or -1 if none does.
     */
    fun mediaToPlaylist(mediaID: String): Int {
        this.mediaList.indices.forEach {
            val listOfMedia = mediaList[it]
            if (contains(mediaID, listOfMedia)) {
                return it
            }
        }
        return -1
    }

    private fun contains(mediaID: String, listOfMedia: List<Media>): Boolean {
        listOfMedia.forEach {
            if (it.content.id == mediaID) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the positions 0 through mediaList.size-1, not playlist ids taken from the content.
     */
    fun playlists(): List<Int> {
        val playlistIDs = arrayListOf<Int>()
        mediaList.indices.forEach { playlistIDs.add(it) }
        return playlistIDs
    }

    /**
     * An out-of-range position reads as 0 instead of throwing.
     */
    fun getPtr(position: Int): Int {
        if (position < 0 || position >= ptr.size) {
            Log.w(TAG, "getPtr: Invalid index $position. Returning 0.")
            return 0
        }
        return this.ptr[position]
    }

    fun playerData(): PlayerData? {
        return playerData
    }


    /**
     * Returns null only when there are no lists; an out-of-range position on a non-empty mediaList
     * still throws.
     */
    fun getMediaList(position: Int): List<Media>? {
        if (this.mediaList.size == 0) {
            return null
        }
        return this.mediaList[position]
    }

    /**
     * The new list gets its own cursor at -1, so its first getNextMedia returns index 0.
     */
    fun updateMediaList(list: List<Media>) {
        this.mediaList.add(list.toMutableList())
        this.ptr.add(-1)
    }

    /**
     * url and question entries and files already in the cache never need a download. Images need
     * an image extension, library and instagram entries always qualify, and any other type needs a
     * video extension.
     */
    private fun hasDownloadableMedia(item: Content): Boolean {
        if (item.type == "url" || item.type == "question")
            return false
        if (hasCachedMedia(item))
            return false

        return if (item.type == "image") {
            isImage(item.full_path!!)
        } else if (item.type == "library") {
            true
        } else if (item.type == "instagram") {
            true
        } else {
            isVideo(item.full_path!!)
        }
    }

    /**
     * The only test is whether the file exists; its size and completeness are not checked.
     */
    fun hasCachedMedia(content: Content): Boolean {
        val media = File(
            BasePref.INSTANCE.getDefaultCachePath(WORKING_DIR),
            getFileName(content)
        )
        return media.exists()
    }

    fun mediaPath(media: Content): String {
        return File(
            BasePref.INSTANCE.getDefaultCachePath(WORKING_DIR),
            getFileName(media)
        ).absolutePath
    }

    /**
     * Instagram entries are cached under their id and all others under the last path segment of
     * full_path. For example, a/b/clip.mp4 gives clip.mp4, and a null path gives an empty name.
     */
    fun getFileName(media: Content): String {
        return if (media.type == "instagram") media.id else getFileNameFromPath(media.full_path ?: "")
    }

    private fun getFileNameFromPath(path: String): String {
        return path.substringAfterLast('/')
    }

    /**
     * Matches the path's ending, ignoring case, against MediaFactory's extension list; isImage
     * below does the same for images.
     */
    private fun isVideo(path: String): Boolean {
        for (videoExtension in MediaFactory.VIDEO_EXTENSION) {
            if (path.endsWith(videoExtension, ignoreCase = true))
                return true
        }
        return false
    }

    private fun isImage(path: String): Boolean {
        for (imageExtension in MediaFactory.IMAGE_EXTENSION) {
            if (path.endsWith(imageExtension, ignoreCase = true))
                return true
        }
        return false
    }
}
