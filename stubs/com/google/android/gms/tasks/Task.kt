// Stand-in for Google Play services' Task: one that has already succeeded with its result.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        // Runs the listener at once on the caller's thread, unlike real Tasks, which post it to
        // the main thread.
        listener.onSuccess(result)
        return this
    }
}
