/*
 * A SIP user agent that exchanges text SIP messages over one OkHttp WebSocket, keeps an
 * address-of-record registered and runs at most one live call dialog. start() opens the socket,
 * onOpen sends a REGISTER, and every inbound frame is parsed by Msg.parse and routed by handle()
 * to the registration, INVITE-response or incoming-request handlers. Outgoing requests and
 * responses are built as strings by request() and response(), and a digest challenge is answered
 * once per attempt through authHeader(). Shared state is the calls and cancelled maps keyed by
 * Call-ID, the registration counters, and one daemon Timer that drives registration refresh,
 * reconnect backoff, 2xx retransmission and the delayed socket close.
 */
package com.dorsanex.rahadata.phone

import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A small SIP user-agent over the WebSocket transport — the dialer's
 * signalling core. It REGISTERs to a PBX, handles one call at a time and
 * leaves all media to the caller of this class. The Via carries `;rport` so
 * the server replies over the same socket (RFC 3581).
 *
 * Digest auth is answered only after a challenge, with MD5.
 */
class SipUa(private val cfg: Config, private val listener: Listener) {

    /**
     * wsUrl is the socket endpoint, user and password feed the digest hash, domain builds the AOR
     * and request URIs, and displayName is quoted into the From of outgoing INVITEs and BYEs.
     */
    data class Config(
        val wsUrl: String,
        val user: String,
        val password: String,
        val domain: String,
        val displayName: String,
    )

    /**
     * Callbacks run on whichever thread delivered the event: the WebSocket listener thread for
     * inbound messages, a Timer thread for refreshes and reconnects, or the caller's thread for
     * dial, answer and hangup.
     */
    interface Listener {
        /**
         * True follows a 2xx with a nonzero lifetime; false carries a message after rejected
         * credentials, a 3xx-6xx answer or a lost socket, and a null error when the socket closes
         * after stop().
         */
        fun onRegistration(registered: Boolean, error: String?)
        /**
         * Fires after 100 Trying and 180 Ringing have been sent, with the call already stored in
         * calls.
         */
        fun onIncoming(call: Call)
        /**
         * Fires for every 101-199 response; ringing is true only for 180 and 183.
         */
        fun onProgress(call: Call, ringing: Boolean)
        /**
         * Fires only for the first provisional response that has a non-blank body.
         */
        fun onEarlyMedia(call: Call, sdp: String)
        /**
         * Fires once per outgoing call; remoteSdp is null when early SDP was already delivered or
         * the 2xx had no body.
         */
        fun onAnswered(call: Call, remoteSdp: String?)
        /**
         * end() sets the ended flag before calling this, so each call reaches it at most once.
         */
        fun onEnded(call: Call, reason: String)
        /** A re-INVITE offered new media: return an SDP answer or null to refuse. */
        fun onReoffer(call: Call, offer: String): String?
    }

    /** One SIP dialog. */
    inner class Call(
        val incoming: Boolean,
        val callId: String,
        val number: String,        // peer user part
        val displayName: String?,
    ) {
        /**
         * Our dialog tag: it goes in From for outgoing calls and is added to the To of our
         * responses for incoming ones.
         */
        internal var localTag: String = Companion.tag()
        /**
         * For outgoing calls it is taken from the To tag of responses; for incoming calls it is
         * the From tag of the INVITE.
         */
        internal var remoteTag: String? = null
        /**
         * The Request-URI for the ACK to a 2xx and for BYE; on outgoing calls it starts as the
         * dialed URI and is replaced by the 2xx Contact when present.
         */
        internal var remoteTarget: String? = null
        /**
         * Outgoing calls store Record-Route reversed; incoming calls keep the received order.
         */
        internal var routes: List<String> = emptyList()     // route set, in the order used for Route headers
        /**
         * For outgoing calls it is our own INVITE re-parsed, so CANCEL and the non-2xx ACK can
         * copy its URI, CSeq, To and From, and an auth retry can resend its body.
         */
        internal var invite: Msg? = null                    // original INVITE (incoming) / outgoing
        /**
         * A null value stops retransmission; the value is cleared by the ACK handler and by end().
         */
        internal var ok200: String? = null                  // final 2xx being retransmitted until ACK
        /**
         * Counts retransmissions and also sets the delay exponent used by retransmitOk.
         */
        internal var ackRetries = 0
        /**
         * Set from the first SDP seen, either early media, the 2xx or the incoming INVITE body.
         */
        var remoteSdp: String? = null
            internal set
        /**
         * Chooses between CANCEL or reject and BYE in hangup; answer() sets it for incoming calls
         * and the first 2xx sets it for outgoing ones.
         */
        internal var answered = false
        internal var ended = false
        /**
         * sendInvite regenerates it on every send, so after an auth retry a CANCEL matches the
         * retried transaction.
         */
        internal var inviteBranch: String = Companion.branch()   // CANCEL must reuse it (RFC 3261 §9.1)
        /**
         * Starts at a random value from 1 to 9999; it is bumped before the auth retry INVITE and
         * before each BYE.
         */
        internal var cseq = Random.nextInt(1, 10_000)
        /**
         * Allows a single digest retry per call; a second 401/407 ends the call.
         */
        internal var authTried = false
    }

    /**
     * Log tag. Calls written as tag() still reach the companion's generator because a String
     * property cannot be invoked.
     */
    private val tag = "Sip"
    /**
     * The 25-second ping keeps the idle WebSocket alive; the connect timeout is 15 seconds.
     */
    private val http = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    // Stable identities for the life of this UA.
    private val host = randomToken(12) + ".invalid"
    /**
     * Fixed for the life of the UA together with host, so the Contact stays the same across
     * reconnects and refreshes.
     */
    private val contactUser = randomToken(8)
    /**
     * Recomputed on each access, but only from fixed values.
     */
    private val contact get() = "<sip:$contactUser@$host;transport=ws>"
    private val aor get() = "sip:${cfg.user}@${cfg.domain}"

    /**
     * Every REGISTER reuses this Call-ID; handle() drops REGISTER responses that carry any other
     * Call-ID.
     */
    private val regCallId = randomToken(22)
    private val regTag = tag()
    /**
     * Incremented for every REGISTER, including auth retries, refreshes and the de-REGISTER.
     */
    private var regCseq = 1
    /**
     * Limits digest to one retry per registration attempt; it is reset on socket open, on a 2xx
     * and before each refresh.
     */
    private var regAuthTried = false

    /**
     * end() removes entries, so after it runs the only reference left may be the caller's or the
     * cancelled map.
     */
    private val calls = ConcurrentHashMap<String, Call>()        // answerable, by call-id
    /**
     * Holds outgoing calls already ended by hangup, so late INVITE responses can still be ACKed;
     * handle() removes an entry on the final response.
     */
    private val cancelled = ConcurrentHashMap<String, Call>()    // CANCEL sent, awaiting the final response
    /**
     * lost() compares callbacks against this by identity to ignore older sockets.
     */
    private var ws: WebSocket? = null
    /**
     * Set by stop(); it blocks connect(), stops reconnect scheduling and turns the auth retry into
     * a de-REGISTER.
     */
    @Volatile private var closed = false
    @Volatile var registered = false
        private set
    /**
     * Starts at 2 s, doubles after each loss and is capped at 30 s: 2, 4, 8, 16, 30, 30 s. onOpen
     * resets it.
     */
    private var backoff = 2_000L
    /**
     * A single daemon thread runs every scheduled task in turn, so a slow task delays the others.
     */
    private val timer = Timer("sip", true)
    /**
     * The pending registration refresh; a new 2xx or stop() cancels it.
     */
    private var refresh: TimerTask? = null

    // ------------------------------------------------------------------
    // Connection lifecycle
    // ------------------------------------------------------------------

    fun start() {
        // Clearing the flag lets start() after stop() connect again.
        closed = false
        connect()
    }

    /**
     * Order matters: closed is set first so the de-REGISTER's answers schedule nothing, then the
     * refresh is cancelled, then messages are sent before the delayed close.
     */
    fun stop() {
        closed = true
        refresh?.cancel()
        // A zero lifetime removes the binding; its 200 arrives with closed set and is only
        // swallowed.
        if (registered) runCatching { register(0) } // de-register
        // The list is copied because hangup reaches end(), which removes entries from calls during
        // the loop.
        calls.values.toList().forEach { runCatching { hangup(it) } }
        // The socket is closed 600 ms later from the Timer, then dropped.
        timer.schedule(object : TimerTask() {
            override fun run() { ws?.close(1000, null); ws = null }
        }, 600L) // let the de-REGISTER / BYEs leave the socket
        // Cleared at once, without waiting for the de-REGISTER's answer and without a listener
        // callback.
        registered = false
    }

    /** Drops the socket and connects again with the same identities. */
    fun reconnect() {
        // ws is replaced before the cancelled socket's onFailure runs, so lost() ignores it and no
        // backoff reconnect competes with this one.
        ws?.cancel()
        ws = null
        // The listener is not told; it hears onRegistration(true) again after the new REGISTER
        // succeeds.
        registered = false
        connect()
    }

    /**
     * Does nothing after stop(); otherwise it opens a new socket that requests the "sip" WebSocket
     * subprotocol.
     */
    private fun connect() {
        if (closed) return
        val req = Request.Builder()
            .url(cfg.wsUrl)
            .header("Sec-WebSocket-Protocol", "sip")
            .build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            // Each new socket resets the backoff and the auth flag, then registers with the
            // default 300-second lifetime.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                backoff = 2_000
                regAuthTried = false
                register()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Parse errors and handler exceptions, such as a missing header hitting !!, are
                // logged, and only that frame is dropped.
                runCatching { handle(Msg.parse(text)) }
                    .onFailure { Log.w(tag, "bad message", it) }
            }

            // A clean close and a failure take the same path; only the failure passes an error
            // text.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, null)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket, t.message)
        })
    }

    private fun lost(socket: WebSocket, error: String?) {
        // Only the current socket's loss counts; reconnect() and superseded sockets fall through
        // here.
        if (socket !== ws) return // a callback from a superseded socket
        registered = false
        // After stop() the error is null; otherwise the failure message is used, or a fixed text
        // if it has none.
        listener.onRegistration(false, if (closed) null else (error ?: "اتصال قطع شد"))
        // Every live call is ended with a fixed reason, since its dialog cannot continue on a new
        // socket.
        calls.values.toList().forEach { end(it, "اتصال اینترنت قطع شد") }
        if (closed) return
        // The reconnect waits the current backoff, and then the delay is doubled for the next
        // loss.
        timer.schedule(object : TimerTask() {
            override fun run() { if (!closed) connect() }
        }, backoff)
        backoff = (backoff * 2).coerceAtMost(30_000)
    }

    /**
     * When there is no socket, or OkHttp refuses the frame, the message is logged and lost;
     * nothing is queued or retried.
     */
    private fun send(msg: String) {
        val socket = ws
        if (socket == null || !socket.send(msg)) Log.w(tag, "send failed")
    }

    // ------------------------------------------------------------------
    // REGISTER (RFC 3261 §10, digest per RFC 2617)
    // ------------------------------------------------------------------

    private fun register(expires: Int = 300, auth: String? = null) {
        // Each REGISTER gets a fresh branch and the next CSeq; the lifetime is sent both as a
        // Contact parameter and as an Expires header, and the auth header is appended only on a
        // retry.
        send(request(
            "REGISTER", "sip:${cfg.domain}", branch(), regCseq++,
            to = "<$aor>", from = "<$aor>;tag=$regTag", callId = regCallId,
            extra = listOfNotNull(
                "Contact: $contact;expires=$expires",
                "Expires: $expires",
                auth,
            ),
        ))
    }

    /**
     * Provisional responses match no branch and are ignored.
     */
    private fun onRegisterResponse(m: Msg) {
        when {
            m.status == 401 || m.status == 407 -> {
                // A second challenge after one digest attempt means the credentials were refused.
                if (regAuthTried) {
                    listener.onRegistration(false, "نام کاربری یا رمز داخلی پذیرفته نشد")
                    return
                }
                regAuthTried = true
                // The retry uses the next CSeq and answers this challenge's nonce.
                register(if (closed) 0 else 300, authHeader(m, "REGISTER", "sip:${cfg.domain}")) // after stop() the retry is the de-REGISTER (expires 0)
            }
            m.status in 200..299 -> {
                regAuthTried = false
                // The granted lifetime comes from the first expires= in Contact, then the Expires
                // header, and defaults to 300 s.
                val expires = Regex("""expires=(\d+)""").find(m.header("Contact").orEmpty())
                    ?.groupValues?.get(1)?.toIntOrNull()
                    ?: m.header("Expires")?.toIntOrNull() ?: 300
                // A zero lifetime, or any answer after stop() (whose 200 may list no binding at all),
                // only answers our own de-REGISTER, so no refresh is scheduled and the listener is not told.
                if (expires == 0 || closed) { registered = false; return } // our own de-REGISTER
                // Every successful 2xx notifies the listener, refreshes included.
                registered = true
                listener.onRegistration(true, null)
                refresh?.cancel()
                val task = object : TimerTask() {
                    override fun run() { regAuthTried = false; register() }
                }
                refresh = task
                // The refresh runs at 80% of the lifetime, but never sooner than 20 s: 300 s gives
                // 240 000 ms, and 20 s gives 16 000 ms, raised to 20 000 ms.
                timer.schedule(task, (expires * 1000L * 0.8).toLong().coerceAtLeast(20_000))
            }
            // Any other final failure, including 3xx, clears the registration and schedules no
            // retry.
            m.status >= 300 -> {
                registered = false
                listener.onRegistration(false, "ثبت داخلی ناموفق (${m.status})")
            }
        }
    }

    // ------------------------------------------------------------------
    // Outgoing call
    // ------------------------------------------------------------------

    fun dial(number: String, offerSdp: String): Call {
        // The call is stored before the INVITE goes out, so early responses find it by Call-ID.
        val call = Call(incoming = false, callId = randomToken(22), number = number, displayName = null)
        calls[call.callId] = call
        // The request target is the dialed number at the configured domain, with no further
        // normalisation.
        call.remoteTarget = "sip:$number@${cfg.domain}"
        sendInvite(call, offerSdp, auth = null)
        return call
    }

    /**
     * A fresh branch is used for every send, so the auth retry is a new transaction.
     */
    private fun sendInvite(c: Call, sdp: String, auth: String?) {
        c.inviteBranch = branch()
        val msg = request(
            "INVITE", c.remoteTarget!!, c.inviteBranch, c.cseq,
            to = "<${c.remoteTarget}>", from = "\"${cfg.displayName}\" <$aor>;tag=${c.localTag}",
            callId = c.callId,
            extra = listOfNotNull(
                "Contact: $contact",
                "Allow: INVITE,ACK,CANCEL,BYE,OPTIONS,INFO,NOTIFY",
                "Supported: ice,replaces",
                auth,
                "Content-Type: application/sdp",
            ),
            body = sdp,
        )
        // Our own text is parsed back so later CANCELs and ACKs can copy its headers.
        c.invite = Msg.parse(msg)
        send(msg)
    }

    private fun onInviteResponse(c: Call, m: Msg) {
        val toTag = m.toTag()
        when {
            // 100 Trying carries nothing to act on.
            m.status == 100 -> Unit
            m.status in 101..199 -> {
                // Each tagged provisional response overwrites remoteTag, so the last early dialog
                // wins until a 2xx fixes it.
                toTag?.let { c.remoteTag = it }
                // Early SDP is taken only once.
                if (m.body.isNotBlank() && c.remoteSdp == null) {
                    c.remoteSdp = m.body
                    listener.onEarlyMedia(c, m.body)
                }
                // Other provisional codes, such as 181 or 182, report progress with ringing false.
                listener.onProgress(c, ringing = m.status == 180 || m.status == 183)
            }
            m.status in 200..299 -> {
                c.remoteTag = toTag // the dialog completes on THIS to-tag (RFC 3261 §13.2.2.4)
                c.remoteTarget = m.contactUri() ?: c.remoteTarget
                // Record-Route is reversed to give the route set in the caller's order.
                c.routes = m.headers("Record-Route").reversed()
                // Every 2xx is ACKed, retransmissions included, before the answered check.
                ackSuccess(c, m)
                // Only the first 2xx notifies the listener.
                if (c.answered) return // retransmission of the 200
                c.answered = true
                listener.onAnswered(
                    c,
                    m.body.takeIf { it.isNotBlank() && c.remoteSdp == null }?.also { c.remoteSdp = it },
                )
            }
            (m.status == 401 || m.status == 407) && !c.authTried -> {
                // The challenge is ACKed on the old transaction, then the INVITE is resent with
                // CSeq + 1, the same SDP and the digest header.
                ackFailure(c, m)
                c.authTried = true
                c.cseq++
                sendInvite(c, c.invite!!.body, auth = authHeader(m, "INVITE", c.remoteTarget!!))
            }
            else -> {
                // Covers 3xx, 4xx-6xx and a second challenge: each is ACKed, then the call ends
                // with a mapped reason text.
                ackFailure(c, m)
                end(c, reasonFor(m.status))
            }
        }
    }

    /** ACK for a 2xx goes end-to-end via the remote target (RFC 3261 §13.2.2.4). */
    private fun ackSuccess(c: Call, ok: Msg) {
        // Uses a new branch, the 2xx's CSeq number, the To and From copied verbatim, and the route
        // set as Route headers.
        send(request(
            "ACK", c.remoteTarget!!, branch(), ok.cseqNumber(),
            to = ok.header("To")!!, from = ok.header("From")!!,
            callId = c.callId,
            extra = c.routes.map { "Route: $it" },
        ))
    }

    /** ACK for a 3xx-6xx response stays on the INVITE's transaction (RFC 3261 §17.1.1.3). */
    private fun ackFailure(c: Call, r: Msg) {
        // Reuses the INVITE's Request-URI and branch so the ACK matches that transaction.
        val oldInvite = c.invite!!
        send(request(
            "ACK", oldInvite.uri!!, c.inviteBranch, r.cseqNumber(),
            to = r.header("To")!!, from = r.header("From")!!,
            callId = c.callId,
            extra = emptyList(),
        ))
    }

    // ------------------------------------------------------------------
    // Incoming call
    // ------------------------------------------------------------------

    private fun onInvite(m: Msg) {
        // An INVITE without Call-ID throws; handle()'s caller logs and drops it.
        val callId = m.header("Call-ID")!!
        val existing = calls[callId]
        when {
            // A known Call-ID with a To tag is a mid-dialog re-INVITE; without a tag it is a
            // retransmission and is ignored.
            existing != null && m.toTag() != null -> reInvite(existing, m)
            existing != null -> return // INVITE retransmission
            // Any stored call whose ended flag is clear makes a new INVITE get 486.
            calls.values.any { !it.ended } -> respond(m, 486, "Busy Here")
            else -> {
                val from = m.header("From").orEmpty()
                // The number is the user part after sip:, and the display name is the leading
                // quoted text. For "Desk" <sip:1002@host>;tag=x this gives 1002 and Desk; a blank
                // name or one equal to the number is dropped.
                val number = Regex("""sip:([^@;>]+)""").find(from)?.groupValues?.get(1) ?: "?"
                val display = Regex("""^\s*"([^"]*)"""").find(from)?.groupValues?.get(1)
                    ?.takeIf { it.isNotBlank() && it != number }
                val call = Call(incoming = true, callId = callId, number = number, displayName = display)
                call.invite = m
                // For the callee, the peer's From tag, Contact and Record-Route, in received
                // order, define the dialog.
                call.remoteTag = m.fromTag()
                call.remoteTarget = m.contactUri()
                call.routes = m.headers("Record-Route")
                call.remoteSdp = m.body
                calls[callId] = call
                // 100 carries no To tag; 180 carries our local tag and Contact, which later
                // responses reuse.
                respond(m, 100, "Trying", toTag = false)
                respond(m, 180, "Ringing", tag = call.localTag, extra = listOf("Contact: $contact"))
                listener.onIncoming(call)
            }
        }
    }

    /**
     * Does nothing once the call has ended; answered is set first, so a later hangup sends BYE.
     */
    fun answer(c: Call, answerSdp: String) {
        if (c.ended) return
        c.answered = true
        val ok200 = response(
            c.invite!!, 200, "OK", tag = c.localTag,
            extra = listOf(
                "Contact: $contact",
                "Allow: INVITE,ACK,CANCEL,BYE,OPTIONS,INFO,NOTIFY",
                "Supported: ice,replaces",
                "Content-Type: application/sdp",
            ),
            body = answerSdp,
        )
        // ok200 is stored before sending so that an early ACK can clear it.
        c.ok200 = ok200 // retransmitted until the ACK arrives (RFC 3261 §13.3.1.4)
        send(ok200)
        retransmitOk(c)
    }

    /** Retransmit the 2xx with doubling intervals until ACKed or the retries run out. */
    private fun retransmitOk(c: Call) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                val ok = c.ok200 ?: return
                if (c.ended) return
                if (c.ackRetries++ > 6) return
                send(ok)
                retransmitOk(c)
            }
        }, (500L shl c.ackRetries.coerceAtMost(4)))
    }

    /**
     * Only an incoming, unanswered, live call can be rejected: busy sends 486, otherwise 603, both
     * with our local tag.
     */
    fun reject(c: Call, busy: Boolean = false) {
        if (c.ended || !c.incoming || c.answered) return
        respond(c.invite!!, if (busy) 486 else 603, if (busy) "Busy Here" else "Decline", tag = c.localTag)
        end(c, "رد شد")
    }

    /**
     * A blank offer gets 488 without asking the listener; a null answer from the listener also
     * gets 488.
     */
    private fun reInvite(c: Call, m: Msg) {
        val answer = m.body.takeIf { it.isNotBlank() }?.let { listener.onReoffer(c, it) }
        if (answer == null) {
            respond(m, 488, "Not Acceptable Here", tag = c.localTag)
            return
        }
        // An accepted re-offer is answered once with our tag, Contact and the listener's SDP.
        send(response(
            m, 200, "OK", tag = c.localTag, extra = listOf(
                "Contact: $contact",
                "Content-Type: application/sdp",
            ), body = answer,
        ))
    }

    // ------------------------------------------------------------------
    // Hangup
    // ------------------------------------------------------------------

    fun hangup(c: Call) {
        // Ended calls are ignored, so repeated hangups send nothing.
        if (c.ended) return
        when {
            // Unanswered incoming call: decline it.
            c.incoming && !c.answered -> { reject(c); return }
            // Pre-answer leg of our call (early dialog included): CANCEL.
            !c.incoming && !c.answered -> {
                // The CANCEL copies the INVITE's URI, branch, CSeq number, To and From, as its
                // transaction requires.
                val inv = c.invite!!
                send(request(
                    "CANCEL", inv.uri!!, c.inviteBranch, inv.cseqNumber(),
                    to = inv.header("To")!!, from = inv.header("From")!!,
                    callId = c.callId, extra = emptyList(),
                ))
                // The call stays reachable for the INVITE's final response even though end() below
                // removes it from calls.
                cancelled[c.callId] = c // the INVITE's final response is still ACKed
            }
            else -> { // active dialog: BYE
                // The BYE takes the dialog's next CSeq.
                c.cseq++
                val (from, to) = if (c.incoming) {
                    // The pair holds the peer's address first and ours second; the call below uses
                    // the first as To and the second as From. For incoming calls, our side is the
                    // INVITE's To with our own tag.
                    c.invite!!.header("From")!! to c.invite!!.header("To")!!.substringBefore(";tag=") + ";tag=${c.localTag}"
                } else {
                    "<sip:${c.number}@${cfg.domain}>;tag=${c.remoteTag}" to
                        "\"${cfg.displayName}\" <$aor>;tag=${c.localTag}"
                }
                // Without a remote target the BYE goes to the bare domain.
                send(request(
                    "BYE", c.remoteTarget ?: "sip:${cfg.domain}", branch(), c.cseq,
                    to = from, from = to, callId = c.callId,
                    extra = c.routes.map { "Route: $it" },
                ))
            }
        }
        // CANCEL and BYE both end the call here; the reject branch has already ended it and
        // returned.
        end(c, "پایان تماس")
    }

    /**
     * Idempotent: the flag check lets hangup, reject, lost and inbound BYE all call it. Clearing
     * ok200 stops retransmission.
     */
    private fun end(c: Call, reason: String) {
        if (c.ended) return
        c.ended = true
        c.ok200 = null
        calls.remove(c.callId)
        listener.onEnded(c, reason)
    }

    // ------------------------------------------------------------------
    // Message dispatch
    // ------------------------------------------------------------------

    private fun handle(m: Msg) {
        // Responses are routed by the method in CSeq, not by transaction branch.
        if (m.isResponse) {
            val method = m.cseqMethod()
            if (method == "REGISTER") {
                // REGISTER responses from another Call-ID are dropped.
                if (m.header("Call-ID") == regCallId) onRegisterResponse(m)
                return
            }
            val callId = m.header("Call-ID") ?: return
            // Cancelled calls are checked first because end() has already removed them from calls.
            val cancelledCall = cancelled[callId]
            if (cancelledCall != null) {
                when {
                    // A final failure such as 487 is ACKed on the INVITE transaction, and the
                    // entry is released.
                    method == "INVITE" && m.status >= 300 -> { // final failure, e.g. 487
                        cancelled.remove(callId)
                        ackFailure(cancelledCall, m)
                    }
                    // A 2xx that crossed the CANCEL still creates a dialog, so it is ACKed and
                    // then torn down with BYE.
                    method == "INVITE" && m.status in 200..299 -> {
                        // The callee answered anyway: ACK and BYE it.
                        cancelled.remove(callId)
                        cancelledCall.remoteTag = m.toTag()
                        cancelledCall.remoteTarget = m.contactUri() ?: cancelledCall.remoteTarget
                        cancelledCall.routes = m.headers("Record-Route").reversed()
                        ackSuccess(cancelledCall, m)
                        cancelledCall.cseq++
                        send(request(
                            "BYE", cancelledCall.remoteTarget!!, branch(), cancelledCall.cseq,
                            to = m.header("To")!!, from = m.header("From")!!,
                            callId = cancelledCall.callId,
                            extra = cancelledCall.routes.map { "Route: $it" },
                        ))
                    }
                }
                // Provisional responses to a cancelled INVITE are ignored and the entry is kept.
                return
            }
            // Responses for unknown or ended calls are dropped.
            val call = calls[callId] ?: return
            when (method) {
                "INVITE" -> if (!call.incoming) onInviteResponse(call, m)
                "CANCEL" -> Unit // ignored
                "BYE" -> Unit
            }
            return
        }

        // Requests are dispatched by method; unknown methods get 405.
        when (m.method) {
            "INVITE" -> onInvite(m)
            "ACK" -> calls[m.header("Call-ID")]?.let { it.ok200 = null }
            "CANCEL" -> {
                // The CANCEL itself always gets 200; an unanswered call also gets 487 on its
                // INVITE and ends.
                respond(m, 200, "OK")
                val call = calls[m.header("Call-ID")] ?: return
                if (!call.answered) {
                    respond(call.invite!!, 487, "Request Terminated", tag = call.localTag)
                    end(call, "تماس قطع شد")
                }
            }
            "BYE" -> {
                // The BYE gets 200 even when no call matches.
                respond(m, 200, "OK")
                calls[m.header("Call-ID")]?.let { end(it, "طرف مقابل قطع کرد") }
            }
            "OPTIONS" -> respond(m, 200, "OK") // keep-alive
            "INFO", "UPDATE" -> respond(m, 200, "OK")
            "NOTIFY" -> respond(m, 200, "OK")
            else -> respond(m, 405, "Method Not Allowed")
        }
    }

    // ------------------------------------------------------------------
    // SIP message builder
    // ------------------------------------------------------------------

    private fun request(
        method: String,
        uri: String,
        branch: String,
        cseq: Int,
        to: String,
        from: String,
        callId: String,
        extra: List<String>,
        body: String = "",
    ): String {
        // Header order is fixed: request line, Via, Max-Forwards, dialog headers, extras,
        // User-Agent, then Content-Length.
        val sb = StringBuilder()
        sb.append("$method $uri SIP/2.0\r\n")
        // rport asks the server to answer to the address the request came from.
        sb.append("Via: SIP/2.0/WSS $host;branch=$branch;rport\r\n")
        sb.append("Max-Forwards: 70\r\n")
        sb.append("To: $to\r\nFrom: $from\r\nCall-ID: $callId\r\nCSeq: $cseq $method\r\n")
        for (h in extra) sb.append(h).append("\r\n")
        sb.append("User-Agent: Rahadata-Android\r\n")
        // Content-Length counts UTF-8 bytes, not characters: a body "é" gives 2.
        sb.append("Content-Length: ${body.toByteArray().size}\r\n\r\n").append(body)
        return sb.toString()
    }

    /** Build a response mirroring the request's dialog headers (RFC 3261 §8.2.6). */
    private fun response(
        req: Msg,
        code: Int,
        reason: String,
        tag: String?,
        extra: List<String> = emptyList(),
        body: String = "",
    ): String {
        // Every Via and Record-Route is copied in order, so the response retraces the request's
        // path.
        val sb = StringBuilder("SIP/2.0 $code $reason\r\n")
        req.headers("Via").forEach { sb.append("Via: $it\r\n") }
        req.headers("Record-Route").forEach { sb.append("Record-Route: $it\r\n") }
        val to = req.header("To")!!
        // Our tag is added only when To has none, so responses inside a dialog keep the existing
        // tag.
        sb.append("To: ").append(if (tag != null && !to.contains(";tag=")) "$to;tag=$tag" else to).append("\r\n")
        sb.append("From: ${req.header("From")}\r\nCall-ID: ${req.header("Call-ID")}\r\nCSeq: ${req.header("CSeq")}\r\n")
        for (h in extra) sb.append(h).append("\r\n")
        sb.append("Content-Length: ${body.toByteArray().size}\r\n\r\n").append(body)
        return sb.toString()
    }

    /**
     * With toTag set, the given tag is used, or a fresh random one when none is given; toTag false
     * leaves To untouched, as 100 Trying needs.
     */
    private fun respond(req: Msg, code: Int, reason: String, tag: String? = null, toTag: Boolean = true, extra: List<String> = emptyList()) {
        send(response(req, code, reason, if (toTag) tag ?: tag() else null, extra))
    }

    // ------------------------------------------------------------------
    // Digest auth (RFC 2617)
    // ------------------------------------------------------------------

    private fun authHeader(challenge: Msg, method: String, uri: String): String {
        // WWW-Authenticate is read first, then Proxy-Authenticate; parameters are matched with
        // optional quotes.
        val www = challenge.header("WWW-Authenticate") ?: challenge.header("Proxy-Authenticate") ?: ""
        fun param(name: String) = Regex("""$name="?([^",]+)"?""").find(www)?.groupValues?.get(1)
        // A missing realm falls back to the domain, and a missing nonce becomes empty.
        val realm = param("realm") ?: cfg.domain
        val nonce = param("nonce") ?: ""
        val opaque = param("opaque")
        // Only "auth" is chosen: qop="auth,auth-int" yields auth, while qop="auth-int" alone falls
        // back to the form without qop.
        val qop = param("qop")?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri); with qop the nonce count is
        // fixed at 00000001.
        val ha1 = md5("${cfg.user}:$realm:${cfg.password}")
        val ha2 = md5("$method:$uri")
        val cnonce = randomToken(12) // fresh per request
        val response = if (qop != null) md5("$ha1:$nonce:00000001:$cnonce:$qop:$ha2")
                       else md5("$ha1:$nonce:$ha2")
        // The header name follows the challenge type: a 407 needs Proxy-Authorization.
        val name = if (challenge.status == 407) "Proxy-Authorization" else "Authorization"
        return buildString {
            append("$name: Digest username=\"${cfg.user}\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\", algorithm=MD5")
            if (qop != null) append(", qop=$qop, nc=00000001, cnonce=\"$cnonce\"")
            if (opaque != null) append(", opaque=\"$opaque\"")
        }
    }

    /**
     * Maps a failure code to user-facing reason text; unlisted codes get a generic text with the
     * code appended.
     */
    private fun reasonFor(code: Int): String = when (code) {
        404, 604 -> "شماره پیدا نشد"
        403 -> "اجازه\u0654 این تماس را ندارید"
        480 -> "در دسترس نیست"
        486, 600 -> "مشغول است"
        487 -> "لغو شد"
        503 -> "خط در دسترس نیست"
        603 -> "رد شد"
        408 -> "پاسخ نداد"
        else -> "تماس برقرار نشد ($code)"
    }

    companion object {
        /**
         * 36 symbols, lowercase letters and digits.
         */
        private const val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
        /**
         * SecureRandom backs every tag, branch, Call-ID and cnonce.
         */
        private val rng: Random = SecureRandom().asKotlinRandom()

        fun randomToken(n: Int): String = buildString {
            repeat(n) { append(alphabet[rng.nextInt(alphabet.length)]) }
        }

        fun tag() = randomToken(10)
        /**
         * The z9hG4bK prefix is the RFC 3261 magic cookie that marks a branch as
         * transaction-unique.
         */
        fun branch() = "z9hG4bK" + randomToken(14)

        /**
         * Returns the digest as 32 lowercase hex characters of the string's UTF-8 bytes.
         */
        fun md5(s: String): String = MessageDigest.getInstance("MD5")
            .digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
