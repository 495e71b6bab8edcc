/*
 * Holds one contact row with its peer user id, optional name and PeerDto.
 */
package com.obvibex.android.network

import com.google.gson.annotations.SerializedName

data class ContactRowDto(
    @SerializedName("peerUserId")
    val peerUserId: String,
    val displayName: String?,
    val peer: PeerDto,
)
