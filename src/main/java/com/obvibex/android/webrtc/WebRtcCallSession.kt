/*
 * Runs one audio-only WebRTC call. Each public method posts its work onto a single-thread
 * executor, so start, remote offers, answers, candidates and close reach the PeerConnection in the
 * order they were called. start builds the connection and local audio, then either sends an offer
 * or answers an initial remote offer, depending on isInitiator. Local SDP and ICE candidates leave
 * through the emit callbacks, tagged with callId. The SDP steps chain through nested SdpObserver
 * callbacks, which are not posted back to the executor. close marks the session disposed, releases
 * the native objects and stops the executor.
 */
package com.obvibex.android.webrtc

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Módem entre signaling y [PeerConnection]. Los métodos públicos encolan trabajo en
 * [executor].
 */
class WebRtcCallSession(
    private val peerConnectionFactory: PeerConnectionFactory,
    private val iceServers: List<PeerConnection.IceServer>,
    private val callId: String,
    private val isInitiator: Boolean,
    private val emitOffer: (callId: String, sdp: String) -> Unit,
    private val emitAnswer: (callId: String, sdp: String) -> Unit,
    private val emitCandidate: (callId: String, sdpMid: String?, sdpMLineIndex: Int, candidate: String) -> Unit,
    private val onError: (message: String) -> Unit,
    private val onClosed: () -> Unit,
) {
    // One thread; work posted after close() is dropped, not thrown at the signaling caller
    private val executor: ExecutorService =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    /**
     * Set only inside close's task. Every queued task checks it first, so work already queued
     * behind close does nothing.
     */
    @Volatile
    private var disposed = false

    /**
     * Stays null until start's task runs, after close, or when creation failed. While it is null,
     * the handle methods drop their input.
     */
    private var pc: PeerConnection? = null
    /**
     * The audio source and local track are kept in fields so that close can dispose them after the
     * connection.
     */
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null

    /** Inicia PC + audio local; el iniciador llama createOffer. */
    fun start(initialRemoteOffer: String? = null) {
        // Only the non-initiator uses initialRemoteOffer; an initiator ignores it. A non-initiator
        // given null or an empty string just waits for handleRemoteOffer.
        executor.execute {
            if (disposed) return@execute
            try {
                createPeerConnection()
                addLocalAudio()
                if (isInitiator) {
                    createAndSendOffer()
                } else if (!initialRemoteOffer.isNullOrEmpty()) {
                    setRemoteOfferAndCreateAnswer(initialRemoteOffer)
                }
            } catch (e: Exception) {
                // Any exception is logged and passed to onError with its message. For example, a
                // null factory result reaches here as "createPeerConnection failed". The fallback
                // text is used only when the message is null.
                Log.e(TAG, "start", e)
                onError(e.message ?: "WebRTC start")
            }
        }
    }

    fun handleRemoteOffer(sdp: String) {
        executor.execute {
            // Only the non-initiator answers offers; an initiator drops them without calling
            // onError.
            if (disposed || isInitiator) return@execute
            try {
                setRemoteOfferAndCreateAnswer(sdp)
            } catch (e: Exception) {
                Log.e(TAG, "remote offer", e)
                onError(e.message ?: "offer")
            }
        }
    }

    fun handleRemoteAnswer(sdp: String) {
        executor.execute {
            if (disposed) return@execute
            // If start has not run yet or failed to create the connection, the answer is dropped
            // without calling onError. Because the executor is FIFO, an answer passed after start
            // is applied once the connection exists.
            val peer = pc ?: return@execute
            try {
                // A failure to apply the answer arrives later in onSetFailure rather than as an
                // exception. Success needs no follow-up, because the initiator already set its
                // local offer.
                peer.setRemoteDescription(
                    object : SdpObserver {
                        override fun onSetSuccess() {}
                        override fun onSetFailure(error: String?) {
                            onError(error ?: "setRemote answer")
                        }
                        override fun onCreateFailure(error: String?) {}
                        override fun onCreateSuccess(p0: SessionDescription?) {}
                    },
                    SessionDescription(SessionDescription.Type.ANSWER, sdp),
                )
            } catch (e: Exception) {
                Log.e(TAG, "remote answer", e)
                onError(e.message ?: "answer")
            }
        }
    }

    fun handleRemoteCandidate(
        sdpMid: String?,
        sdpMLineIndex: Int,
        candidate: String,
    ) {
        executor.execute {
            if (disposed) return@execute
            val peer = pc ?: return@execute
            try {
                // Failures here are only logged and never sent to onError, so one bad candidate
                // produces no error callback.
                peer.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
            } catch (e: Exception) {
                Log.e(TAG, "candidate", e)
            }
        }
    }

    fun close() {
        executor.execute {
            // A repeated close finds disposed set and returns, so this block and onClosed run at
            // most once.
            if (disposed) return@execute
            disposed = true
            try {
                // The connection is closed and disposed before the local track and the source it
                // sends from are disposed.
                pc?.close()
                pc?.dispose()
                localAudioTrack?.dispose()
                audioSource?.dispose()
            } catch (e: Exception) {
                Log.e(TAG, "close pc", e)
            }
            pc = null
            // This runs on the executor's own thread, so shutdown lets the current task finish and
            // onClosed below still runs.
            executor.shutdown()
            onClosed()
        }
    }

    private fun createPeerConnection() {
        val rtc = PeerConnection.RTCConfiguration(iceServers).apply {
            // Unified Plan fits the addTrack call used for sending and the onTrack callback used
            // for receiving.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // A null result from the factory throws IllegalStateException before the assignment, which
        // leaves pc null; start's catch reports it.
        pc = peerConnectionFactory.createPeerConnection(
            rtc,
            object : PeerConnection.Observer {
                override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) = Unit
                override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) = Unit
                override fun onIceConnectionReceivingChange(p0: Boolean) = Unit
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
                // The library calls this outside the executor for each locally gathered candidate.
                // A null candidate is skipped, and every other one is forwarded with callId for
                // signaling to relay.
                override fun onIceCandidate(iceCandidate: IceCandidate?) {
                    if (iceCandidate == null) return
                    emitCandidate(
                        callId,
                        iceCandidate.sdpMid,
                        iceCandidate.sdpMLineIndex,
                        iceCandidate.sdp,
                    )
                }
                override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?) = Unit
                override fun onAddStream(mediaStream: MediaStream?) = Unit
                override fun onRemoveStream(mediaStream: MediaStream?) = Unit
                override fun onDataChannel(dataChannel: DataChannel?) = Unit
                override fun onRenegotiationNeeded() = Unit
                override fun onAddTrack(p0: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
                // Each incoming audio track is explicitly enabled; tracks of other kinds are left
                // as they are.
                override fun onTrack(transceiver: RtpTransceiver?) {
                    transceiver?.receiver?.track()?.let { t ->
                        if (t.kind() == "audio") {
                            t.setEnabled(true)
                        }
                    }
                }
            },
        ) ?: error("createPeerConnection failed")
    }

    private fun addLocalAudio() {
        // Needs pc from createPeerConnection, which is why start calls this second; without a
        // connection nothing is created.
        val peer = pc ?: return
        val audioSource = peerConnectionFactory.createAudioSource(MediaConstraints())
        val track = peerConnectionFactory.createAudioTrack("local_audio", audioSource)
        this.audioSource = audioSource
        localAudioTrack = track
        track.setEnabled(true)
        // The track is added without stream ids; under Unified Plan this creates a sending
        // transceiver that the offer or answer created afterwards includes.
        peer.addTrack(track)
    }

    private fun createAndSendOffer() {
        val peer = pc ?: return
        // The offer is emitted only after setLocalDescription succeeds. Failures of createOffer
        // and of setLocalDescription both go to onError, while a null description ends the chain
        // without any callback.
        peer.createOffer(
            object : SdpObserver {
                override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                    sessionDescription ?: return
                    peer.setLocalDescription(
                        object : SdpObserver {
                            override fun onSetSuccess() {
                                emitOffer(callId, sessionDescription.description)
                            }

                            override fun onSetFailure(error: String?) {
                                onError(error ?: "setLocal offer")
                            }

                            override fun onCreateFailure(p0: String?) {}
                            override fun onCreateSuccess(p0: SessionDescription?) {}
                        },
                        sessionDescription,
                    )
                }

                // These set or create callbacks are never needed: this observer is only used for
                // creating, and the inner one only for setting.
                override fun onSetSuccess() {}

                override fun onCreateFailure(error: String?) {
                    onError(error ?: "createOffer")
                }

                override fun onSetFailure(error: String?) {}
            },
            MediaConstraints(),
        )
    }

    private fun setRemoteOfferAndCreateAnswer(sdp: String) {
        val peer = pc ?: return
        // The answer is created from the success callback, only after the remote offer is applied;
        // a failure reports onError and creates no answer.
        peer.setRemoteDescription(
            object : SdpObserver {
                override fun onSetSuccess() {
                    createAndSendAnswer(peer)
                }

                override fun onSetFailure(error: String?) {
                    onError(error ?: "setRemote offer")
                }

                override fun onCreateFailure(error: String?) {}
                override fun onCreateSuccess(p0: SessionDescription?) {}
            },
            SessionDescription(SessionDescription.Type.OFFER, sdp),
        )
    }

    private fun createAndSendAnswer(peer: PeerConnection) {
        // Follows the same chain as createAndSendOffer: the answer goes out through emitAnswer
        // only after it becomes the local description.
        peer.createAnswer(
            object : SdpObserver {
                override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                    sessionDescription ?: return
                    peer.setLocalDescription(
                        object : SdpObserver {
                            override fun onSetSuccess() {
                                emitAnswer(callId, sessionDescription.description)
                            }

                            override fun onSetFailure(error: String?) {
                                onError(error ?: "setLocal answer")
                            }

                            override fun onCreateFailure(p0: String?) {}
                            override fun onCreateSuccess(p0: SessionDescription?) {}
                        },
                        sessionDescription,
                    )
                }

                override fun onSetSuccess() {}

                override fun onCreateFailure(error: String?) {
                    onError(error ?: "createAnswer")
                }

                override fun onSetFailure(error: String?) {}
            },
            MediaConstraints(),
        )
    }

    companion object {
        private const val TAG = "WebRtcCallSession"
    }
}
