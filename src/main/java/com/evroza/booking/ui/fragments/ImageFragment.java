/*
 * Shows one playlist image with Glide, from the playlist's local copy when it has one and from the
 * content's full path otherwise. For cached "instagram" items marked blurred, a blurred copy of
 * the same file is also drawn into a background view. An exception thrown while a load is being
 * set up skips to the next media. onResume adds a play log for reportable content each time the
 * fragment resumes, and onDestroyView clears both Glide targets and removes the listener before
 * the view goes away.
 */
package com.evroza.booking.ui.fragments;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evroza.booking.R;
import com.evroza.booking.model.Content;
import com.evroza.booking.player.PlayerLogs;
import com.evroza.booking.player.PlayerLogsManager;
import com.evroza.booking.player.playlist.Playlist;
import com.evroza.booking.repository.network.advanced.Observer.INetworkObserver;

import java.util.Date;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class ImageFragment extends BaseFragment implements INetworkObserver {

    private static final String TAG = ImageFragment.class.getSimpleName();

    private ImageView mImagePreview, instagramBackground;


    /**
     * onCreateView replaces this with the playlist's answer, so a value given through setCached
     * only counts until the view is created.
     */
    private boolean isCached = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment, container, false);

        mImagePreview = view.findViewById(R.id.image);
        instagramBackground = view.findViewById(R.id.instagramBackground);
        isCached = Playlist.getPlaylist().hasCachedMedia(getContent());
        if (isCached) {

            Log.d(TAG, "loading image from local storage --- ");

            String path = Playlist.getPlaylist().mediaPath(getContent());
            loadImage(path);

            Log.d(TAG, "onCreateView: " + getPlayerData().toString());

            // The blurred background needs the local file, so uncached instagram items get no
            // background; BlurTransformation takes radius 25 and sampling 3.
            if (getContent().getType().equals("instagram") && getContent().isBlur())
                Glide.with(inflater.getContext())
                        .load(path)
                        .apply(bitmapTransform(new BlurTransformation(25, 3)))
                        .into(instagramBackground);

        } else {
            loadImage(getContent().getFull_path());

            Log.d(TAG, "Loading image from live stream --- " + getContent().getFull_path());


        }

        return view;
    }

    private void loadImage(String url) {

        // Without an attached activity nothing is loaded and no skip happens.
        if (getActivity() == null) {
            return;
        }
        Context context = getActivity().getApplicationContext();
        try {
            // DiskCacheStrategy.ALL keeps both the original and the decoded data on disk, so
            // replays of a remote image need no new download.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(mImagePreview);
            Log.d(TAG, "loadImage time ---- > " + new Date(System.currentTimeMillis()));
        } catch (Exception e) {
            // Glide reports load failures later through its own callbacks, so this skip runs only
            // for exceptions thrown while the request is being built or started.
            getPlaylistController().nextMedia(currentPlaylist());

            Log.e(TAG, "loadImage: ", e);


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so a fragment resumed twice adds two play logs.
        recordLogs(getContent());
    }


    @Override
    public void onStop() {
        super.onStop();

    }


    @Override
    public void onDestroyView() {
        try {
            if (getActivity() != null) {
                // Clearing cancels pending loads and releases bitmaps before the views are
                // destroyed; the catch keeps a failure here from stopping super.onDestroyView.
                Glide.with(getActivity()).clear(mImagePreview);
                Glide.with(getActivity()).clear(instagramBackground);
            }
            removeListener();
        } catch (Exception exception) {
            Log.e(TAG, "onDestroyView: ", exception);
        }

        super.onDestroyView();
    }

    public void setCached(boolean cached) {
        isCached = cached;
    }


    private void recordLogs(Content data) {

        if (getPlayerData().getReports() != null && getPlayerData().getReports().toString().equals("1") &&
                !data.getType().equals("instagram") && !data.getType().equals("library")) {
            PlayerLogs playerLogs = new PlayerLogs(
                    data.getId(),
                    data.getType(),
                    data.getScreen_id(),
                    data.getPlaylist_id());

            PlayerLogsManager.add(playerLogs);

            // An empty playlist value on the new log only produces a debug message; the log has
            // already been added.
            if (playerLogs.getPlaylist().isEmpty()) {

                Log.d(TAG, "Playlist is empty ");

            }
        }


    }


    /**
     * API responses and errors are only logged.
     */
    @Override
    public void onResponse(String response, String service) {
        Log.d(TAG, "ScreenStats API Response ---: " + response);

    }

    @Override
    public void onError(Throwable throwable, String service) {
        Log.e(TAG, "ScreenStats API Error: ", throwable);

    }
}
