// Stand-in for the PRDownloader library, which no registry here serves: the config members the
// app calls. Written from the app's calls, not from the library's code.
package com.downloader;

public class PRDownloaderConfig {
    final int connectTimeout;
    final int readTimeout;

    private PRDownloaderConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int connectTimeout = 30000;
        private int readTimeout = 30000;

        /** Progress is kept in the partial file itself, so there is no database to switch. */
        public Builder setDatabaseEnabled(boolean enabled) {
            return this;
        }

        public Builder setConnectTimeout(int millis) {
            connectTimeout = millis;
            return this;
        }

        public Builder setReadTimeout(int millis) {
            readTimeout = millis;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(this);
        }
    }
}
