// Stand-in for Google Play services' TaskCompletionSource (play-services-tasks, not served):
// the producer's side of a Task.
package com.google.android.gms.tasks

class TaskCompletionSource<TResult>(@Suppress("UNUSED_PARAMETER") token: CancellationToken? = null) {
    val task = Task<TResult>()

    fun setResult(result: TResult?) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}
