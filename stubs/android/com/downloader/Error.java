// Stand-in for the PRDownloader library (README): a dropped connection, or the server's refusal.
package com.downloader;

/**
 * Connection failures get code 0 and their cause's message; server refusals, their code and
 * message.
 */
public class Error {
    private final boolean connectionError;
    private final int responseCode;
    private final String serverErrorMessage;

    private Error(boolean connectionError, int responseCode, String serverErrorMessage) {
        this.connectionError = connectionError;
        this.responseCode = responseCode;
        this.serverErrorMessage = serverErrorMessage;
    }

    static Error connection(Exception cause) {
        return new Error(true, 0, String.valueOf(cause.getMessage()));
    }

    static Error server(int responseCode, String message) {
        return new Error(false, responseCode, message);
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
