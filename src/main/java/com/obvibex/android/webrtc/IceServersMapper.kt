/*
 * Converts signaling ICE server entries into WebRTC IceServer objects. Entries with no URLs are
 * dropped, and username and password are set only when present.
 */
package com.obvibex.android.webrtc

import com.obvibex.android.network.IceServerDto
import org.webrtc.PeerConnection

fun List<IceServerDto>.toPeerIceServers(): List<PeerConnection.IceServer> =
    mapNotNull { dto ->
        if (dto.urls.isEmpty()) return@mapNotNull null
        val builder = PeerConnection.IceServer.builder(dto.urls)
        dto.username?.let { builder.setUsername(it) }
        dto.credential?.let { builder.setPassword(it) }
        builder.createIceServer()
    }
