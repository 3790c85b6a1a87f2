// Stand-in (not the real engine): the org.webrtc.audio members phone/Media.kt calls, with the signatures
// of io.getstream:stream-webrtc-android 1.3.8; it opens no audio device.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor() : AudioDeviceModule {
    class Builder internal constructor() {
        /**
         * Flags are ignored; no device opens.
         */
        fun setUseHardwareAcousticEchoCanceler(on: Boolean) = this
        fun setUseHardwareNoiseSuppressor(on: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }
    companion object { @JvmStatic fun builder(c: Context) = Builder() }
}
