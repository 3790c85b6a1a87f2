/*
 * Shows a filterable conversation list with scope tabs, status chips, search and pull-to-refresh,
 * and fetches it page by page. ConversationsScreen keeps all list state in remembered holders and
 * passes the holders themselves to loadConversations, the realtime collector and the refresh
 * helper, so each one writes directly into what the screen reads. A change of status, scope or
 * query restarts a keyed effect that reloads from page 1. Scrolling to the last row requests the
 * next page, which loadConversations merges by id. ConvRow draws one conversation, and its second
 * line comes from Msg.preview.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.ConvPage
import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Counts
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Msg
import com.dorsanex.rahadata.data.Realtime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URLEncoder

@Composable
fun ConversationsScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    // The filters and query survive recreation through rememberSaveable, while the fetched list is
    // only remembered and is fetched again; the defaults are open status and the "mine" scope.
    val statusS = rememberSaveable { mutableStateOf("open") }; var status by statusS
    val assigneeS = rememberSaveable { mutableStateOf("mine") }; var assignee by assigneeS
    val qS = rememberSaveable { mutableStateOf("") }; var q by qS
    var search by remember { mutableStateOf(false) }
    // A null list means the first load has not finished and shows the spinner; loadConversations
    // turns it into an empty list if that load fails.
    val itemsS = remember { mutableStateOf<List<Conv>?>(null) }; val items by itemsS
    val countsS = remember { mutableStateOf<Counts?>(null) }; val counts by countsS
    val pageS = remember { mutableIntStateOf(1) }
    val moreS = remember { mutableStateOf(false) }; val more by moreS
    val refreshingS = remember { mutableStateOf(false) }; val refreshing by refreshingS
    val errorS = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // This drives the disconnected icon in the header.
    val connected by Realtime.connected.collectAsState()

    // The holders are passed rather than their values, so the loader reads the current filters and
    // its writes recompose this screen; reset defaults to true, which fetches page 1 again.
    suspend fun load(reset: Boolean = true) =
        loadConversations(pageS, statusS, assigneeS, qS, itemsS, countsS, moreS, errorS, reset)

    // فیلترها یا جستجو عوض شود → دوباره بار بگیر (جستجو با مکث)
    LaunchedEffect(status, assignee, q) {
        // A key change cancels the running effect, so typing in the search field fetches only
        // after 350 ms without a keystroke, while filter changes and a blank query load at once.
        delay(if (q.isBlank()) 0 else 350)
        load()
    }

    // رویداد زنده → فهرست دوباره بار می‌شود
    LaunchedEffect(Unit) {
        // The collector gets the same holders as loadConversations, so it sees the filters in
        // effect when an event arrives rather than those from the first composition.
        Realtime.events.collect(ConvListRealtimeCollector(scope, pageS, statusS, assigneeS, qS, itemsS, countsS, moreS, errorS))
    }

    val atEnd by remember {
        derivedStateOf {
            // True only while the row at index items.size - 1 is on screen; with no list yet, the
            // target index is -1 and no row matches it.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            last != null && last.index == (items?.size ?: 0) - 1
        }
    }
    // Keyed on atEnd, this runs only when the flag flips. A true value with more pages fetches
    // page + 1 through load(false).
    LaunchedEffect(atEnd) { if (atEnd && more) load(false) }

    Column(Modifier.fillMaxSize()) {
        // ── سربرگ و فیلترها
        Column(
            Modifier
                .background(Color.White)
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (search) {
                    OutlinedTextField(
                        value = q, onValueChange = { q = it },
                        placeholder = { Text("جستجوی پیام یا مشتری…") },
                        singleLine = true, leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        modifier = Modifier.weight(1f)
                    )
                    // Clearing q re-keys the load effect, so closing search reloads the unfiltered
                    // list without the delay.
                    IconButton(onClick = { search = false; q = "" }) {
                        Icon(Icons.Outlined.Clear, "بستن")
                    }
                } else {
                    Text(
                        "گفتگوها", style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    if (!connected) {
                        Icon(
                            Icons.Outlined.CloudOff, "اتصال زنده قطع است",
                            tint = Amber, modifier = Modifier.padding(end = 4.dp).size(20.dp)
                        )
                    }
                    IconButton(onClick = { search = true }) { Icon(Icons.Outlined.Search, "جستجو") }
                }
            }
            Spacer(Modifier.height(6.dp))
            // دامنه مرتبط با counts
            val c = counts
            // Each label gets a count once counts arrive. For example, a mine count of 12 appends
            // " · 12" as formatted by Fmt.num; until then the bare labels show.
            val scopes = listOf(
                "mine" to "من" + (c?.let { " · ${Fmt.num(it.mine)}" } ?: ""),
                "unassigned" to "بدون کارشناس" + (c?.let { " · ${Fmt.num(it.unassigned)}" } ?: ""),
                "all" to "همه" + (c?.let { " · ${Fmt.num(it.all)}" } ?: ""),
            )
            // Writing assignee changes a key of the load effect, so picking a tab reloads from
            // page 1.
            ScopeTabRow(scopes, assignee) { assignee = it }
            Spacer(Modifier.height(8.dp))
            // وضعیت
            val statuses = listOf(
                "open" to "باز", "pending" to "در انتظار", "snoozed" to "معوق",
                "resolved" to "بسته", "all" to "همه"
            )
            // Status is also a key of the load effect, so picking a chip resets paging in the same
            // way.
            FilterChipRow(statuses, status, { status = it })
        }
        HorizontalDivider(color = Line)

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // refreshingS is handed over as well, because it feeds isRefreshing and
                    // controls the pull indicator.
                    refreshConversations(refreshingS, pageS, statusS, assigneeS, qS, itemsS, countsS, moreS, errorS)
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            val list = items
            // Null shows the spinner, an empty list shows the empty item, and anything else shows
            // the rows.
            when {
                list == null -> Loading()
                list.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    // The empty state still sits in a LazyColumn, so the refresh box has
                    // scrollable content to pull.
                    item { EmptyConversationsItem(errorS) }
                }
                else -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // Rows are keyed by conversation id; load() keeps an id that two merged pages
                    // both bring once, as LazyColumn throws on a repeated key.
                    items(list, key = { it.id }) { conv -> ConvRow(conv, OpenChatAction(nav, conv)) }
                    // The trailing spinner shows only while the last page came back full.
                    if (more) item { Loading() }
                }
            }
        }
    }
}

/**
 * Fetches one page of conversations for the current filters and writes the result, page, counts,
 * more flag and error back into the given holders. reset picks page 1 and replaces the list;
 * otherwise it fetches page + 1 and appends.
 */
suspend fun loadConversations(
    page: MutableIntState, status: MutableState<String>, assignee: MutableState<String>, q: MutableState<String>,
    items: MutableState<List<Conv>?>, counts: MutableState<Counts?>, more: MutableState<Boolean>,
    error: MutableState<String?>, reset: Boolean = true,
) {
    // The delegated locals read and write the holders, so every assignment below updates Compose
    // state.
    var page by page; val status by status; val assignee by assignee; val q by q
    var items by items; var counts by counts; var more by more; var error by error
    try {
        val p = if (reset) 1 else page + 1
        // For example, an open status, the mine scope and the first page give
        // "?status=open&assignee=mine&page=1&pageSize=30". A non-blank query is URL-encoded as
        // UTF-8, with spaces sent as "+".
        val qs = "?status=$status&assignee=$assignee&page=$p&pageSize=30" +
                (if (q.isNotBlank()) "&q=" + URLEncoder.encode(q, "UTF-8") else "")
        val res = Api.gson.fromJson<ConvPage>(
            Api.raw("GET", Api.accountPath("conversations") + qs),
            object : TypeToken<ConvPage>() {}.type
        )
        // A response without items counts as an empty page, which also sets more to false.
        val rows = res.items ?: emptyList()
        // Reset replaces the list, and otherwise the page is appended without the rows it already
        // holds (a conversation that moved up shifts the pages). If page 2 returns 30 new rows
        // onto 30 loaded ones, the list holds 60, and page advances only after the merge succeeds.
        items = if (reset) rows else ((items ?: emptyList()) + rows).distinctBy { it.id }
        counts = res.counts
        page = p
        // Only a full page of 30 signals more. If the last page holds exactly 30 rows, one more
        // request returns fewer and ends paging.
        more = rows.size == 30
        error = null
    } catch (e: Exception) {
        error = e.message
        // On failure, rows already shown are kept and only the message is recorded. A list that
        // was still null becomes empty so the spinner stops.
        if (items == null) items = emptyList()
    }
}

/**
 * A segmented control that gives each option equal width. An option is selected when its key
 * equals selected, and a tap reports that key rather than the label.
 */
@Composable
fun ScopeTabRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF1F5F9))
            .padding(3.dp)
    ) {
        for ((key, label) in options) {
            val on = key == selected
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (on) Color.White else Color.Transparent)
                    .clickable { onSelect(key) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (on) Navy else Muted,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 13.sp, maxLines = 1
                )
            }
        }
    }
}

/** وضعیت پیام آخر به‌صورت یک خط، همان متنی که ایجنت در فهرست می‌بیند. */
private fun Msg.preview(): String = when {
    // The branches are checked in order, so a private message shows the lock prefix even if it is
    // also outgoing.
    private -> "🔒 ${content.orEmpty()}"
    // An outgoing message with no text falls back to the file label, even when it has no
    // attachments.
    type == "Outgoing" -> "شما: ${content ?: "📎 فایل"}"
    type == "Activity" -> content.orEmpty()
    // Other messages show their text if it has any; otherwise they show the file label when there
    // are attachments, and an empty string when there are none.
    !content.isNullOrBlank() -> content
    !attachments.isNullOrEmpty() -> "📎 فایل"
    else -> ""
}

@Composable
fun ConvRow(c: Conv, onClick: () -> Unit) {
    // The name falls back from contact name to phone to a fixed customer label.
    val name = c.contact?.name ?: c.contact?.phone ?: "مشتری"
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (c.unread > 0) Color(0xFFF8FBFF) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is seeded with the contact id when there is a contact, otherwise with the
        // conversation id.
        Avatar(name, seed = c.contact?.id ?: c.id, size = 46.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the name take only the width it needs, up to the remaining
                // space, so the tags stay beside it.
                Text(
                    name, fontWeight = if (c.unread > 0) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(6.dp))
                val (bg, fg) = channelColors(c.channel)
                // The channel label comes from Fmt.channel, then the raw channel value, then
                // empty.
                Tag(Fmt.channel[c.channel] ?: c.channel ?: "", bg, fg)
                // Only Urgent and High priorities get a tag; other values show none.
                if (c.priority == "Urgent" || c.priority == "High") {
                    Spacer(Modifier.width(4.dp))
                    Tag(Fmt.priority[c.priority] ?: "", Color(0xFFFEF2F2), priorityColor(c.priority))
                }
                // This flexible spacer pushes the time to the end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    Fmt.short(c.lastActivityAt), fontSize = 11.sp,
                    color = if (c.unread > 0) TealDark else Muted
                )
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The second line uses the last message preview, then the subject, then an empty
                // string.
                val pv = c.lastMessage?.preview() ?: c.subject ?: ""
                Text(
                    pv,
                    color = if (c.unread > 0) Ink else Muted,
                    fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Any unread count above zero also tints the row, bolds the name and colours the
                // time and preview.
                if (c.unread > 0) {
                    Box(
                        Modifier
                            .padding(start = 6.dp)
                            .clip(CircleShape)
                            .background(TealDark)
                            .padding(horizontal = 7.dp, vertical = 1.dp)
                    ) {
                        Text(
                            Fmt.num(c.unread), color = Color.White, fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            val who = c.assignee?.let { " · ${it.name}" } ?: " · بدون کارشناس"
            // An Open status is left out of the footer; other statuses are appended through
            // Fmt.status.
            val st = c.status?.takeUnless { it == "Open" }?.let { " · ${Fmt.status[it]}" } ?: ""
            Text(
                "#" + Fmt.num(c.displayId) + who + st, fontSize = 11.sp,
                color = Color(0xFF94A3B8), maxLines = 1
            )
        }
    }
    // Each row draws its own divider, so the list has a line under every conversation.
    HorizontalDivider(color = Color(0xFFF1F5F9))
}
