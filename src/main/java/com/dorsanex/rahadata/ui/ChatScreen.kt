package com.dorsanex.rahadata.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.gson.JsonObject
import com.dorsanex.rahadata.data.Agent
import com.dorsanex.rahadata.data.AiState
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Msg
import com.dorsanex.rahadata.data.Realtime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * One conversation action (assign, status, priority): the server returns the updated conversation.
 * A failure is toasted and ends the calling coroutine, so what follows act runs only after success.
 */
internal suspend fun act(displayId: Int, ctx: Context, conv: MutableState<Conv?>, action: String, body: Map<String, Any?>) {
    try { conv.value = Api.post<Conv>(Api.accountPath("conversations/$displayId/$action"), body) } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(ctx, e.message ?: ""); throw CancellationException(e.message) }
}

/** Replaces the message with the same id, or appends it. */
internal fun upsert(msgs: MutableState<List<Msg>>, msg: Msg) {
    val l = msgs.value
    msgs.value = if (l.any { it.id == msg.id }) l.map { if (it.id == msg.id) msg else it } else l + msg
}

/** Marks the conversation read; failures are ignored. */
internal suspend fun read(displayId: Int) {
    runCatching { Api.gson.fromJson<JsonObject>(Api.raw("POST", Api.accountPath("conversations/$displayId/read")), JsonObjectToken().type) }
}

@Composable
fun ChatScreen(nav: NavHostController, displayId: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val conv = remember { mutableStateOf<Conv?>(null) }
    val msgs = remember { mutableStateOf<List<Msg>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val typing = remember { mutableStateOf(false) }
    val ai = remember { mutableStateOf(false) }
    val agents = remember { mutableStateOf<List<Agent>>(emptyList()) }
    val menu = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val note = remember { mutableStateOf(false) }
    val files = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val sending = remember { mutableStateOf(false) }
    val subject = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { files.value += it }

    LaunchedEffect(displayId) {
        try {
            conv.value = Api.gson.fromJson(Api.raw("GET", Api.accountPath("conversations/$displayId")), ConvTypeToken().type)
            msgs.value = Api.gson.fromJson(Api.raw("GET", Api.accountPath("conversations/$displayId/messages")), MsgListTypeToken().type)
            read(displayId)
        } catch (e: Exception) { error.value = e.message }
        runCatching {
            val s: AiState = Api.gson.fromJson(Api.raw("GET", Api.accountPath("ai/state")), AiStateTypeToken().type)
            ai.value = s.enabled && s.usable != false
        }
        runCatching { agents.value = Api.gson.fromJson(Api.raw("GET", Api.accountPath("agents")), AgentListTypeToken().type) }
    }
    LaunchedEffect(Unit) { Realtime.events.collect(RealtimeCollector(nav, scope, conv, msgs, typing, displayId)) }
    // The list follows the newest message.
    LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) listState.scrollToItem(msgs.value.size - 1) }
    // Typing goes on with the first character and off when the box empties (also after sending).
    LaunchedEffect(text.value.isNotEmpty()) { conv.value?.let { Realtime.typing(it.id, text.value.isNotEmpty(), note.value) } }

    val c = conv.value
    Scaffold(topBar = {
        TopAppBar(
            title = { ChatScreenHeaderContent(c, nav, displayId, typing) },
            navigationIcon = { ChatScreenBackButton(nav) },
            actions = {
                if (c?.status == "Resolved") IconButton({ scope.launch(block = ChatScreenSetOpen(displayId, ctx, conv)) }) { Icon(Icons.Outlined.Replay, "بازگشایی") }
                else if (c != null) IconButton({ scope.launch(block = ChatScreenSetResolved(ctx, displayId, conv)) }) { Icon(Icons.Outlined.CheckCircle, "بستن گفتگو", tint = Green) }
                Box {
                    IconButton({ menu.value = true }) { Icon(Icons.Outlined.MoreVert, "گزینه‌ها") }
                    DropdownMenu(menu.value, { menu.value = false }) { ChatScreenMenuContent(c, scope, displayId, ctx, menu, conv, dialog, ai, summary, nav) }
                }
            })
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            if (c == null) {
                val e = error.value
                if (e != null) Empty(Icons.Outlined.ErrorOutline, e) else Loading()
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Bg), listState, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(msgs.value, key = { it.id }) { MsgRow(it, ctx) }
                }
                // Composer
                Column(Modifier.background(if (note.value) NoteBg else Color.White).navigationBarsPadding().padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(note.value, { note.value = it })
                        Text("یادداشت خصوصی", fontSize = 13.sp, modifier = Modifier.padding(horizontal = 8.dp).weight(1f))
                        if (files.value.isNotEmpty()) TextButton({ files.value = emptyList() }) { Text("📎 ${Fmt.num(files.value.size)} ✕") }
                    }
                    Row(verticalAlignment = Alignment.Bottom) {
                        IconButton({ pick.launch("*/*") }) { Icon(Icons.Outlined.AttachFile, "پیوست") }
                        OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f),
                            placeholder = { Text(if (note.value) "یادداشت برای همکاران…" else "پاسخ خود را بنویسید…") },
                            maxLines = 5, shape = RoundedCornerShape(14.dp))
                        Spacer(Modifier.width(6.dp))
                        FilledIconButton(onClick = {
                            sending.value = true
                            scope.launch {
                                try {
                                    upsert(msgs, Api.sendMessage(ctx, displayId, text.value, note.value, files.value))
                                    text.value = ""; files.value = emptyList()
                                } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(ctx, e.message ?: "") }
                                sending.value = false
                            }
                        }, modifier = Modifier.size(52.dp), enabled = (text.value.isNotBlank() || files.value.isNotEmpty()) && !sending.value,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Navy)) {
                            Icon(Icons.AutoMirrored.Filled.Send, "ارسال")
                        }
                    }
                }
            }
        }
    }

    val close = { dialog.value = null }
    val cancel = @Composable { TextButton(close) { Text("انصراف") } }
    when (dialog.value) {
        "assign" -> AlertDialog(close, {}, dismissButton = cancel, title = { Text("ارجاع به …") }, text = {
            LazyColumn {
                items(agents.value, key = { it.id }) { a ->
                    Row(Modifier.fillMaxWidth().clickable { close(); scope.launch { act(displayId, ctx, conv, "assign", mapOf("assigneeId" to a.id)) } }
                        .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(a.displayName ?: a.name, a.avatarUrl, 32.dp, a.id, a.online)
                        Text(a.displayName ?: a.name ?: a.email ?: "", Modifier.padding(start = 10.dp))
                    }
                }
            }
        })
        "priority" -> AlertDialog(close, {}, dismissButton = cancel, title = { Text("تغییر اولویت") }, text = {
            Column {
                Fmt.priority.forEach { (k, v) ->
                    Text(v, Modifier.fillMaxWidth().clickable { close(); scope.launch { setPriority(k, displayId, ctx, conv) } }.padding(vertical = 10.dp),
                        color = priorityColor(k), fontWeight = if (c?.priority == k) FontWeight.Bold else FontWeight.Normal)
                }
            }
        })
        "ticket" -> AlertDialog(close, dismissButton = cancel, title = { Text("ایجاد تیکت") },
            confirmButton = {
                TextButton({ busy.value = true; scope.launch { submitTicket(c, { close(); nav.navigate("ticket/$it") }, ctx, subject, desc, busy) } },
                    enabled = subject.value.isNotBlank() && !busy.value) { Text("ایجاد") }
            },
            text = {
                Column {
                    OutlinedTextField(subject.value, { subject.value = it }, label = { Text("موضوع") }, singleLine = true)
                    OutlinedTextField(desc.value, { desc.value = it }, label = { Text("توضیحات") }, minLines = 3)
                }
            })
        "summary" -> AlertDialog(close, dismissButton = { TextButton(close) { Text("بستن") } }, title = { Text("خلاصهٔ گفتگو") },
            confirmButton = {
                TextButton({ close(); scope.launch { sendSummary(ctx, displayId, summary, msgs) } }, enabled = summary.value != null) { Text("ارسال به‌صورت یادداشت") }
            },
            text = { if (summary.value == null) Loading() else SummaryText(summary) })
    }
}

/** One message: the contact's at the start, agents' at the end, private notes tinted, activity lines centred. */
@Composable
private fun MsgRow(m: Msg, ctx: Context) {
    if (m.type == "Activity") return Text(m.content.orEmpty(), Modifier.fillMaxWidth(), Muted, 12.sp, textAlign = TextAlign.Center)
    val out = m.type == "Outgoing"
    val fg = if (out && !m.private) Color.White else Ink
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (out) Alignment.End else Alignment.Start) {
        Column(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
            .background(if (m.private) NoteBg else if (out) Navy else Color.White).padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (m.private) Text("🔒 یادداشت خصوصی", color = NoteText, fontSize = 11.sp)
            if (!m.content.isNullOrBlank()) Text(m.content, color = fg)
            m.attachments?.forEach { a ->
                Text("📎 ${a.fileName ?: "فایل"} · ${Fmt.size(a.size)}", Modifier.clickable { Api.abs(a.url)?.let { open(ctx, it) } }.padding(vertical = 2.dp),
                    fg, 13.sp, textDecoration = TextDecoration.Underline)
            }
            Text(Fmt.time(m.createdAt), color = if (fg == Ink) Muted else Color.White.copy(alpha = 0.7f), fontSize = 10.sp)
        }
    }
}
