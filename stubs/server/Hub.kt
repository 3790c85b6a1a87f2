// Stand-in for the helpdesk server (for tests and local runs): SignalR agent hub, JSON protocol over WebSocket.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** /hubs/agent: negotiate (POST .../negotiate?accountId=N) then WebSocket (?accountId=N&id=token). */
object Hub {
    private const val RS = "\u001e"
    class Conn(val accountId: Int, val agentId: Int) {
        @Volatile var ws: WebSocket? = null
        @Volatile var ready = false
        fun send(frame: String) { ws?.send(frame + RS) }
    }

    /** Negotiated connection tokens not yet upgraded. */
    private val pending = ConcurrentHashMap<String, Conn>()
    val conns = CopyOnWriteArrayList<Conn>()
    /** Last agent Typing invocation per conversation id (Conv.id) -> on. */
    val agentTyping = ConcurrentHashMap<Int, Boolean>()
    /** Published events, newest last: (accountId, target, JSON payload). */
    val log = CopyOnWriteArrayList<Triple<Int, String, String>>()

    /**
     * Pings each ready connection every 10 seconds, more often than ASP.NET Core SignalR's default
     * keep-alive interval of 15 seconds.
     */
    init {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "hub-ping").apply { isDaemon = true } }
            .scheduleAtFixedRate({ conns.filter { it.ready }.forEach { it.send("""{"type":6}""") } }, 10, 10, TimeUnit.SECONDS)
    }

    fun online(accountId: Int, agentId: Int) = conns.any { it.ready && it.accountId == accountId && it.agentId == agentId }

    /** Sends an invocation to every connection of the account, or only to one agent's. */
    fun publish(accountId: Int, target: String, payload: Any?, agentId: Int? = null) {
        val arg = Server.gson.toJson(payload)
        log += Triple(accountId, target, arg)
        if (log.size > 500) log.removeAt(0)
        val frame = """{"type":1,"target":"$target","arguments":[$arg]}"""
        conns.filter { it.ready && it.accountId == accountId && (agentId == null || it.agentId == agentId) }.forEach { it.send(frame) }
    }

    /** Closes every hub connection (1001 going away), so clients see a drop and reconnect. */
    fun drop() { conns.forEach { it.ws?.close(1001, "dropped") }; conns.clear(); pending.clear() }

    fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val acc = url.queryParameter("accountId")?.toIntOrNull()
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: url.queryParameter("access_token")
        val agent = token?.let { Server.tokens[it] } ?: return Server.err(401, "نشست شما معتبر نیست؛ دوباره وارد شوید")
        if (Db.members.none { it.accountId == acc && it.agentId == agent }) return Server.err(403, "به این حساب دسترسی ندارید")
        // Answers negotiate whatever the HTTP method, whereas ASP.NET Core SignalR maps its
        // negotiate endpoint to POST only.
        if (url.encodedPath.trimEnd('/').endsWith("/negotiate")) {
            val tok = UUID.randomUUID().toString()
            pending[tok] = Conn(acc!!, agent)
            return Server.json(
                mapOf(
                    "negotiateVersion" to 1, "connectionId" to UUID.randomUUID().toString(), "connectionToken" to tok,
                    "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary"))),
                ),
            )
        }
        if (!r.getHeader("Upgrade").equals("websocket", true)) return Server.err(400, "فقط WebSocket پشتیبانی می‌شود")
        val c = url.queryParameter("id")?.let { pending.remove(it) ?: return Server.err(404, "اتصال پیدا نشد") } ?: Conn(acc!!, agent)
        if (c.accountId != acc || c.agentId != agent) return Server.err(401, "اتصال نامعتبر است")
        return MockResponse().withWebSocketUpgrade(Listener(c))
    }

    private class Listener(val c: Conn) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { c.ws = webSocket; conns += c }
        override fun onMessage(webSocket: WebSocket, text: String) = receive(c, text)
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(c, bytes.utf8())
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(c) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(c)
    }

    private fun gone(c: Conn) {
        if (!conns.remove(c)) return
        if (c.ready && !online(c.accountId, c.agentId)) publish(c.accountId, "presence", mapOf("agentId" to c.agentId, "online" to false))
    }

    private fun receive(c: Conn, data: String) {
        for (frame in data.split(RS).filter { it.isNotBlank() }) {
            val j = runCatching { JsonParser.parseString(frame).asJsonObject }.getOrElse { JsonObject() }
            if (!c.ready) {
                if (j["protocol"]?.asString != "json") {
                    c.send("""{"error":"Requested protocol is not available."}"""); c.ws?.close(1002, null); return
                }
                c.ready = true; c.send("{}")
                publish(c.accountId, "presence", mapOf("agentId" to c.agentId, "online" to true))
                continue
            }
            when (j["type"]?.asInt) {
                1 -> {
                    val args = j["arguments"]?.asJsonArray
                    val ok = j["target"]?.asString == "Typing" && args != null && args.size() >= 2
                    if (ok) agentTyping[args!![0].asInt] = args[1].asBoolean
                    j["invocationId"]?.asString?.let { id ->
                        c.send(if (ok) """{"type":3,"invocationId":"$id","result":null}""" else """{"type":3,"invocationId":"$id","error":"Unknown hub method"}""")
                    }
                }
                // Echoes a client ping; ASP.NET Core SignalR sends no reply to one and only counts
                // it as client activity.
                6 -> c.send("""{"type":6}""")
                7 -> c.ws?.close(1000, null)
            }
        }
    }
}
