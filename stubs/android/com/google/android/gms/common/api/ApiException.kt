// Stand-in for Google Play services' ApiException (play-services-base, not served).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode")
