// Replacement for Google Play services' Tasks API (not served here): a task that has already
// succeeded with its result, which is all that FirebaseMessaging's replacement hands out.
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs the listener at once on the calling thread, unlike the real Task, which schedules
        // it on the main thread.
        listener.onSuccess(result);
        return this;
    }
}
