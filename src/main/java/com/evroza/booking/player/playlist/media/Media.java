/*
 * Pairs a piece of Content with the PlayerData settings that go with it. Serializing a Media also
 * serializes both fields, so each non-null one must itself be serializable or a
 * NotSerializableException is thrown.
 */
package com.evroza.booking.player.playlist.media;

import com.evroza.booking.model.Content;

import java.io.Serializable;

public class Media implements Serializable {
    private Content content;
    private PlayerData playerData;

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public void setPlayerData(PlayerData playerData) {
        this.playerData = playerData;
    }

    public PlayerData getPlayerData() {
        return playerData;
    }
}
