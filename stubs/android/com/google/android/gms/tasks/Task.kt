// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks, not served):
// a result or an exception set once, and listeners run on their executor when it completes.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

class Task<TResult> internal constructor() {
    private val listeners = mutableListOf<Pair<Executor, OnCompleteListener<TResult>>>()
    private var value: TResult? = null

    @get:Synchronized
    var isComplete = false
        private set

    /**
     * Always false here, unlike Play services, where a task cancelled through its token reports
     * true.
     */
    val isCanceled: Boolean get() = false

    @get:Synchronized
    var exception: Exception? = null
        private set

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(this) {
            check(isComplete) { "Task is not yet complete" }
            exception?.let { throw RuntimeExecutionException(it) }
            value as TResult
        }

    fun <X : Throwable> getResult(type: Class<X>): TResult {
        exception?.let { if (type.isInstance(it)) throw type.cast(it)!! }
        return result
    }

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TResult>): Task<TResult> {
        synchronized(this) {
            if (!isComplete) {
                listeners += executor to listener
                return this
            }
        }
        executor.execute { listener.onComplete(this) }
        return this
    }

    internal fun complete(result: TResult?, error: Exception?) {
        val waiting = synchronized(this) {
            check(!isComplete) { "Task is already complete" }
            value = result
            exception = error
            isComplete = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { (executor, listener) -> executor.execute { listener.onComplete(this) } }
    }
}
