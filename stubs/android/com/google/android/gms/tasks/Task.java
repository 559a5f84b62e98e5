// Stand-in for Google Play services' Task (README): the stand-in database completes at once, so
// a listener runs as soon as it is added.
package com.google.android.gms.tasks;

public class Task<T> {
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
