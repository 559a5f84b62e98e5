/*
 * Callbacks that AppReceiver invokes, one per broadcast action it recognises.
 */
package com.evroza.booking.receiver;

public interface IAppReceiver {
    void onMusicReceived();

    void skipMedia(String reason);

    void stopSignage(String reason);

    void startSignage(boolean doConnectServer);

    void restartPlaylist();
}
