/*
 * Callback for a network result or error, with a tag naming the request.
 */
package com.evroza.booking.repository.network.advanced.Observer;

public interface INetworkObserver {
    void onResponse(String response, String tag);

    void onError(Throwable error, String tag);
}
