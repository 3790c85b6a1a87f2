// Stand-in for the helpdesk server (for tests and local runs): REST API on MockWebServer plus test-side actions.
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import stubs.Db.Conv
import stubs.Db.Msg
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Server {
    class Http(val code: Int, msg: String) : Exception(msg)
    private class Req(val r: RecordedRequest, val me: Db.Agent, val acc: Int, val mem: Db.Member, val json: JsonObject) {
        fun q(k: String) = r.requestUrl?.queryParameter(k)?.takeIf { it.isNotBlank() }
        fun qi(k: String) = q(k)?.toIntOrNull()
    }

    val gson: Gson = GsonBuilder().serializeNulls().create()
    private var mws: MockWebServer? = null
    /** All state (conversations, messages, tickets, comments, calls, notifs, devices, members...). */
    val db get() = Db
    /** Bearer token -> agent id. */
    val tokens = ConcurrentHashMap<String, Int>()
    /** Provisioning code -> agent id, from POST agents/{id}/mobile. */
    val provisions = ConcurrentHashMap<String, Int>()
    /** Extra handlers tried first by path prefix; a test puts one in to make a route fail. */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val origin: String get() = "http://127.0.0.1:" + (mws ?: error("Server not started")).port
    val hub: String get() = origin

    @Synchronized fun start(): String {
        if (mws == null) {
            Db.load()
            mws = MockWebServer().apply { dispatcher = Router; start(InetAddress.getByName("127.0.0.1"), 0) }
        }
        return origin
    }

    /** Points the app at this server through the rahadata.origin and rahadata.hub system properties. */
    fun pointApp() { System.setProperty("rahadata.origin", start()); System.setProperty("rahadata.hub", hub) }

    fun reset() = synchronized(Db) { Db.load(); tokens.clear(); provisions.clear(); Hub.drop(); Hub.log.clear(); Hub.agentTyping.clear(); SipPbx.reset() }

    fun shutdown() = synchronized(this) { Hub.drop(); mws?.shutdown(); mws = null }

    // ── test-side actions (each publishes what the real server would) ──
    fun conv(displayId: Int) = Db.convs.find { it.displayId == displayId } ?: nf()
    fun ticket(number: Int) = Db.tickets.find { it.number == number } ?: nf()
    fun messages(displayId: Int) = conv(displayId).let { c -> Db.msgs.filter { it.conversationId == c.id } }
    fun comments(number: Int) = ticket(number).let { t -> Db.comments.filter { it.ticketId == t.id } }

    fun tokenFor(agentId: Int): String = UUID.randomUUID().toString().also { tokens[it] = agentId }

    fun contactMessage(displayId: Int, text: String): Msg = synchronized(Db) {
        val c = conv(displayId)
        if (c.status == "Resolved" || c.status == "Snoozed") { c.status = "Open"; c.snoozedUntil = null }
        c.unread++
        add(c, Msg(Db.next(), c.id, "Incoming", text, false, "Contact", Db.UserRef(c.contact.id, c.contact.name, null), null, Db.now(), emptyList()))
    }

    fun contactTyping(displayId: Int, on: Boolean) =
        conv(displayId).let { Hub.publish(it.accountId, "typing", mapOf("conversationId" to it.id, "contact" to true, "on" to on)) }

    fun newConversation(contactId: Int, text: String, channel: String = "WebWidget"): Conv = synchronized(Db) {
        val ct = Db.contact(contactId) ?: nf()
        val d = (Db.convs.filter { it.accountId == ct.accountId }.maxOfOrNull { it.displayId } ?: 0) + 1
        val ib = Db.inboxes[channel] ?: bad("کانال نامعتبر است")
        val now = Db.now()
        val c = Conv(d + 1000, d, ib.first, ib.second, channel, "Open", "None", null, null, null, ct, emptyList(), text.take(40), null, 0, now, null, ct.accountId, now)
        Db.convs += c
        Hub.publish(c.accountId, "conversation.created", c)
        contactMessage(d, text)
        c
    }

    fun deleteConversation(displayId: Int) = synchronized(Db) {
        val c = conv(displayId)
        Db.convs.remove(c); Db.msgs.removeIf { it.conversationId == c.id }
        Hub.publish(c.accountId, "conversation.deleted", mapOf("id" to c.id))
    }

    fun notify(agentId: Int, title: String, link: String? = null, kind: String = "mention", body: String? = null, accountId: Int = 1): Db.Notif =
        synchronized(Db) {
            Db.Notif(Db.next(), kind, title, body, link, null, Db.now(), agentId, accountId).also {
                Db.notifs += it; Hub.publish(accountId, "notification", it, agentId)
            }
        }

    fun updateTicket(number: Int, status: String? = null, priority: String? = null, assigneeId: Int? = null): Db.Ticket =
        synchronized(Db) { patch(ticket(number), null, status, priority, assigneeId, false) }

    /** Records a finished call and publishes call.ended. */
    fun endCall(
        direction: String = "Inbound", status: String = "Completed", number: String = "09120000000", agentId: Int? = 1,
        durationSeconds: Int = 30, accountId: Int = 1, conversationDisplayId: Int? = null,
    ): Db.Call = synchronized(Db) {
        val acc = Db.accounts.first { it.id == accountId }; val out = direction == "Outbound"
        val ct = Db.contacts.find { it.phone == number && it.accountId == accountId }
        Db.Call(
            Db.next(), direction, status, if (out) acc.line else number, if (out) number else acc.line,
            Instant.parse(Db.now()).minusSeconds(durationSeconds.toLong()).toString(), durationSeconds,
            Db.agent(agentId)?.ref(), ct?.let { Db.CallContact(it.id, it.name, it.company) }, conversationDisplayId,
            Db.inboxes["Voice"]?.second, null, accountId,
        ).also { Db.calls += it; Hub.publish(accountId, "call.ended", it) }
    }

    // ── HTTP ──
    fun json(v: Any?, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(v))

    fun err(code: Int, msg: String) = json(mapOf("error" to msg), code)

    private object Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            handle(request)
        } catch (e: Http) {
            err(e.code, e.message!!)
        } catch (e: Exception) {
            e.printStackTrace(); err(500, "خطای سرور")
        }
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!; val path = url.encodedPath; val m = r.method!!
        routes.entries.find { path.startsWith(it.key) }?.let { return it.value(r) }
        when {
            path.startsWith("/sip") -> return SipPbx.upgrade(r)
            path.startsWith("/hubs/agent") -> return Hub.handle(r)
            path.startsWith("/files/") -> {
                val id = url.pathSegments.getOrNull(1)?.toLongOrNull()
                val f = synchronized(Db) { Db.msgs.firstNotNullOfOrNull { m -> m.attachments.find { it.id == id } } } ?: nf()
                return MockResponse().setHeader("Content-Type", f.contentType).setBody(okio.Buffer().write(f.data))
            }
            path.startsWith("/recordings/") -> {
                if (Db.calls.none { it.recordingUrl == path }) nf()
                return MockResponse().setHeader("Content-Type", "audio/wav").setBody(okio.Buffer().write(wav))
            }
            path.startsWith("/voice/provision/") -> {
                val a = Db.agent(provisions[url.pathSegments.last()]) ?: nf()
                return MockResponse().setHeader("Content-Type", "application/xml")
                    .setBody("<config><section name=\"proxy_default_values\"><entry name=\"reg_identity\">sip:${a.extension}@${url.host}</entry></section></config>")
            }
            path == "/api/auth/login" && m == "POST" -> return json(login(body(r)))
        }
        val me = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }?.let { Db.agent(it) }
            ?: throw Http(401, "نشست شما معتبر نیست؛ دوباره وارد شوید")
        return synchronized(Db) {
            when {
                path == "/api/auth/me" && m == "GET" -> json(session(null, me))
                path.startsWith("/api/auth/devices") && m == "POST" -> {
                    val tok = body(r).str("token")?.takeIf { it.isNotBlank() } ?: bad("توکن خالی است")
                    Db.devices.removeIf { it.token == tok }
                    if (!path.endsWith("/remove")) Db.devices += Db.Device(me.id, tok)
                    json(emptyMap<String, Any>())
                }
                path.startsWith("/api/a/") -> {
                    val s = path.removePrefix("/api/a/").split('/')
                    val acc = s[0].toIntOrNull() ?: nf()
                    val mem = Db.members.find { it.accountId == acc && it.agentId == me.id } ?: throw Http(403, "به این حساب دسترسی ندارید")
                    val rest = s.drop(1).filter { it.isNotEmpty() }
                    val key = m + " " + rest.joinToString("/") { if (it.toIntOrNull() != null) "*" else it }
                    account(Req(r, me, acc, mem, if (m == "GET") JsonObject() else body(r)), key, rest.mapNotNull { it.toIntOrNull() })
                }
                else -> nf()
            }
        }
    }

    private fun body(r: RecordedRequest): JsonObject {
        if (r.getHeader("Content-Type")?.startsWith("multipart/") == true) return JsonObject()
        val t = r.body.readUtf8()
        return if (t.isBlank()) JsonObject() else runCatching { JsonParser.parseString(t).asJsonObject }.getOrNull() ?: bad("درخواست نامعتبر است")
    }

    private fun nf(): Nothing = throw Http(404, "پیدا نشد")
    private fun bad(msg: String): Nothing = throw Http(400, msg)
    private fun JsonObject.v(k: String) = get(k)?.takeUnless { it.isJsonNull }
    private fun JsonObject.str(k: String) = v(k)?.asString
    private fun JsonObject.int(k: String) = v(k)?.asInt

    private fun login(b: JsonObject): Map<String, Any?> {
        val email = b.str("email")?.trim().orEmpty(); val pass = b.str("password").orEmpty()
        if (email.isEmpty() || pass.isEmpty()) bad("ایمیل و رمز عبور را وارد کنید")
        val a = Db.agents.find { it.email.equals(email, true) && it.password == pass } ?: throw Http(401, "ایمیل یا رمز عبور نادرست است")
        return session(tokenFor(a.id), a)
    }

    private fun session(token: String?, a: Db.Agent) = mapOf(
        "token" to token,
        "user" to mapOf("id" to a.id, "name" to a.name, "displayName" to a.displayName, "email" to a.email, "avatarUrl" to a.avatarUrl, "isSuperAdmin" to a.isSuperAdmin),
        "accounts" to Db.members.filter { it.agentId == a.id }.map { m ->
            mapOf("id" to m.accountId, "name" to Db.accounts.find { it.id == m.accountId }?.name, "role" to m.role, "availability" to m.availability, "status" to "Active")
        },
    )

    private val convStatus = mapOf("Open" to "باز", "Pending" to "در انتظار", "Resolved" to "بسته", "Snoozed" to "معوق")
    private val ticketStatus = mapOf("Open" to "باز", "InProgress" to "در حال انجام", "WaitingCustomer" to "منتظر مشتری", "Resolved" to "حل‌شده", "Closed" to "بسته")
    private val priorities = mapOf("None" to "بدون اولویت", "Low" to "کم", "Medium" to "متوسط", "High" to "زیاد", "Urgent" to "فوری")
    private val availabilities = setOf("Online", "Busy", "Offline")

    private fun account(x: Req, key: String, ids: List<Int>): MockResponse {
        val acc = x.acc; val me = x.me
        fun conv() = Db.convs.find { it.accountId == acc && it.displayId == ids[0] } ?: nf()
        fun ticket() = Db.tickets.find { it.accountId == acc && it.number == ids[0] } ?: nf()
        fun member(id: Int) = Db.members.find { it.accountId == acc && it.agentId == id }?.let { Db.agent(id) } ?: bad("کارشناس نامعتبر است")
        val v: Any? = when (key) {
            "GET conversations" -> {
                val st = x.q("status") ?: "all"; val asg = x.q("assignee") ?: "all"; val q = x.q("q")?.trim()?.lowercase().orEmpty()
                if (st != "all" && convStatus.keys.none { it.equals(st, true) } || asg !in setOf("mine", "unassigned", "all")) bad("فیلتر نامعتبر است")
                val page = (x.qi("page") ?: 1).coerceAtLeast(1); val size = (x.qi("pageSize") ?: 30).coerceIn(1, 100)
                val base = Db.convs.filter { c -> c.accountId == acc && (st == "all" || c.status.equals(st, true)) && (q.isEmpty() || matches(c, q)) }
                val mine = base.filter { it.assignee?.id == me.id }; val un = base.filter { it.assignee == null }
                val list = when (asg) { "mine" -> mine; "unassigned" -> un; else -> base }.sortedWith(compareByDescending<Conv> { it.lastActivityAt }.thenByDescending { it.id })
                mapOf("items" to list.drop((page - 1) * size).take(size), "counts" to mapOf("mine" to mine.size, "unassigned" to un.size, "all" to base.size), "page" to page)
            }
            "GET conversations/*" -> conv()
            "GET conversations/*/messages" -> conv().let { c -> Db.msgs.filter { it.conversationId == c.id } }
            "POST conversations/*/messages" -> postMessage(x, conv())
            "POST conversations/*/read" -> conv().also { if (it.unread > 0) { it.unread = 0; Hub.publish(acc, "conversation.updated", it) } }
            "POST conversations/*/assign" -> conv().also { c ->
                val a = x.json.int("assigneeId")?.let { member(it) }
                c.assignee = a?.ref()
                activity(c, me, if (a == null) "کارشناس گفتگو را برداشت" else "گفتگو را به ${a.name} ارجاع داد")
            }
            "POST conversations/*/status" -> conv().also { c ->
                val s = x.json.str("status")?.takeIf { it in convStatus } ?: bad("وضعیت نامعتبر است")
                c.status = s; c.snoozedUntil = if (s == "Snoozed") x.json.str("snoozedUntil") else null
                activity(c, me, "وضعیت را به «${convStatus[s]}» تغییر داد")
            }
            "POST conversations/*/priority" -> conv().also { c ->
                val p = x.json.str("priority")?.takeIf { it in priorities } ?: bad("اولویت نامعتبر است")
                c.priority = p; activity(c, me, "اولویت را به «${priorities[p]}» تغییر داد")
            }
            "GET agents" -> Db.members.filter { it.accountId == acc }.map { m ->
                val a = Db.agent(m.agentId)!!
                mapOf(
                    "id" to a.id, "name" to a.name, "displayName" to a.displayName, "email" to a.email, "role" to m.role, "availability" to m.availability,
                    "online" to (a.online || Hub.online(acc, a.id)), "avatarUrl" to a.avatarUrl, "extension" to a.extension,
                )
            }
            "POST agents/availability" -> {
                val s = x.json.str("availability")?.takeIf { it in availabilities } ?: bad("وضعیت نامعتبر است")
                x.mem.availability = s
                Hub.publish(acc, "availability", mapOf("agentId" to me.id, "availability" to s))
                mapOf("availability" to s)
            }
            "POST agents/*/mobile" -> {
                if (ids[0] != me.id) throw Http(403, "دسترسی ندارید")
                val code = UUID.randomUUID().toString().replace("-", "").take(16)
                provisions[code] = me.id
                mapOf("url" to "$origin/voice/provision/$code", "extension" to me.extension)
            }
            "GET notifications" -> Db.notifs.filter { it.accountId == acc && it.agentId == me.id }.sortedByDescending { it.id }
                .let { l -> mapOf("items" to l, "unread" to l.count { it.readAt == null }) }
            "POST notifications/read" -> {
                val now = Db.now()
                Db.notifs.filter { it.accountId == acc && it.agentId == me.id && it.readAt == null }.forEach { it.readAt = now }
                emptyMap<String, Any>()
            }
            "GET reports/overview" -> overview(acc, x.qi("days") ?: 7)
            "GET tickets" -> {
                val st = x.q("status"); val q = x.q("q")?.trim()?.lowercase()
                val l = Db.tickets.filter { t ->
                    t.accountId == acc && (st == null || t.status.equals(st, true)) &&
                        (q == null || listOfNotNull(t.subject, t.number.toString(), t.contact?.name).any { it.lowercase().contains(q) })
                }.sortedWith(compareByDescending<Db.Ticket> { it.updatedAt }.thenByDescending { it.number })
                mapOf("items" to l, "total" to l.size)
            }
            "POST tickets" -> {
                val subject = x.json.str("subject")?.trim().orEmpty().ifEmpty { bad("موضوع تیکت را وارد کنید") }
                val p = x.json.str("priority") ?: "Medium"
                if (p !in priorities) bad("اولویت نامعتبر است")
                val cd = x.json.int("conversationDisplayId")
                val c = cd?.let { d -> Db.convs.find { it.accountId == acc && it.displayId == d } ?: bad("گفتگو پیدا نشد") }
                val ct = x.json.int("contactId")?.let { id -> Db.contacts.find { it.id == id && it.accountId == acc } ?: bad("مخاطب پیدا نشد") } ?: c?.contact
                val now = Db.now(); val id = Db.next().toInt()
                val t = Db.Ticket(
                    id, (Db.tickets.maxOfOrNull { it.number } ?: 1000) + 1, subject, x.json.str("description"), "Open", p, null, ct,
                    null, null, cd, null, now, now, 0, acc,
                )
                Db.tickets += t
                event(t, me, "${me.name} تیکت را ایجاد کرد")
                Hub.publish(acc, "ticket.updated", t)
                t
            }
            "GET tickets/*" -> ticket().let { t -> mapOf("ticket" to t, "comments" to Db.comments.filter { it.ticketId == t.id }) }
            "PATCH tickets/*" -> {
                val j = x.json
                patch(ticket(), me, j.str("status"), j.str("priority"), j.int("assigneeId"), j.v("clearAssignee")?.asBoolean == true)
            }
            "POST tickets/*/comments" -> {
                val t = ticket()
                val text = x.json.str("content")?.trim().orEmpty().ifEmpty { bad("متن یادداشت خالی است") }
                val c = Db.Comment(Db.next().toInt(), me.ref(), text, x.json.v("internal")?.asBoolean == true, false, Db.now(), t.id)
                Db.comments += c; t.comments++; t.updatedAt = c.createdAt
                Hub.publish(acc, "ticket.updated", t)
                c
            }
            "GET contacts/*" -> Db.contacts.find { it.accountId == acc && it.id == ids[0] } ?: nf()
            "GET voice/calls" -> {
                val st = x.q("status"); val dir = x.q("direction")
                val l = Db.calls.filter { it.accountId == acc && (st == null || it.status.equals(st, true)) && (dir == null || it.direction.equals(dir, true)) }
                    .sortedWith(compareByDescending<Db.Call> { it.startedAt }.thenByDescending { it.id })
                val size = (x.qi("pageSize") ?: 40).coerceIn(1, 200); val page = (x.qi("page") ?: 1).coerceAtLeast(1)
                mapOf("total" to l.size, "items" to l.drop((page - 1) * size).take(size))
            }
            "GET voice/app" -> mapOf("enabled" to x.mem.voiceApp) + SipPbx.settings(me.extension ?: throw Http(404, "داخلی ندارید"), me.displayName, origin)
            "POST voice/app" -> {
                x.mem.voiceApp = x.json.v("enabled")?.asBoolean ?: bad("مقدار نامعتبر است")
                mapOf("enabled" to x.mem.voiceApp)
            }
            "GET ai/state" -> Db.accounts.first { it.id == acc }.ai.let { mapOf("enabled" to it, "usable" to it) }
            "POST ai/conversations/*/summary" -> {
                if (!Db.accounts.first { it.id == acc }.ai) throw Http(403, "هوش مصنوعی برای این حساب فعال نیست")
                val l = conv().let { c -> Db.msgs.filter { it.conversationId == c.id && it.type != "Activity" && !it.content.isNullOrBlank() } }
                mapOf("text" to if (l.isEmpty()) "پیامی برای خلاصه‌سازی نیست" else "خلاصه: ${l.size} پیام؛ نخست: «${l.first().content}»؛ آخر: «${l.last().content}»")
            }
            else -> nf()
        }
        return json(v)
    }

    private fun matches(c: Conv, q: String) =
        listOfNotNull(c.contact.name, c.contact.phone, c.contact.email, c.subject).any { it.lowercase().contains(q) } ||
            Db.msgs.any { it.conversationId == c.id && it.content?.lowercase()?.contains(q) == true }

    private fun add(c: Conv, m: Msg): Msg {
        Db.msgs += m; c.lastMessage = m; c.lastActivityAt = m.createdAt
        if (m.type == "Incoming" && c.contact.lastActivityAt!! < m.createdAt) c.contact.lastActivityAt = m.createdAt
        Hub.publish(c.accountId, "message.created", m)
        Hub.publish(c.accountId, "conversation.updated", c)
        return m
    }

    private fun activity(c: Conv, by: Db.Agent, text: String) =
        add(c, Msg(Db.next(), c.id, "Activity", "${by.name} $text", false, null, null, null, Db.now(), emptyList()))

    private fun postMessage(x: Req, c: Conv): Msg {
        val ct = x.r.getHeader("Content-Type").orEmpty()
        if (!ct.startsWith("multipart/")) bad("پیام باید multipart/form-data باشد")
        var text: String? = null; var private = false
        val files = mutableListOf<Db.Attachment>()
        MultipartReader(x.r.body.readByteArray().toResponseBody(ct.toMediaType())).use { mr ->
            while (true) {
                val p = mr.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                val fn = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                val data = p.body.readByteArray()
                when {
                    fn != null -> files += Db.file(fn, p.headers["Content-Type"] ?: "application/octet-stream", data)
                    cd.contains("name=\"content\"") -> text = data.decodeToString()
                    cd.contains("name=\"private\"") -> private = data.decodeToString().trim() == "true"
                }
            }
        }
        if (text.isNullOrBlank() && files.isEmpty()) bad("پیام خالی است")
        return add(c, Msg(Db.next(), c.id, "Outgoing", text, private, "User", x.me.ref(), "Sent", Db.now(), files))
    }

    private fun event(t: Db.Ticket, by: Db.Agent?, text: String) {
        val c = Db.Comment(Db.next().toInt(), by?.ref(), text, false, true, Db.now(), t.id)
        Db.comments += c; t.comments++; t.updatedAt = c.createdAt
    }

    private fun patch(t: Db.Ticket, by: Db.Agent?, status: String?, priority: String?, assigneeId: Int?, clear: Boolean): Db.Ticket {
        status?.let {
            if (it !in ticketStatus) bad("وضعیت نامعتبر است")
            if (it != t.status) { t.status = it; event(t, by, "وضعیت به «${ticketStatus[it]}» تغییر کرد") }
        }
        priority?.let {
            if (it !in priorities) bad("اولویت نامعتبر است")
            if (it != t.priority) { t.priority = it; event(t, by, "اولویت به «${priorities[it]}» تغییر کرد") }
        }
        if (assigneeId != null) {
            val a = Db.members.find { it.accountId == t.accountId && it.agentId == assigneeId }?.let { Db.agent(assigneeId) } ?: bad("کارشناس نامعتبر است")
            t.assignee = a.ref(); event(t, by, "تیکت به ${a.name} سپرده شد")
        } else if (clear && t.assignee != null) {
            t.assignee = null; event(t, by, "مسئول تیکت برداشته شد")
        }
        Hub.publish(t.accountId, "ticket.updated", t)
        return t
    }

    private fun overview(acc: Int, days: Int): Map<String, Any?> {
        val since = Db.ago(days * 1440L)
        val cs = Db.convs.filter { it.accountId == acc }
        val recent = cs.filter { it.createdAt >= since }
        val replies = recent.mapNotNull { c ->
            val ms = Db.msgs.filter { it.conversationId == c.id }
            val first = ms.firstOrNull { it.type == "Incoming" } ?: return@mapNotNull null
            val reply = ms.firstOrNull { it.type == "Outgoing" && !it.private && it.createdAt >= first.createdAt } ?: return@mapNotNull null
            (Instant.parse(reply.createdAt).epochSecond - Instant.parse(first.createdAt).epochSecond).toDouble()
        }
        return mapOf(
            "open" to cs.count { it.status == "Open" }, "pending" to cs.count { it.status == "Pending" },
            "unassigned" to cs.count { it.status == "Open" && it.assignee == null }, "created" to recent.size,
            "resolved" to cs.count { it.status == "Resolved" && it.lastActivityAt >= since },
            "avgFirstReplySeconds" to replies.takeIf { it.isNotEmpty() }?.average(),
            "openTickets" to Db.tickets.count { it.accountId == acc && it.status in setOf("Open", "InProgress", "WaitingCustomer") },
        )
    }

    /** One second of 8 kHz 16-bit mono silence. */
    private val wav: ByteArray by lazy {
        val n = 16000
        ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array()
    }
}
