/*
 * Holds a user record in which only email and displayName are declared nullable.
 */
package com.obvibex.android.network

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: String,
    val email: String?,
    @SerializedName("displayName") val displayName: String?,
    @SerializedName("publicInviterId") val publicInviterId: String,
)
