// Stand-in for the WebRTC native media engine (org.webrtc, io.github.webrtc-sdk:android, which cannot
// load on the JVM): a plain replacement that lets WebRtcCallSession run. No audio is captured or played.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(@Suppress("UNUSED_PARAMETER") context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(@Suppress("UNUSED_PARAMETER") module: AudioDeviceModule) = this

        fun setVideoEncoderFactory(@Suppress("UNUSED_PARAMETER") factory: DefaultVideoEncoderFactory) = this

        fun setVideoDecoderFactory(@Suppress("UNUSED_PARAMETER") factory: DefaultVideoDecoderFactory) = this

        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Never null here, unlike WebRTC, which returns null if native creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createAudioSource(@Suppress("UNUSED_PARAMETER") constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, @Suppress("UNUSED_PARAMETER") source: AudioSource) = AudioTrack(id)

    companion object {
        // A no-op here; WebRTC loads its native library at this call.
        @JvmStatic
        fun initialize(@Suppress("UNUSED_PARAMETER") options: InitializationOptions) = Unit

        @JvmStatic
        fun builder() = Builder()
    }
}

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext = Context()

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(
    @Suppress("UNUSED_PARAMETER") context: EglBase.Context,
    @Suppress("UNUSED_PARAMETER") enableIntelVp8Encoder: Boolean,
    @Suppress("UNUSED_PARAMETER") enableH264HighProfile: Boolean,
)

class DefaultVideoDecoderFactory(@Suppress("UNUSED_PARAMETER") context: EglBase.Context)

class MediaConstraints

class AudioSource internal constructor() {
    /** Nothing native to release here. */
    fun dispose() = Unit
}

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    private var enabled = false

    fun id() = id

    fun kind() = kind

    /**
     * Only stores the flag and always returns true; WebRTC passes it to the native track and
     * returns its result.
     */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    /** Nothing native to release here. */
    fun dispose() = Unit
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")
