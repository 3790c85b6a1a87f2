// Stand-in for the helpdesk server (for tests and local runs): in-memory data loaded from seed.json.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Server-side state. Classes serialize with Gson to the app's JSON shapes; @Transient fields stay server-side. */
object Db {
    class Account(val id: Int, val name: String, var ai: Boolean, val line: String)
    class Agent(
        val id: Int, val name: String, val displayName: String, val email: String, val password: String,
        val extension: String?, var online: Boolean, val avatarUrl: String? = null, val isSuperAdmin: Boolean = false,
    ) { fun ref() = UserRef(id, name, avatarUrl) }
    class Member(val accountId: Int, val agentId: Int, val role: String, var availability: String, var voiceApp: Boolean = false)
    class UserRef(val id: Int, val name: String?, val avatarUrl: String?)
    class Contact(
        val id: Int, val name: String?, val email: String?, val phone: String?, val company: String?, val city: String?,
        val notes: String?, val identifier: String?, val blocked: Boolean, var lastActivityAt: String?, val createdAt: String?,
        @Transient val accountId: Int,
    )
    class Attachment(val id: Long, val fileName: String, val contentType: String, val size: Long, val url: String, @Transient val data: ByteArray)
    class Msg(
        val id: Long, val conversationId: Int, val type: String, val content: String?, val `private`: Boolean,
        val senderType: String?, val sender: UserRef?, var status: String?, val createdAt: String, val attachments: List<Attachment>,
    )
    class Conv(
        val id: Int, val displayId: Int, val inboxId: Int, val inboxName: String?, val channel: String, var status: String,
        var priority: String, var assignee: UserRef?, val teamId: Int?, val teamName: String?, val contact: Contact,
        var labels: List<String>, val subject: String?, var lastMessage: Msg?, var unread: Int, var lastActivityAt: String,
        var snoozedUntil: String?, @Transient val accountId: Int, @Transient val createdAt: String,
    )
    class Ticket(
        val id: Int, val number: Int, val subject: String, val description: String?, var status: String, var priority: String,
        val category: String?, val contact: Contact?, var assignee: UserRef?, val teamName: String?, val conversationDisplayId: Int?,
        val dueAt: String?, val createdAt: String, var updatedAt: String, var comments: Int, @Transient val accountId: Int,
    )
    class Comment(
        val id: Int, val author: UserRef?, val content: String, val internal: Boolean, val isEvent: Boolean, val createdAt: String,
        @Transient val ticketId: Int,
    )
    class CallContact(val id: Int, val name: String?, val company: String?)
    class Call(
        val id: Long, val direction: String, val status: String, val from: String?, val to: String?, val startedAt: String,
        val durationSeconds: Int?, val agent: UserRef?, val contact: CallContact?, val conversationDisplayId: Int?, val inbox: String?,
        val recordingUrl: String?, @Transient val accountId: Int,
    )
    class Notif(
        val id: Long, val kind: String, val title: String, val body: String?, val link: String?, var readAt: String?, val createdAt: String,
        @Transient val agentId: Int, @Transient val accountId: Int,
    )
    class Device(val agentId: Int, val token: String)

    val accounts = mutableListOf<Account>()
    val agents = mutableListOf<Agent>()
    val members = mutableListOf<Member>()
    val contacts = mutableListOf<Contact>()
    val convs = mutableListOf<Conv>()
    val msgs = mutableListOf<Msg>()
    val tickets = mutableListOf<Ticket>()
    val comments = mutableListOf<Comment>()
    val calls = mutableListOf<Call>()
    val notifs = mutableListOf<Notif>()
    val devices = mutableListOf<Device>()
    /** Channel -> (inboxId, inboxName). */
    val inboxes = mutableMapOf<String, Pair<Int, String>>()
    val teams = mutableMapOf<Int, String>()
    private var seq = 10_000L

    fun next() = ++seq
    fun ago(minutes: Long): String = Instant.now().minusSeconds(minutes * 60).truncatedTo(ChronoUnit.SECONDS).toString()
    fun now() = ago(0)
    fun agent(id: Int?) = agents.find { it.id == id }
    fun contact(id: Int?) = contacts.find { it.id == id }

    /** Seed file: system property rahadata.seed, else stubs/server/seed.json under the working dir or a parent. */
    private fun seedFile(): File {
        System.getProperty("rahadata.seed")?.let { return File(it) }
        var d: File? = File("").absoluteFile
        while (d != null) {
            File(d, "stubs/server/seed.json").takeIf { it.isFile }?.let { return it }
            d = d.parentFile
        }
        error("seed.json not found; set -Drahadata.seed")
    }

    @Synchronized fun load() {
        val j = JsonParser.parseString(seedFile().readText()).asJsonObject
        listOf(accounts, agents, members, contacts, convs, msgs, tickets, comments, calls, notifs, devices).forEach { it.clear() }
        seq = 10_000
        j.arr("accounts").forEach { val o = it.asJsonObject; accounts += Account(o.i("id")!!, o.s("name")!!, o.b("ai"), o.s("line")!!) }
        j.arr("agents").forEach {
            val o = it.asJsonObject
            agents += Agent(o.i("id")!!, o.s("name")!!, o.s("displayName")!!, o.s("email")!!, o.s("password")!!, o.s("extension"), o.b("online"))
        }
        j.rows("members").forEach { members += Member(it.i(0)!!, it.i(1)!!, it.s(2)!!, it.s(3)!!) }
        inboxes.clear(); j["inboxes"].asJsonObject.entrySet().forEach { (k, v) -> inboxes[k] = v.asJsonArray.i(0)!! to v.asJsonArray.s(1)!! }
        teams.clear(); j["teams"].asJsonObject.entrySet().forEach { (k, v) -> teams[k.toInt()] = v.asString }
        j.rows("contacts").forEach {
            val at = ago(it.i(9)!!.toLong())
            contacts += Contact(it.i(0)!!, it.s(2), it.s(4), it.s(3), it.s(5), it.s(6), it.s(8), it.s(7), it.i(10) == 1, at, at, it.i(1)!!)
        }
        val threads = j.arr("threads").map { it.asJsonObject }
        j.rows("convs").forEach { r ->
            val d = r.i(0)!!; val ct = contact(r.i(1))!!; val ch = r.s(2)!!; val last = r.i(7)!!.toLong()
            val th = threads[r.i(8)!!]; val lines = th.arr("m").map { it.asJsonArray }
            val asg = agent(r.i(4)); val team = r.i(9)!!.takeIf { it > 0 }
            val first = ago(last + (lines.size - 1) * 4)
            val c = Conv(
                d + 1000, d, inboxes[ch]!!.first, inboxes[ch]!!.second, ch, r.s(3)!!, r.s(5)!!, asg?.ref(), team, teams[team], ct,
                emptyList(), th.s("subject"), null, r.i(6)!!, first, if (r.s(3) == "Snoozed") ago(-1440) else null, ct.accountId, first,
            )
            convs += c
            val out = asg ?: agents.first { a -> members.any { it.agentId == a.id && it.accountId == ct.accountId } }
            lines.forEachIndexed { n, l ->
                val at = ago(last + (lines.size - 1 - n) * 4)
                val files = l.s(2)?.let { listOf(file(it, "text/plain", "${th.s("subject")} #$d".toByteArray())) } ?: emptyList()
                val m = when (l.s(0)) {
                    "in" -> Msg(next(), c.id, "Incoming", l.s(1), false, "Contact", UserRef(ct.id, ct.name, null), null, at, files)
                    "act" -> Msg(next(), c.id, "Activity", l.s(1), false, null, null, null, at, files)
                    else -> Msg(next(), c.id, "Outgoing", l.s(1), l.s(0) == "note", "User", out.ref(), "Sent", at, files)
                }
                msgs += m; c.lastMessage = m; c.lastActivityAt = at
            }
            if (ct.lastActivityAt!! < c.lastActivityAt) ct.lastActivityAt = c.lastActivityAt
        }
        j.arr("tickets").forEach {
            val o = it.asJsonObject; val id = next().toInt(); val at = ago(o.i("ago")!!.toLong()); val ct = contact(o.i("contactId"))
            val cm = o.arr("comments").map { it.asJsonArray }
            cm.forEach { c -> comments += Comment(next().toInt(), agent(c.i(0))?.ref(), c.s(1)!!, c.i(2) == 1, c.i(3) == 1, ago(c.i(4)!!.toLong()), id) }
            tickets += Ticket(
                id, o.i("number")!!, o.s("subject")!!, o.s("description"), o.s("status")!!, o.s("priority")!!, o.s("category"), ct,
                agent(o.i("assigneeId"))?.ref(), teams[o.i("teamId")], o.i("conv"), o.i("dueIn")?.let { ago(-it.toLong()) }, at,
                cm.minOfOrNull { it.i(4)!! }?.let { ago(it.toLong()) } ?: at, cm.size, ct?.accountId ?: 1,
            )
        }
        j.rows("calls").forEach { r ->
            val ct = contact(r.i(2)); val acc = accounts.first { it.id == (ct?.accountId ?: 1) }; val out = r.s(0) == "Outbound"
            val id = next()
            calls += Call(
                id, r.s(0)!!, r.s(1)!!, if (out) acc.line else r.s(3), if (out) r.s(3) else acc.line, ago(r.i(4)!!.toLong()), r.i(5),
                agent(r.i(6))?.ref(), ct?.let { CallContact(it.id, it.name, it.company) }, r.i(7)!!.takeIf { it > 0 },
                inboxes["Voice"]?.second, if (r.i(8) == 1) "/recordings/$id.wav" else null, acc.id,
            )
        }
        j.rows("notifications").forEach {
            val at = ago(it.i(6)!!.toLong())
            notifs += Notif(next(), it.s(2)!!, it.s(3)!!, it.s(4), it.s(5), if (it.i(7) == 1) at else null, at, it.i(0)!!, it.i(1)!!)
        }
    }

    /** Stores a file and returns its attachment, served back at /files/{id}/{name}. */
    fun file(name: String, type: String, data: ByteArray): Attachment {
        val id = next()
        return Attachment(id, name, type, data.size.toLong(), "/files/$id/" + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"), data)
    }

    private fun JsonObject.arr(k: String): JsonArray = get(k)?.asJsonArray ?: JsonArray()
    private fun JsonObject.rows(k: String) = arr(k).map { it.asJsonArray }
    private fun JsonElement?.str() = if (this == null || isJsonNull) null else asString
    private fun JsonObject.s(k: String) = get(k).str()
    private fun JsonObject.i(k: String) = get(k).str()?.toInt()
    private fun JsonObject.b(k: String) = get(k)?.asBoolean ?: false
    private fun JsonArray.s(n: Int) = if (n < size()) get(n).str() else null
    private fun JsonArray.i(n: Int) = s(n)?.toInt()
}
