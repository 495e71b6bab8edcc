/*
 * Lazily builds one process-wide PeerConnectionFactory and returns the same instance to every
 * caller. The first call initializes WebRTC globally with the application context. It also creates
 * an EGL context for the default video encoder and decoder factories and a Java audio device
 * module, all under a lock.
 */
package com.obvibex.android.webrtc

import android.app.Application
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

object WebRtcHelper {
    /**
     * Guards both fields, so concurrent first calls cannot initialize WebRTC twice or build two
     * factories.
     */
    private val lock = Any()
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null

    /**
     * Later calls return the cached factory and do not use the app argument.
     */
    fun peerConnectionFactory(app: Application): PeerConnectionFactory {
        synchronized(lock) {
            if (factory != null) {
                return factory!!
            }
            // Global initialization has to happen before the builder below creates the factory.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                    .builder(app.applicationContext)
                    .createInitializationOptions(),
            )
            val egl = EglBase.create()
            eglBase = egl
            val encoder = DefaultVideoEncoderFactory(
                egl.eglBaseContext,
                /* enableIntelVp8Encoder = */ true,
                /* enableH264HighProfile = */ true,
            )
            val decoder = DefaultVideoDecoderFactory(egl.eglBaseContext)
            val adm = JavaAudioDeviceModule.builder(app.applicationContext)
                .createAudioDeviceModule()
            factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(encoder)
                .setVideoDecoderFactory(decoder)
                .createPeerConnectionFactory()
            return factory!!
        }
    }
}
