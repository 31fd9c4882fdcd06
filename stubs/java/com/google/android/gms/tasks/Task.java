// Stand-in for Google Play services' task type (not served on Maven Central): a result known at
// creation, handed to success listeners at once. Only what this app calls.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (result != null) listener.onSuccess(result);
        return this;
    }
}
