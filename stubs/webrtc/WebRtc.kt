// Stand-in (not the real engine): the org.webrtc classes and members phone/Media.kt calls, with the
// signatures of io.getstream:stream-webrtc-android 1.3.8, whose native engine can't load on the JVM.
// Compiled as test source and first on the test/run classpath. It builds SDP offers/answers from its
// inputs, reports ICE gathering COMPLETE once a local description is set, keeps track enabled state
// and records the DTMF tones sent.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class IceCandidate
class DataChannel
class MediaStream
class RtpReceiver

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(d: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String)
    fun onSetFailure(e: String)
}

open class MediaSource { fun dispose() {} }
class AudioSource : MediaSource()

open class MediaStreamTrack(private val id: String, private val kind: String) {
    @Volatile private var on = true
    fun id() = id
    fun kind() = kind
    fun enabled() = on
    fun setEnabled(enabled: Boolean): Boolean { on = enabled; return true }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio") {
    init { last = this }
    companion object { /** The last track created (for tests). */ @Volatile var last: AudioTrack? = null }
}

class DtmfSender {
    fun canInsertDtmf() = true
    /**
     * Duration and interToneGap are ignored and the call always returns true, while the library's
     * sender passes them to the native engine, which plays the tones.
     */
    fun insertDtmf(tones: String, duration: Int, interToneGap: Int): Boolean { sent.append(tones); return true }
    companion object { /** Every tone sent by any sender, in order (for tests). */ val sent = StringBuffer() }
}

class RtpSender(private val track: MediaStreamTrack) {
    private val dtmf = DtmfSender()
    fun track(): MediaStreamTrack? = track
    fun dtmf(): DtmfSender? = dtmf
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer internal constructor(@JvmField val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) { fun createIceServer() = IceServer(urls) }
        companion object { @JvmStatic fun builder(uri: String) = Builder(listOf(uri)) }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>)
        fun onAddStream(s: MediaStream)
        fun onRemoveStream(s: MediaStream)
        fun onDataChannel(d: DataChannel)
        fun onRenegotiationNeeded()
    }

    private var streams = listOf<String>()
    private var remote: SessionDescription? = null
    var localDescription: SessionDescription? = null
        private set
    private val added = ArrayList<RtpSender>()
    val senders: List<RtpSender> get() = added

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track).also { added += it; streams = streamIds }

    /**
     * The observer is called synchronously on the caller's thread and the constraints are ignored,
     * while the library completes offer and answer creation asynchronously.
     */
    fun createOffer(o: SdpObserver, c: MediaConstraints) =
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(null)))

    fun createAnswer(o: SdpObserver, c: MediaConstraints) {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
            ?: return o.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.")
        o.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(offer.description)))
    }

    /**
     * Reports GATHERING then COMPLETE synchronously and never calls onIceCandidate, because the
     * one host candidate is written straight into the SDP; the library gathers candidates
     * asynchronously and reports each one.
     */
    fun setLocalDescription(o: SdpObserver, d: SessionDescription) {
        localDescription = d
        o.onSetSuccess()
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
        // Only the v=0 prefix and an m=audio line are checked, far less than the library's full
        // SDP parse.
        if (!d.description.startsWith("v=0") || "m=audio" !in d.description) return o.onSetFailure("Failed to parse SessionDescription.")
        remote = d
        o.onSetSuccess()
    }

    fun close() = observer.onIceConnectionChange(IceConnectionState.CLOSED)
    fun dispose() {}

    /** An offer from the tracks added, or an answer taking the offer's formats, rtpmaps and mid. */
    private fun sdp(offer: String?): String {
        val o = offer?.lines()?.map { it.trim() }.orEmpty()
        val m = o.firstOrNull { it.startsWith("m=audio") }?.split(' ')?.drop(3) ?: listOf("111", "0", "126")
        val maps = o.filter { it.startsWith("a=rtpmap:") || it.startsWith("a=fmtp:") }
            .ifEmpty { listOf("a=rtpmap:111 opus/48000/2", "a=rtpmap:0 PCMU/8000", "a=rtpmap:126 telephone-event/8000") }
        val port = 40000 + (System.identityHashCode(this) and 0x3fff) * 2
        return (listOf("v=0", "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=audio $port UDP/TLS/RTP/SAVPF ${m.joinToString(" ")}", "c=IN IP4 127.0.0.1", "a=rtcp-mux",
            "a=ice-ufrag:sa$port", "a=ice-pwd:standin$port",
            "a=setup:${if (offer == null) "actpass" else "active"}",
            o.firstOrNull { it.startsWith("a=mid:") } ?: "a=mid:0", "a=sendrecv") +
            senders.mapNotNull { it.track() }.map { "a=msid:${streams.firstOrNull() ?: "-"} ${it.id()}" } + maps +
            listOf("a=candidate:1 1 udp 2122260223 127.0.0.1 $port typ host", "a=end-of-candidates"))
            .joinToString("\r\n", postfix = "\r\n")
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(c: Context) = Builder() }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(m: AudioDeviceModule) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * Never returns null here, though the library's factory can.
     */
    fun createPeerConnection(c: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection? = PeerConnection(o)
    fun createAudioSource(c: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, s: AudioSource) = AudioTrack(id)

    companion object {
        // Does nothing, while the library loads and initializes the native engine here.
        @JvmStatic fun initialize(o: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}
