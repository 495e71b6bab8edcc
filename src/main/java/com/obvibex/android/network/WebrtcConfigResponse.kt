/*
 * Wraps the list of ICE server entries used for WebRTC connection setup.
 */
package com.obvibex.android.network

data class WebrtcConfigResponse(
    val iceServers: List<IceServerDto>,
)
