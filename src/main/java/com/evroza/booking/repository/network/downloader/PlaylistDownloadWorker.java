/*
 * Runs as a WorkManager job that downloads one playlist file, named by its input data, into a
 * temporary cache folder and then moves it into the media cache. doWork first probes the URL. A
 * non-200 answer broadcasts a skip action carrying the file name and fails the work. Otherwise the
 * download starts, and doWork blocks until the download listener reports. An error deletes the
 * partial file and asks for a retry. A completed download is moved off the worker thread, and for
 * audio files a broadcast asks the player to start once the moved file exists.
 */
package com.evroza.booking.repository.network.downloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.evroza.booking.repository.local.prefrences.BasePref;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class PlaylistDownloadWorker extends Worker {

    private static final String TAG = "common" + PlaylistDownloadWorker.class.getSimpleName();
    private Disposable disposable;

    /**
     * Keys that doWork reads from getInputData. A missing music flag defaults to false.
     */
    public static String EXTRA_URL_ADDRESS = "com.evroza.booking.Background.PlaylistDownloadWorker.EXTRA_URL_ADDRESS";
    public static String EXTRA_FILE_NAME = "com.evroza.booking.PlaylistDownloadWorker.EXTRA_FILE_NAME";
    public static String MUSIC_FLAG = "com.evroza.booking.PlaylistDownloadWorker.EXTRA_MUSIC_FLAG";
    public static String DOWNLOAD_ID_FLAG = "com.evroza.booking.PlaylistDownloadWorker.DOWNLOAD_ID_FLAG";


    public PlaylistDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Formats, for example, 1572864 of 3145728 bytes as "1.50Mb/3.00Mb".
     */
    private static String getProgressDisplayLine(Progress progress) {
        return getBytesToMBString(progress.currentBytes) + '/' + getBytesToMBString(progress.totalBytes);
    }

    /**
     * Divides by 1024*1024 as a double and keeps two decimals. The English locale keeps the
     * decimal separator a point.
     */
    private static String getBytesToMBString(long bytes) {
        return String.format(Locale.ENGLISH, "%.2fMb", bytes / (1024.00 * 1024.00));
    }

    @NonNull
    @Override
    public Result doWork() {
        String DownloadUrl = getInputData().getString(EXTRA_URL_ADDRESS);
        String filename = getInputData().getString(EXTRA_FILE_NAME);

        // Download target. The finished file is later moved from here to the "media_store" cache
        // path.
        String absoluteFile = BasePref.getINSTANCE().getDefaultCachePath("media_store_temp");
        boolean isAudio = getInputData().getBoolean(MUSIC_FLAG, false);

        Log.d(TAG, "DownloadUrl : " + DownloadUrl);
        Log.d(TAG, "absoluteFilePath : " + absoluteFile);

        File mDestDirectory = new File(absoluteFile);

        // This first connection only checks the response code and is closed in finally. The file
        // itself is fetched again by PRDownloader below.
        HttpURLConnection connection = null;
        try {

            URL url = new URL(DownloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();


            // Any status other than 200 fails the work, so WorkManager does not rerun it. The
            // broadcast carries the file name so a SKIP_MEDIA receiver knows which file to drop.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage());

                Intent intent = new Intent();
                intent.putExtra("extra", filename);
                intent.setAction("com.evroza.booking.SKIP_MEDIA");
                getApplicationContext().sendBroadcast(intent);

                return Result.failure();
            }

        } catch (IOException e) {
            // A malformed URL or a network error also fails the work, but without the skip
            // broadcast.
            e.printStackTrace();
            return Result.failure();
        } finally {
            if (connection != null) connection.disconnect();
        }

        // start() runs asynchronously; the work waits for the listener's outcome, and a failed
        // download is tried again.
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener set the flag. The countDown/await pair
        // on the latch makes that write visible to this thread.
        boolean[] failed = {false};
        PRDownloader.download(DownloadUrl, mDestDirectory.getAbsolutePath(), filename)
                .build()
                .setOnProgressListener(progress
                        -> Log.d(TAG, "onProgress: " + getProgressDisplayLine(progress)))
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.d(TAG, "download complete --- > " + filename);
                        // moveFile only schedules the move, so the latch is released before the
                        // move finishes. A success result reflects the download alone.
                        moveFile(filename, isAudio);
                        done.countDown();
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Log.d(TAG, "onError: " + error.getServerErrorMessage());
                        // Removes the partial file so that a retried run does not find it.
                        deleteFile(filename);
                        failed[0] = true;
                        done.countDown();
                    }
                });

        try {
            done.await();
        } catch (InterruptedException e) {
            // An interruption while waiting is treated like a failed download and retried.
            return Result.retry();
        }
        // onError sets failed[0] before it counts down, so the flag is already true when await
        // returns.
        return failed[0] ? Result.retry() : Result.success();
    }

    /**
     * Does nothing when no subscription is held or when it is already disposed.
     */
    private void disposeCopySubscription() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }


    private void deleteFile(String fileName) {

        // The callable runs on a computation thread. The result is only logged, and the log line
        // is written even when the callable threw.
        Single
                .fromCallable(() -> {
                    // FileManager deletes the partial "<name>.temp" file in the temp folder.
                    FileManager.INSTANCE.deleteFile(fileName);
                    return true;
                })
                .subscribeOn(Schedulers.computation()) // working in background
                .observeOn(Schedulers.io())
                .subscribe((b, e) -> Log.d(TAG, "file delete successfully"));
    }

    private void moveFile(String fileName, boolean isAudio) {

        // The existence check below looks for the file by name in this folder.
        String destinationPath = BasePref.getINSTANCE().getDefaultCachePath("media_store");

        Single
                .fromCallable(() -> {
                    // FileManager moves it from the temp folder; its own music broadcast is left
                    // to the START_PLAYER one below.
                    FileManager.INSTANCE.moveFile(fileName, false, getApplicationContext());
                    // The Single emits whether the file now exists in the destination, so a move
                    // that fails quietly still counts as not moved.
                    return new File(destinationPath, fileName).exists();
                })
                .subscribeOn(Schedulers.computation()) // working in background
                .observeOn(Schedulers.io())
                .subscribe((b, e) -> {
                    // b is null when the callable threw, and e then holds the error.
                    // Boolean.TRUE.equals treats both null and false as not moved.
                    if (!Boolean.TRUE.equals(b)) {
                        Log.e(TAG, "file not moved: " + fileName, e);
                        return;
                    }
                    Log.d(TAG, "file moved successfully");

                    // The START_PLAYER broadcast is posted to the main thread and sent only for
                    // audio files that reached the destination.
                    if (isAudio) {
                        AndroidSchedulers.mainThread()
                                .scheduleDirect(() -> getApplicationContext()
                                        .sendBroadcast(new Intent().setAction("com.evroza.booking.START_PLAYER")));
                    }
                });
    }

    /**
     * Copies the stream in 40 KiB chunks on an io thread and delivers to the main thread. It emits
     * one start message and deletes the output file on any exception. It then completes, so copy
     * errors never reach onError.
     */
    private Observable<String> copy(InputStream iStream, File outputFile) {

        return Observable.<String>create(emitter -> {

            emitter.onNext("Copying ......" + String.valueOf(outputFile));

            try {
                FileOutputStream outStream = new FileOutputStream(outputFile);
                byte[] buffer = new byte[40 * 1024];
                int bytesRead;
                while ((bytesRead = iStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);

                    Log.d(TAG, "copying file ----- " + bytesRead);
                }

            } catch (Exception e) {
                Log.e(TAG, "Copy Error", e);
                // if copy is not success , Need to delete the file.
                Log.d(TAG, "copy: " + outputFile.delete());
            }

            emitter.onComplete();

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
