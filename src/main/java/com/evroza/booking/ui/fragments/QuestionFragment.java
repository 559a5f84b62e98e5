/*
 * Shows a survey question with an optional logo and background, three smiley answers and a
 * countdown of the seconds left. A tap on a smiley shows the feedback view, posts the answer when
 * the network is available and, if at least three seconds remained at the last timer tick, moves
 * to the next media two seconds later. onResume starts the countdown from the content's duration
 * in milliseconds and onStop cancels it, clears both images and removes the listener.
 */
package com.evroza.booking.ui.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.evroza.booking.R;
import com.evroza.booking.repository.network.advanced.Observer.INetworkObserver;
import com.evroza.booking.repository.network.advanced.Observer.NetWorkObserver;
import com.evroza.booking.repository.network.advanced.RetrofitClient;
import com.evroza.booking.util.AppUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuestionFragment extends BaseFragment implements INetworkObserver {


    private static final String TAG = QuestionFragment.class.getSimpleName();

    private CountDownTimer cTimer;
    /**
     * Whole seconds left at the last timer tick; it stays 0 until the first tick arrives.
     */
    private long remainingInterval = 0;
    private TextView previewTimer, mFeedback;
    private ProgressBar progressBarCircle;
    private ImageView mBackground, logo;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.question_fragment, container, false);

        previewTimer = view.findViewById(R.id.view_timer);
        progressBarCircle = view.findViewById(R.id.progressBarCircle);

        TextView question = view.findViewById(R.id.question);
        mFeedback = view.findViewById(R.id.feedback);
        mBackground = view.findViewById(R.id.background);
        logo = view.findViewById(R.id.logo);
        try {
            // The text "false" counts as no logo, as does null; the catch keeps a load error from
            // stopping the view setup.
            if (getContent().getLogo() != null && !getContent().getLogo().equals("false")) {
                Glide.with(getContext()).load(getContent().getLogo()).into(logo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "GlideError" + e.getMessage());
        }

        try {
            if (getContent().getBackground() != null && !getContent().getBackground().equals("false")) {
                Glide.with(getContext()).load(getContent().getBackground()).into(mBackground);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "GlideError" + e.getMessage());
        }
        question.setText(getContent().getQuestion());
        view.findViewById(R.id.smiley_happy).setOnClickListener(v -> {
            // Once the feedback view is visible, further taps on any smiley are ignored, so each
            // view accepts one answer.
            if (mFeedback.getVisibility() == View.VISIBLE) return;
            mFeedback.setVisibility(View.VISIBLE);
            // Offline answers are not sent or kept, yet the delayed skip still happens.
            if (AppUtils.isNetworkAvailable(getContext())) {
                postQuestion("happy");
            }
            delayAndPostResult();
        });
        view.findViewById(R.id.smiley_neutral).setOnClickListener(v -> {
            if (mFeedback.getVisibility() == View.VISIBLE) return;
            mFeedback.setVisibility(View.VISIBLE);
            if (AppUtils.isNetworkAvailable(getContext())) {
                postQuestion("neutral");
            }
            delayAndPostResult();
        });
        view.findViewById(R.id.smiley_sad).setOnClickListener(v -> {
            if (mFeedback.getVisibility() == View.VISIBLE) return;
            mFeedback.setVisibility(View.VISIBLE);
            if (AppUtils.isNetworkAvailable(getContext())) {
                postQuestion("sad");
            }
            delayAndPostResult();
        });

        return view;
    }

    private void delayAndPostResult() {

        // With 2 or fewer seconds left (for example 2 after 2900 ms remained) no skip is
        // scheduled.
        if (remainingInterval < 3) {
            return;
        }
        // A one-thread executor runs the two-second delay away from the UI thread.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.schedule(() -> {
            // The fragment may be detached by the time the delay ends; nextMedia is posted back to
            // the UI thread.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    getPlaylistController().nextMedia(currentPlaylist());

                });
            }
            Log.d(TAG, "delayAndPostResult: ");

        }, 2, TimeUnit.SECONDS);
        // The scheduled task still runs; the thread ends after it.
        scheduledExecutorService.shutdown();


    }

    @Override
    public void onResume() {
        super.onResume();
        // The duration is a millisecond string set in whole seconds as the bar's maximum, e.g.
        // "15000" gives 15; text that is not a number throws here.
        progressBarCircle.setMax(Integer.parseInt(getContent().getDuration()) / 1000);

        // Ticks come about once a second; integer division floors, so 14600 ms left shows 14 and
        // the bar falls from its maximum toward 0.
        cTimer = new CountDownTimer(Long.parseLong(getContent().getDuration()), 1000) {
            public void onTick(long millisUntilFinished) {
                remainingInterval = millisUntilFinished / 1000;
                previewTimer.setText(millisUntilFinished / 1000 + "");
                progressBarCircle.setProgress((int) (millisUntilFinished / 1000));

            }

            // The finish only resets the display; moving on is left to the playlist controller.
            public void onFinish() {
                previewTimer.setText("0");
            }
        };
        cTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled on every stop; onResume starts a new one.
        if (cTimer != null) {
            cTimer.cancel();
        }
        // Images are cleared on stop rather than in onDestroyView; the catch keeps a Glide failure
        // from skipping removeListener.
        try {
            if (getActivity() != null) {
                Glide.with(getActivity()).clear(logo);
                Glide.with(getActivity()).clear(mBackground);
            }
        } catch (Exception exception) {
            Log.e(TAG, "onDestroyView: ", exception);
        }
        removeListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Responses to posted answers are only logged.
     */
    @Override
    public void onResponse(String response, String service) {
        Log.d(TAG, "onResponse: " + response);

    }

    @Override
    public void onError(Throwable throwable, String service) {
        Log.e(TAG, "onError: ", throwable);

    }

    /**
     * Each answer uses a new observer and sends the device code, the content id and the answer
     * word.
     */
    private void postQuestion(String response) {
        NetWorkObserver networkObserver = new NetWorkObserver();
        networkObserver.post(RetrofitClient
                .getApiService()
                .postQuestion(AppUtils.getCode(), getContent().getId(), response));
    }
}
