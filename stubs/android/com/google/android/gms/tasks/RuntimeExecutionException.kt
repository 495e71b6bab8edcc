// Stand-in for Google Play services' RuntimeExecutionException (play-services-tasks, not served):
// what Task.getResult() throws when the task failed.
package com.google.android.gms.tasks

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
