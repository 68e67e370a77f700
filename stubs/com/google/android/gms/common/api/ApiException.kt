/** Stand-in for Play services' ApiException: a failed call with its status code (12501 = sign-in cancelled). */
package com.google.android.gms.common.api

/**
 * Built from a bare code, while the real one takes a Status.
 */
class ApiException(val statusCode: Int) : Exception("status $statusCode")
