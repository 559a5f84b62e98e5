/*
 * Declares one callback that lets a caller request playback switch to the media item at a given
 * index.
 */
package com.evroza.booking.player.playlist;

public interface IPlaylistController {



    public void nextMedia(int index);

}
