/*
 * Peer record; email and displayName are nullable, while id and publicInviterId are not.
 */
package com.obvibex.android.network

import com.google.gson.annotations.SerializedName

data class PeerDto(
    val id: String,
    val email: String?,
    val displayName: String?,
    @SerializedName("publicInviterId")
    val publicInviterId: String,
)
