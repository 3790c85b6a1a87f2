// Stand-in for the PBX (for tests and local runs): SIP over WebSocket (RFC 7118, subprotocol "sip") on the
// stand-in server's port: Server's dispatcher hands /sip requests to SipPbx.upgrade. REGISTER is
// digest-challenged (401, MD5, qop auth) against the credentials settings() hands the app in GET voice/app;
// an INVITE to another registered extension is relayed to it; an INVITE to an outside number is answered by
// the PBX itself as the far end ("busy..." gives 486, an unknown short extension 404). Tests ring the app
// from a fake extension with call(), answer with pickUp(), end a far-end call with hangup(), and read
// requests, calls and dtmf.
package stubs

import java.security.MessageDigest
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.schedule
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

object SipPbx {
    const val DOMAIN = "pbx.rahadata.test"
    /** SIP password per extension, made by the first settings(); a test may change one (a reset at the PBX). */
    val passwords = ConcurrentHashMap<String, String>()
    /** Whether outside numbers may be called (canCallOut in GET voice/app); 403 when not. */
    @Volatile var outsideLine = true
    /** How long an outside number rings before the PBX answers it; when negative, until pickUp(). */
    @Volatile var answerAfterMs = 800L
    /** Every request received, as text, oldest first. */
    val requests = CopyOnWriteArrayList<String>()
    /** Calls with the PBX as the far end, oldest first. */
    val calls = CopyOnWriteArrayList<Leg>()
    /** DTMF tones the far end got (the media stand-in carries no RTP, so they are read from its DtmfSender). */
    val dtmf: String get() = org.webrtc.DtmfSender.sent.toString()
    private val regs = ConcurrentHashMap<String, WebSocket>()                 // extension -> its socket
    private val relays = ConcurrentHashMap<String, Pair<WebSocket, WebSocket>>() // call-id -> caller, callee
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val timer = Timer("pbx", true)

    /** A call between the app and the PBX as the far end; [incoming] when the PBX rang the app. */
    class Leg(internal val ws: WebSocket, val callId: String, val number: String, val incoming: Boolean, internal val tag: String) {
        /** Last status of the INVITE: 180 ringing, 200 answered, 486/603/487... refused or cancelled. */
        @Volatile var status = 100
        @Volatile var ended = false
        internal var invite = ""; internal var from = ""; internal var to = ""; internal var target = ""
        internal var branch = ""; internal var cseq = 1; internal var task: TimerTask? = null
        val answered get() = status in 200..299
    }

    /** The SIP settings for GET voice/app of the agent with extension [ext]. */
    fun settings(ext: String, name: String, origin: String) = mapOf(
        "wsUrl" to origin.replaceFirst("http", "ws") + "/sip", "user" to ext,
        "password" to passwords.getOrPut(ext) { UUID.randomUUID().toString().take(12) }, "domain" to DOMAIN,
        "displayName" to name, "extension" to ext, "canCallOut" to outsideLine, "stun" to null,
    )

    fun registered(ext: String) = regs.containsKey(ext)
    fun last(method: String): String? = requests.lastOrNull { it.startsWith("$method ") }

    /** Drops the socket of [ext] (all when null), as a lost link would (a close frame would wait for the app's reply). */
    fun drop(ext: String? = null) = regs.filterKeys { ext == null || it == ext }.values.forEach {
        (RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(it) as RealWebSocket.Streams).sink.close()
    }

    fun reset() { drop(); regs.clear(); relays.clear(); passwords.clear(); requests.clear(); calls.clear(); outsideLine = true; answerAfterMs = 800 }

    fun upgrade(r: RecordedRequest): MockResponse = MockResponse().setHeader("Sec-WebSocket-Protocol", "sip")
        .withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { receive(webSocket, M(text)) }.onFailure { it.printStackTrace() }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        })

    /** Rings the app's extension [to] from the fake extension [from]. */
    @Synchronized fun call(from: String, to: String, name: String? = null): Leg {
        val ws = regs[to] ?: error("$to is not registered")
        val leg = Leg(ws, UUID.randomUUID().toString(), from, true, tag())
        leg.from = (name?.let { "\"$it\" " } ?: "") + "<sip:$from@$DOMAIN>;tag=${leg.tag}"
        leg.to = "<sip:$to@$DOMAIN>"; leg.target = "sip:$to@$DOMAIN"; leg.branch = branch()
        leg.invite = request("INVITE", leg, leg.branch, leg.cseq, listOf("Contact: <sip:$from@$DOMAIN;transport=ws>", "Content-Type: application/sdp"), sdp(null))
        calls += leg
        ws.send(leg.invite)
        return leg
    }

    /** The outside number the app rings answers. */
    @Synchronized fun pickUp(leg: Leg) {
        if (leg.incoming || leg.ended || leg.status != 180) return
        leg.status = 200
        val m = M(leg.invite)
        reply(leg.ws, m, 200, "OK", leg.tag, listOf("Contact: <sip:${leg.number}@$DOMAIN;transport=ws>", "Content-Type: application/sdp"), sdp(m.body))
    }

    /** The far end hangs up: BYE once answered, CANCEL while ringing the app, 603 while the app rings it. */
    @Synchronized fun hangup(leg: Leg) {
        if (leg.ended) return
        leg.ended = true
        leg.task?.cancel()
        when {
            leg.answered -> leg.ws.send(request("BYE", leg, branch(), ++leg.cseq))
            leg.incoming -> leg.ws.send(request("CANCEL", leg, leg.branch, leg.cseq))
            else -> { leg.status = 603; reply(leg.ws, M(leg.invite), 603, "Decline", leg.tag) }
        }
    }

    private class M(val text: String) {
        val lines = text.substringBefore("\r\n\r\n").split("\r\n")
        val body = text.substringAfter("\r\n\r\n", "")
        val isResponse = lines[0].startsWith("SIP/2.0")
        val code = if (isResponse) lines[0].split(' ')[1].toInt() else 0
        val method = if (isResponse) h("CSeq")!!.substringAfter(' ').trim() else lines[0].substringBefore(' ')
        val uri = lines[0].split(' ')[1]
        fun all(n: String) = lines.drop(1).filter { it.substringBefore(':').trim().equals(n, true) }.map { it.substringAfter(':').trim() }
        fun h(n: String) = all(n).firstOrNull()
        fun user(n: String) = Regex("sip:([^@;>]+)").find(h(n).orEmpty())?.groupValues?.get(1)
    }

    @Synchronized private fun receive(ws: WebSocket, m: M) {
        val callId = m.h("Call-ID") ?: return
        if (!m.isResponse) requests += m.text
        relays[callId]?.let { (a, b) ->
            (if (ws === a) b else a).send(m.text)
            if (m.isResponse && (m.method == "BYE" || m.method == "INVITE" && m.code >= 300)) relays.remove(callId)
            return
        }
        val leg = calls.find { it.callId == callId }
        if (m.isResponse) return if (leg != null && m.method == "INVITE") answer(leg, m) else Unit
        when {
            leg != null -> when (m.method) {
                "ACK" -> Unit
                "CANCEL" -> {
                    reply(ws, m, 200, "OK", leg.tag)
                    if (leg.status < 200) { leg.task?.cancel(); leg.status = 487; leg.ended = true; reply(ws, M(leg.invite), 487, "Request Terminated", leg.tag) }
                }
                "BYE" -> { reply(ws, m, 200, "OK"); leg.ended = true }
                else -> reply(ws, m, 200, "OK")
            }
            m.method == "REGISTER" -> register(ws, m)
            m.method == "INVITE" -> invite(ws, m, callId)
            m.method == "ACK" -> Unit
            m.method == "OPTIONS" -> reply(ws, m, 200, "OK")
            else -> reply(ws, m, 481, "Call/Transaction Does Not Exist")
        }
    }

    private fun register(ws: WebSocket, m: M) {
        val user = m.user("To") ?: return reply(ws, m, 400, "Bad Request")
        if (m.h("Authorization")?.let { digestOk(it, user, "REGISTER") } != true) {
            val nonce = UUID.randomUUID().toString().replace("-", "").also { nonces += it }
            return reply(ws, m, 401, "Unauthorized", tag(), listOf("WWW-Authenticate: Digest realm=\"$DOMAIN\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5"))
        }
        val expires = (Regex("expires=(\\d+)").find(m.h("Contact").orEmpty())?.groupValues?.get(1)?.toInt()
            ?: m.h("Expires")?.toIntOrNull() ?: 300).coerceAtMost(3600)
        if (expires == 0) regs.remove(user, ws) else regs[user] = ws
        // The 200 lists the caller's remaining bindings: none once it removed its only one.
        reply(ws, m, 200, "OK", tag(), if (expires == 0) emptyList() else listOf("Contact: ${m.h("Contact")!!.substringBefore(";expires")};expires=$expires", "Expires: $expires"))
    }

    private fun digestOk(auth: String, user: String, method: String): Boolean {
        fun p(n: String) = Regex("""(?:^|[\s,])$n="?([^",]+)"?""").find(auth.removePrefix("Digest"))?.groupValues?.get(1)
        val pass = passwords[user] ?: return false
        val nonce = p("nonce")
        // Each nonce is removed on its first use, so a client that reuses one with a higher nc is
        // challenged again, although digest auth (RFC 2617) lets a server accept such reuse.
        if (p("username") != user || p("realm") != DOMAIN || nonce == null || !nonces.remove(nonce)) return false
        val ha1 = md5("$user:$DOMAIN:$pass")
        val ha2 = md5("$method:${p("uri")}")
        return p("response") == if (p("qop") == "auth") md5("$ha1:$nonce:${p("nc")}:${p("cnonce")}:auth:$ha2") else md5("$ha1:$nonce:$ha2")
    }

    private fun invite(ws: WebSocket, m: M, callId: String) {
        if (regs.values.none { it === ws }) return reply(ws, m, 403, "Forbidden", tag())
        val n = m.uri.substringAfter("sip:").substringBefore('@')
        val callee = regs[n]
        when {
            callee === ws -> reply(ws, m, 486, "Busy Here", tag())
            callee != null -> { relays[callId] = ws to callee; callee.send(m.text) }
            n.startsWith("busy") -> reply(ws, m, 486, "Busy Here", tag())
            n.length <= 4 -> if (passwords.containsKey(n)) reply(ws, m, 480, "Temporarily Unavailable", tag()) else reply(ws, m, 404, "Not Found", tag())
            !outsideLine -> reply(ws, m, 403, "Forbidden", tag())
            else -> {
                val leg = Leg(ws, callId, n, false, tag())
                leg.invite = m.text; leg.from = "${m.h("To")};tag=${leg.tag}"; leg.to = m.h("From")!!
                leg.target = Regex("<([^>]+)>").find(m.h("Contact").orEmpty())?.groupValues?.get(1) ?: "sip:${m.user("From")}@$DOMAIN"
                calls += leg
                reply(ws, m, 100, "Trying")
                reply(ws, m, 180, "Ringing", leg.tag)
                leg.status = 180
                if (answerAfterMs >= 0) leg.task = timer.schedule(answerAfterMs) { pickUp(leg) }
            }
        }
    }

    /** A response from the app to an INVITE the PBX sent: finals are ACKed (RFC 3261 §13.2.2.4, §17.1.1.3). */
    private fun answer(leg: Leg, m: M) {
        if (m.code < 200) { if (!leg.ended) leg.status = m.code; return }
        val ok = m.code < 300
        leg.to = m.h("To")!!
        if (ok) Regex("<([^>]+)>").find(m.h("Contact").orEmpty())?.let { leg.target = it.groupValues[1] }
        leg.ws.send(request("ACK", leg, if (ok) branch() else leg.branch, 1))
        when {
            !ok -> { leg.status = m.code; leg.ended = true }
            !leg.ended -> leg.status = m.code
            // answered across our CANCEL: close it at once
            !leg.answered -> { leg.status = m.code; leg.ws.send(request("BYE", leg, branch(), ++leg.cseq)) }
        }
    }

    private fun gone(ws: WebSocket) = synchronized(this) {
        regs.entries.removeIf { it.value === ws }
        calls.filter { it.ws === ws }.forEach { it.ended = true; it.task?.cancel() }
    }

    private fun request(method: String, leg: Leg, branch: String, cseq: Int, extra: List<String> = emptyList(), body: String = "") =
        text("$method ${leg.target} SIP/2.0", listOf("Via: SIP/2.0/WSS $DOMAIN;branch=$branch", "Max-Forwards: 70", "To: ${leg.to}",
            "From: ${leg.from}", "Call-ID: ${leg.callId}", "CSeq: $cseq $method") + extra, body)

    private fun reply(ws: WebSocket, m: M, code: Int, reason: String, tag: String? = null, extra: List<String> = emptyList(), body: String = "") {
        val to = m.h("To")!!.let { if (tag != null && ";tag=" !in it) "$it;tag=$tag" else it }
        ws.send(text("SIP/2.0 $code $reason", m.all("Via").map { "Via: $it" } +
            listOf("To: $to", "From: ${m.h("From")}", "Call-ID: ${m.h("Call-ID")}", "CSeq: ${m.h("CSeq")}") + extra, body))
    }

    private fun text(first: String, headers: List<String>, body: String) =
        (listOf(first) + headers + "Content-Length: ${body.toByteArray().size}").joinToString("\r\n") + "\r\n\r\n" + body

    /** An SDP offer, or an answer keeping the offer's audio formats and rtpmaps. */
    private fun sdp(offer: String?): String {
        val l = offer.orEmpty().lines().map { it.trim() }
        val fmts = l.find { it.startsWith("m=audio") }?.split(' ')?.drop(3)?.joinToString(" ") ?: "0 101"
        val maps = l.filter { it.startsWith("a=rtpmap:") }.ifEmpty { listOf("a=rtpmap:0 PCMU/8000", "a=rtpmap:101 telephone-event/8000") }
        return (listOf("v=0", "o=pbx 1 1 IN IP4 127.0.0.1", "s=pbx", "c=IN IP4 127.0.0.1", "t=0 0", "m=audio 30000 RTP/AVP $fmts") + maps + "a=sendrecv")
            .joinToString("\r\n", postfix = "\r\n")
    }

    private fun tag() = UUID.randomUUID().toString().take(10)
    private fun branch() = "z9hG4bK" + UUID.randomUUID().toString().replace("-", "").take(14)
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
