/*
 * Immutable record of one played item with its type, screen and playlist; all four values are
 * fixed in the constructor and read through getters.
 */
package com.evroza.booking.player;

public class PlayerLogs {
    private final String item;
    private final String itemType;
    private final String screen;
    private final String playlist;

    public PlayerLogs(String item, String itemType, String screen, String playlist) {
        this.item = item;
        this.itemType = itemType;
        this.screen = screen;
        this.playlist = playlist;
    }

    public String getItem() {
        return item;
    }

    public String getItemType() {
        return itemType;
    }

    public String getPlaylist() {
        return playlist;
    }

    public String getScreen() {
        return screen;
    }

    /**
     * Each value is wrapped in single quotes, and a null field prints as 'null' rather than
     * throwing.
     */
    @Override
    public String toString() {
        return "PlayerLogs{" +
                "item='" + item + '\'' +
                ", itemType='" + itemType + '\'' +
                ", screen='" + screen + '\'' +
                ", playlist='" + playlist + '\'' +
                '}';
    }
}
