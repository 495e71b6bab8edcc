/*
 * Request body for updateFcmToken, serialized with the key fcmToken.
 */
package com.obvibex.android.network

import com.google.gson.annotations.SerializedName

data class FcmTokenBody(
    @SerializedName("fcmToken")
    val fcmToken: String? = null,
)
