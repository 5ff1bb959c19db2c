package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener (Google Play services can't be had here).
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
