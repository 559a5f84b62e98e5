// Stand-in for the PRDownloader library (README). Each request runs on a thread of its own and
// calls its listeners there, so a caller may block its own thread until they fire.
package com.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final String url;
    private final File target;
    private final File partial;
    private OnProgressListener progressListener;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        target = new File(builder.dirPath, builder.fileName);
        partial = new File(builder.dirPath, builder.fileName + ".temp");
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /**
     * This stub's start returns nothing, whereas PRDownloader's start returns the download's id.
     */
    public void start(OnDownloadListener listener) {
        new Thread(() -> run(listener), "PRDownloader").start();
    }

    private void run(OnDownloadListener listener) {
        long resumeFrom = partial.length();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(PRDownloader.config.connectTimeout);
            connection.setReadTimeout(PRDownloader.config.readTimeout);
            if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            int code = connection.getResponseCode();
            if (code >= 400) {
                listener.onError(Error.server(code, connection.getResponseMessage()));
                return;
            }
            // A server that ignores the range sends the whole file again.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? resumeFrom : 0;
            long length = connection.getContentLengthLong();
            long total = length < 0 ? -1 : done + length;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial, append)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null) progressListener.onProgress(new Progress(done, total));
                }
            }
            if (total >= 0 && done < total) throw new IOException("connection closed at " + done + " of " + total);
            if (!partial.renameTo(target)) throw new IOException("cannot rename " + partial);
            listener.onDownloadComplete();
        } catch (IOException e) {
            listener.onError(Error.connection(e));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Only build is offered here, whereas PRDownloader's request builder also sets a tag,
     * priority, headers and timeouts for each request.
     */
    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
