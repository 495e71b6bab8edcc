// Stand-in for WebRTC's PeerConnection (org.webrtc, native code that cannot load on the JVM): offers
// and answers are SDP texts made here, descriptions are kept, one host candidate is gathered after
// each local description and remote candidates are taken. No media flows.
package org.webrtc

import java.util.UUID

class PeerConnection internal constructor(
    @Suppress("UNUSED_PARAMETER") configuration: RTCConfiguration,
    private val observer: Observer,
) {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }

            fun setPassword(password: String) = apply { this.password = password }

            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(signalingState: SignalingState?)
        fun onIceConnectionChange(iceConnectionState: IceConnectionState?)
        fun onIceConnectionReceivingChange(p0: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(iceCandidate: IceCandidate?)
        fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?)
        fun onAddStream(mediaStream: MediaStream?)
        fun onRemoveStream(mediaStream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(p0: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onTrack(transceiver: RtpTransceiver?)
    }

    private val session = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE
    private val localTracks = mutableListOf<MediaStreamTrack>()
    private var closed = false

    /** Set once [dispose] has released this connection. */
    var disposed = false
        private set

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    val remoteCandidates = mutableListOf<IceCandidate>()

    fun addTrack(track: MediaStreamTrack): RtpSender? {
        if (closed) return null
        localTracks += track
        return RtpSender(track)
    }

    /**
     * Constraints are ignored, and the observer is called at once on the calling thread, while
     * WebRTC reports a created offer or answer later, on its own signaling thread.
     */
    fun createOffer(observer: SdpObserver, @Suppress("UNUSED_PARAMETER") constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("closed")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")))
    }

    fun createAnswer(observer: SdpObserver, @Suppress("UNUSED_PARAMETER") constraints: MediaConstraints) {
        if (closed || remoteDescription?.type != SessionDescription.Type.OFFER) {
            return observer.onCreateFailure("no remote offer")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("active")))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        localDescription = description
        observer.onSetSuccess()
        // WebRTC gathers candidates in the background and reports gathering state; this stub
        // reports one fixed loopback host candidate at once after each local description and never
        // calls onIceGatheringChange.
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        // Only the v=0 prefix is checked, where WebRTC parses the whole SDP, and one remote audio
        // track is always reported, whatever the SDP holds.
        if (!description.description.startsWith("v=0")) return observer.onSetFailure("invalid SDP")
        remoteDescription = description
        observer.onSetSuccess()
        this.observer.onTrack(RtpTransceiver(RtpReceiver(AudioTrack("remote_audio"))))
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed) return false
        remoteCandidates += candidate
        return true
    }

    fun close() {
        closed = true
        observer.onSignalingChange(SignalingState.CLOSED)
    }

    fun dispose() {
        close()
        disposed = true
    }

    private fun sdp(setup: String) =
        "v=0\r\no=- $session 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=setup:$setup\r\n" +
            localTracks.joinToString("") { "a=msid:- ${it.id()}\r\n" } + "a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sessionDescription: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaStream internal constructor()

class DataChannel internal constructor()

class RtpSender internal constructor(val track: MediaStreamTrack)

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track() = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)
