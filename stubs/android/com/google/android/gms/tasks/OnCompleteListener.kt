// Stand-in for Google Play services' OnCompleteListener (play-services-tasks, not served).
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
