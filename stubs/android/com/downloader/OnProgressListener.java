// Stand-in for the PRDownloader library (README).
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
