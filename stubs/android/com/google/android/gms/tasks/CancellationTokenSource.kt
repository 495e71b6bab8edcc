// Stand-in for Google Play services' CancellationToken(Source) (play-services-tasks, not served),
// which kotlinx-coroutines-play-services refers to. Nothing here is cancellable.
package com.google.android.gms.tasks

open class CancellationToken

class CancellationTokenSource {
    val token = CancellationToken()

    fun cancel() = Unit
}
