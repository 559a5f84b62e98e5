package com.evroza.booking.model;

import java.io.Serializable;

/**
 * One playlist item as the content server sends it. Gson fills the fields; the player only
 * overrides the type from the file extension.
 */
public class Content implements Serializable {
    private String id;
    private String type;
    private String full_path;
    private Integer playlist_id;
    private String screen_id;
    /** Milliseconds, as a string. */
    private String duration;
    private String url;
    private String news;
    private String region;
    private String question;
    private String logo;
    private String background;
    private boolean blur;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFull_path() {
        return full_path;
    }

    public Integer getPlaylist_id() {
        return playlist_id;
    }

    public String getScreen_id() {
        return screen_id;
    }

    public String getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public String getNews() {
        return news;
    }

    public String getRegion() {
        return region;
    }

    public String getQuestion() {
        return question;
    }

    public String getLogo() {
        return logo;
    }

    public String getBackground() {
        return background;
    }

    public boolean isBlur() {
        return blur;
    }
}
