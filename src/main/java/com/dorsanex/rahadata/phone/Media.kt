/*
 * Builds a single audio call leg on WebRTC and hands out complete SDP strings for an outside
 * signalling path to carry. A process-wide PeerConnectionFactory is created lazily and shared by
 * every instance. Each instance gets its own peer connection with one local audio track. The
 * callback-based SdpObserver API is wrapped in suspending helpers, so offer, answer, setAnswer and
 * setEarly read as straight-line steps. The caller side runs offer() and then setEarly and/or
 * setAnswer; the callee side runs answer(). The gathered deferred, completed from the connection
 * observer, gates when the local SDP is read.
 */
package com.dorsanex.rahadata.phone

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DtmfSender
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Wraps a WebRTC PeerConnection carrying a single send+receive audio track.
 *
 *  - **No trickle:** we wait (bounded) for ICE gathering to COMPLETE and embed all
 *    candidates in ONE SDP, so there is no separate trickle-candidate channel to keep in sync.
 *  - An ICE server is configured when a non-blank URL is supplied.
 *  - Uses Unified Plan + max-bundle + rtcp-mux, with echo cancellation, noise suppression
 *    and auto gain control on the audio source.
 *
 * Roles are explicit (an offer is always an `OFFER`, an answer always an `ANSWER`).
 */
class Media(
    context: Context,
    /** Optional ICE server URL (e.g. "stun:host:3478"). */
    private val stun: String?,
) {
    /**
     * Comes from the companion, so every Media shares one factory and its audio device module.
     */
    private val connectionFactory: PeerConnectionFactory = factory(context)
    private val source: AudioSource
    private val track: AudioTrack
    private val pc: PeerConnection
    /**
     * Completed at most once per instance and never reset, so any later complete() call returns as
     * soon as the first gathering has finished.
     */
    private val gathered = CompletableDeferred<Unit>()

    init {
        // listOfNotNull drops the null branch, so a null or blank stun leaves the server list
        // empty and no STUN server is used.
        val servers = listOfNotNull(
            if (stun.isNullOrBlank()) null
            else PeerConnection.IceServer.builder(stun).createIceServer(),
        )
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Gathering once lets the gathering state reach COMPLETE, which is the signal the
            // gathered deferred waits for.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }

        // Throws IllegalStateException if the factory returns no connection, so a Media object
        // never exists without one.
        pc = checkNotNull(
            connectionFactory.createPeerConnection(
                config,
                object : PeerConnection.Observer {
                    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                        // Only COMPLETE matters here, and repeat completions of the deferred are
                        // ignored.
                        if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
                    }

                    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                        Log.i(TAG, "ice $s")
                    }

                    // Candidates travel inside the local description, so the per-candidate and
                    // track callbacks need no handling.
                    override fun onAddStream(s: MediaStream) {}
                    override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
                    override fun onDataChannel(d: DataChannel) {}
                    override fun onIceCandidate(c: IceCandidate) {}
                    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
                    override fun onIceConnectionReceivingChange(b: Boolean) {}
                    override fun onRemoveStream(s: MediaStream) {}
                    override fun onRenegotiationNeeded() {}
                    override fun onSignalingChange(s: PeerConnection.SignalingState) {}
                },
            ),
        )

        val audioConstraints = MediaConstraints().apply {
            mandatory += MediaConstraints.KeyValuePair("googEchoCancellation", "true")
            mandatory += MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
            mandatory += MediaConstraints.KeyValuePair("googAutoGainControl", "true")
        }
        source = connectionFactory.createAudioSource(audioConstraints)
        track = connectionFactory.createAudioTrack("rd-audio", source)
        // The stream id "rd" ties the track to a named stream in the SDP.
        pc.addTrack(track, listOf("rd"))
    }

    /** Create the local OFFER, wait for ICE gathering, and return the COMPLETE SDP. */
    suspend fun offer(): String {
        val desc = create(isOffer = true)
        // The local description has to be set before ICE gathering starts, and complete() reads it
        // back from the connection.
        setLocal(desc)
        return complete()
    }

    /** Apply the caller's offer, create the local ANSWER, wait for gathering, return complete SDP. */
    suspend fun answer(remoteOffer: String): String {
        // The remote offer has to be applied before createAnswer, or answer creation fails.
        setRemote(SessionDescription.Type.OFFER, remoteOffer)
        val desc = create(isOffer = false)
        setLocal(desc)
        return complete()
    }

    /** Apply the callee's final ANSWER SDP. */
    suspend fun setAnswer(remote: String) = setRemote(SessionDescription.Type.ANSWER, remote)

    /**
     * Apply an early-media answer as a `PRANSWER`. Never throws: a failure is returned
     * in the [Result].
     */
    suspend fun setEarly(remote: String): Result<Unit> =
        runCatching { setRemote(SessionDescription.Type.PRANSWER, remote) }

    fun mute(on: Boolean) {
        // mute(true) disables the track and mute(false) enables it again; the sender stays on the
        // connection either way.
        track.setEnabled(!on)
    }

    fun dtmf(tone: Char) {
        // Returns without doing anything if there is no audio sender or that sender has no DTMF
        // support.
        val sender = pc.senders.firstOrNull { it.track()?.kind() == "audio" } ?: return
        val dtmf: DtmfSender = sender.dtmf() ?: return
        // Each tone lasts 120 ms with an 80 ms gap after it; when insertion is not allowed, the
        // tone is dropped without an error.
        if (dtmf.canInsertDtmf()) dtmf.insertDtmf(tone.toString(), 120, 80)
    }

    /**
     * Each release step is wrapped separately, so a failure in one does not skip the rest. The
     * shared factory is left alive for later instances.
     */
    fun close() {
        runCatching { pc.close() }
        runCatching { pc.dispose() }
        runCatching { source.dispose() }
    }

    /** Await gathering-complete (bounded), then return the description with all candidates. */
    private suspend fun complete(): String {
        // A timeout returns null, which is ignored: after 4000 ms the code continues with whatever
        // candidates have been gathered so far.
        withTimeoutOrNull(GATHER_TIMEOUT_MS) { gathered.await() }
        // The description read here already contains the candidates gathered up to this point.
        return pc.localDescription.description
    }

    /**
     * Only the create callbacks resume the continuation. A native failure message becomes an
     * IllegalStateException thrown from the suspend call.
     */
    private suspend fun create(isOffer: Boolean): SessionDescription = suspendCoroutine { k ->
        val obs = object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription) = k.resume(d)
            override fun onCreateFailure(e: String) = k.resumeWithException(IllegalStateException(e))
            override fun onSetSuccess() {}
            override fun onSetFailure(e: String) {}
        }
        val c = MediaConstraints().apply {
            // Asks for audio to be received as well as sent.
            mandatory += MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")
        }
        if (isOffer) pc.createOffer(obs, c) else pc.createAnswer(obs, c)
    }

    private suspend fun setLocal(d: SessionDescription) = suspendCoroutine<Unit> { k ->
        pc.setLocalDescription(
            object : SdpObserver {
                override fun onSetSuccess() = k.resume(Unit)
                override fun onSetFailure(e: String) = k.resumeWithException(IllegalStateException(e))
                override fun onCreateSuccess(p0: SessionDescription?) {}
                override fun onCreateFailure(p0: String?) {}
            },
            d,
        )
    }

    /**
     * Shared by answer, setAnswer and setEarly; the type decides whether the SDP counts as OFFER,
     * ANSWER or PRANSWER.
     */
    private suspend fun setRemote(type: SessionDescription.Type, sdp: String) = suspendCoroutine<Unit> { k ->
        pc.setRemoteDescription(
            object : SdpObserver {
                override fun onSetSuccess() = k.resume(Unit)
                override fun onSetFailure(e: String) = k.resumeWithException(IllegalStateException(e))
                override fun onCreateSuccess(p0: SessionDescription?) {}
                override fun onCreateFailure(p0: String?) {}
            },
            SessionDescription(type, sdp),
        )
    }

    companion object {
        private const val TAG = "Media"
        /**
         * Upper bound on how long offer() and answer() wait for gathering before returning the
         * SDP.
         */
        private const val GATHER_TIMEOUT_MS = 4000L

        @Volatile private var factory: PeerConnectionFactory? = null

        fun factory(c: Context): PeerConnectionFactory = factory ?: synchronized(this) {
            factory ?: run {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(c.applicationContext)
                        .createInitializationOptions(),
                )
                // Asks for hardware echo cancelling and noise suppression on the device, alongside
                // the software constraints placed on each audio source.
                val adm = JavaAudioDeviceModule.builder(c.applicationContext)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule()
                PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
                    .also { factory = it }
            }
        }
    }
}
