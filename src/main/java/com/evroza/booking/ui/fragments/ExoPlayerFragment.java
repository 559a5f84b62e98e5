/*
 * Plays one playlist item in an ExoPlayer view with no on-screen controls, reading it from the
 * playlist's local copy when the playlist reports it cached and from the content's full path
 * otherwise. onCreateView builds the player and decides the source, and onResume rebuilds the
 * player only if onStop released it, then loads, starts and logs the item. As the player's
 * listener, the fragment shows a spinner while uncached media buffers and hides it when ready.
 * When playback ends it loops a one-item playlist or asks the playlist controller for the next
 * media, and playback errors become an analytics event that may trigger a playlist restart
 * broadcast.
 */
package com.evroza.booking.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evroza.booking.R;
import com.evroza.booking.player.PlayerLogs;
import com.evroza.booking.player.PlayerLogsManager;
import com.evroza.booking.player.playlist.Playlist;
import com.evroza.booking.repository.local.prefrences.BasePref;
import com.evroza.booking.repository.network.advanced.Observer.INetworkObserver;
import com.evroza.booking.util.CONSTANT;

public class ExoPlayerFragment extends BaseFragment implements com.google.android.exoplayer2.Player.Listener, INetworkObserver {

    public static final String TAG = ExoPlayerFragment.class.getSimpleName();

    private com.google.android.exoplayer2.ExoPlayer mExoPlayer;

    private ProgressBar buffering_dialog;
    /**
     * True means the local path is played and the buffering spinner stays hidden.
     */
    private boolean cached = true;

    /**
     * onCreateView replaces this value with the playlist's answer, so a value set here only lasts
     * until the view is created.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.video_fragment, container, false);


        buffering_dialog = view.findViewById(R.id.buffering_dialog);

        PlayerView playerView = view.findViewById(R.id.surface);


        // A new player is built for each view and released in onStop; onResume builds another.
        mExoPlayer = new com.google.android.exoplayer2.ExoPlayer.Builder(inflater.getContext()).build();

        cached = Playlist.getPlaylist().hasCachedMedia(getContent());
        Log.d(TAG, "is media cached?  " + cached);
        playerView.setPlayer(mExoPlayer);
        playerView.setUseController(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume the player from onCreateView still exists; after onStop set it to
        // null, a fresh one is built and attached to the same surface.
        if (mExoPlayer == null) {
            mExoPlayer = new com.google.android.exoplayer2.ExoPlayer.Builder(requireContext()).build();
            ((PlayerView) requireView().findViewById(R.id.surface)).setPlayer(mExoPlayer);
        }

        createPlayer();

        addLogs();
    }

    @Override
    public void onStop() {
        super.onStop();

        mExoPlayer.release();
        mExoPlayer.clearVideoSurface();
        mExoPlayer.removeListener(this);
        mExoPlayer = null;
    }

    private void createPlayer() {

        Log.d(TAG, "Calling createPlayer method ---");

        // With no playlist or no content there is nothing to load, so control passes to the next
        // media when a controller exists and the player is left empty.
        if (Playlist.getPlaylist() == null || getContent() == null) {
            if (getPlaylistController() != null)
                getPlaylistController().nextMedia(currentPlaylist());
            return;


        }

        String path = Playlist.getPlaylist().mediaPath(getContent());

        // Uncached items stream from the content's full path; cached ones play the playlist's
        // local file.
        com.google.android.exoplayer2.MediaItem mediaItem = com.google.android.exoplayer2.MediaItem.fromUri(!cached ? getContent().getFull_path() : path);

        mExoPlayer.setMediaItem(mediaItem);

        // The listener is added before prepare so the first buffering and ready states reach
        // onPlaybackStateChanged; onStop removes it again.
        mExoPlayer.addListener(this);

        // Prepare the player.
        mExoPlayer.prepare();

        // Start the playback.
        mExoPlayer.play();


    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                Log.d(TAG, "STATE_BUFFERING: ");
                // Local files buffer briefly, so the spinner is shown only for remote streams.
                if (!cached)
                    buffering_dialog.setVisibility(View.VISIBLE);

                break;
            case com.google.android.exoplayer2.Player.STATE_ENDED:

                Log.d(TAG, "STATE_ENDED: ");


                // A playlist holding exactly one item is looped by seeking back to the start,
                // since play() left playback requested; cached is set true so the loop's
                // rebuffering shows no spinner.
                if (Playlist.getPlaylist() != null
                        && Playlist.getPlaylist().getMediaList(currentPlaylist()).size() == 1) {
                    Log.d(TAG, "Playing playlist in loop");
                    cached = true;
                    mExoPlayer.seekTo(0);
                } else {
                    // Any other size, including a missing playlist, hands over to the controller's
                    // next media.
                    getPlaylistController().nextMedia(currentPlaylist());
                    Log.d(TAG, "Playlist has other media");

                }
                break;

            case com.google.android.exoplayer2.Player.STATE_READY:

                Log.d(TAG, "STATE_READY: ");

                buffering_dialog.setVisibility(View.GONE);


                break;

            case com.google.android.exoplayer2.Player.STATE_IDLE:

                Log.d(TAG, "STATE_IDLE: ");

                break;

        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {


        // Both branches only log; every error then goes on to the analytics event and the cache
        // check below.
        if (error.errorCode == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK) {

            Log.e(TAG, "ERROR_CODE_FAILED_RUNTIME_CHECK --- > " + getContent().getFull_path());


        } else {


            Log.e(TAG, "play next media --- > " + getContent().getFull_path());
        }

        Bundle bundle = new Bundle();
        bundle.putString("error", "error details " + error.getMessage());
        // The stored value under the CONSTANT.code key is sent along with the error message.
        bundle.putString("code", BasePref.getINSTANCE().getString(CONSTANT.code.toString()));

        FirebaseAnalytics.getInstance(getActivity()).logEvent("black_screen", bundle);

        // The restart broadcast is sent only when clearCache(false) returns true.
        if (BasePref.getINSTANCE().clearCache(false)) {

            getActivity().sendBroadcast(new Intent().setAction("com.evroza.booking.RESTART_PLAYLIST"));

        }
    }

    private void addLogs() {
        Log.d(TAG, "Calling addLogs method --- ");

        if (getContext() == null)
            return;

        // A play log is added only when the reports flag reads "1" as text and the item is not of
        // type "instagram".
        if (getPlayerData().getReports() != null && getPlayerData().getReports().toString().equals("1") && !getContent().getType().equals("instagram")) {

            PlayerLogs playerLogs = new PlayerLogs(getContent().getId(), getContent().getType(), getContent().getScreen_id(), getContent().getPlaylist_id());

            PlayerLogsManager.add(playerLogs);

        }
    }

    /**
     * Network callbacks are logged and nothing else.
     */
    @Override
    public void onResponse(String response, String service) {
        Log.d(TAG, "onResponse: " + response);
    }

    @Override
    public void onError(Throwable throwable, String service) {
        Log.e(TAG, "onError: ", throwable);
    }

}
