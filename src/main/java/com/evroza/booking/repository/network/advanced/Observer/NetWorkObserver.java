/*
 * Subscribes Retrofit Singles on the io scheduler and routes their results. The observer method
 * delivers to the caller's callback on the Android main thread with the caller's tag. Both post
 * methods deliver on the computation scheduler, either only logging or passing results on under
 * the fixed tag clearCache.
 */
package com.evroza.booking.repository.network.advanced.Observer;

import android.util.Log;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

public class NetWorkObserver {
    /**
     * Holds only the subscription from the most recent call; each call replaces the previous
     * reference.
     */
    private DisposableSingleObserver<?> mDispose;
    private static final String TAG = NetWorkObserver.class.getSimpleName();


    public NetWorkObserver() {

    }

    /**
     * The tag is passed back unchanged to both callbacks, so one INetworkObserver can tell several
     * requests apart.
     */
    public void observer(Single<String> observer, String tag, INetworkObserver iObserver) {
        mDispose = observer.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String jsonElement) {
                        iObserver.onResponse(jsonElement, tag);
                    }

                    @Override
                    public void onError(Throwable e) {
                        iObserver.onError(e, tag);
                    }
                });
    }

    /**
     * Fire-and-forget: success bodies and errors are only logged.
     */
    public void post(Single<String> observer) {
        mDispose = observer.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String jsonElement) {
                        Log.d(TAG, "onSuccess: " + jsonElement);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    /**
     * Every result from this overload carries the tag clearCache, whatever request the Single
     * makes, and the callback runs off the main thread.
     */
    public void post(Single<String> observer, INetworkObserver networkObserver) {
        mDispose = observer.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String jsonElement) {
                        networkObserver.onResponse(jsonElement, "clearCache");
                    }

                    @Override
                    public void onError(Throwable e) {
                        networkObserver.onError(e, "clearCache");
                    }
                });
    }
}
