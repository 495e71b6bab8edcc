// Stand-in for WebRTC's audio device module (org.webrtc.audio, not loadable on the JVM): no device is opened.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder internal constructor() {
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule()
    }

    companion object {
        @JvmStatic
        fun builder(@Suppress("UNUSED_PARAMETER") context: Context) = Builder()
    }
}
