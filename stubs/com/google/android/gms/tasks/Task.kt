/** Stand-in for Play services' Task: an already finished call, holding its result or its failure. */
package com.google.android.gms.tasks

class Task<TResult> internal constructor(private val result: TResult?, private val exception: Exception?) {
    /** Returns the result, or throws the failure (wrapped in a RuntimeException unless it is an [exceptionType]). */
    fun <X : Throwable> getResult(exceptionType: Class<X>): TResult? {
        // Wraps in a plain RuntimeException, where Play services use RuntimeExecutionException.
        if (exception != null) throw if (exceptionType.isInstance(exception)) exception else RuntimeException(exception)
        return result
    }
}
