/*
 * Serializable bag of playback settings carried inside a Media: code, channel layout, rotation,
 * animation, sync value, music, reports, watermark options and a clear-data value. It only stores
 * and returns values; the meaning of each is decided by the code that reads them.
 */
package com.evroza.booking.player.playlist.media;

import java.io.Serializable;

public class PlayerData implements Serializable {
    private String code;
    /**
     * Fields without an initializer start at null, false or 0. These defaults apply only when the
     * object is built with new; deserialization restores whatever values were saved.
     */
    private String channelLayout = null;
    private String rotation;
    private String animation;
    /**
     * ServerContactReceiver treats sync above 0 as synced. If sync is set to null, that comparison
     * throws on unboxing, and its catch turns the result into false.
     */
    private Integer sync = 0;
    private String music;
    /**
     * Boxed, so it stays null until set, unlike the primitive watermark fields.
     */
    private Integer reports;
    private boolean showWatermark;
    private int watermarkSize;
    private int watermarkOpacity = 30;
    private int clearData = 0;

    public void setClearData(int clearData) {
        this.clearData = clearData;
    }

    public int getClearData() {
        return clearData;
    }

    public void setWatermarkOpacity(int watermarkOpacity) {
        this.watermarkOpacity = watermarkOpacity;
    }

    public int getWatermarkOpacity() {
        return watermarkOpacity;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getChannelLayout() {
        return channelLayout;
    }

    public void setChannelLayout(String channelLayout) {
        this.channelLayout = channelLayout;
    }

    public String getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public Integer getSync() {
        return sync;
    }

    public void setSync(Integer sync) {
        this.sync = sync;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public Integer getReports() {
        return reports;
    }

    public void setReports(Integer reports) {
        this.reports = reports;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    public int getWatermarkSize() {
        return watermarkSize;
    }

    public void setWatermarkSize(int watermarkSize) {
        this.watermarkSize = watermarkSize;
    }

    /**
     * Lists every field, including the watermark and clear-data values, for logging.
     */
    @Override
    public String toString() {
        return "PlayerData{" +
                "code='" + code + '\'' +
                ", channelLayout='" + channelLayout + '\'' +
                ", rotation='" + rotation + '\'' +
                ", animation='" + animation + '\'' +
                ", sync='" + sync + '\'' +
                ", music='" + music + '\'' +
                ", reports=" + reports +
                ", showWatermark=" + showWatermark +
                ", watermarkSize=" + watermarkSize +
                ", watermarkOpacity=" + watermarkOpacity +
                ", clearData=" + clearData +
                '}';
    }
}
