/*
 * ICE server entry: URLs plus an optional username and credential.
 */
package com.obvibex.android.network

data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
