/*
 * Lists the account's tickets with a status filter, a search box and pull-to-refresh. filter and q
 * key a LaunchedEffect that reloads the list and debounces typed queries. A second effect feeds
 * Realtime events into the same states for as long as the screen is shown. The state objects
 * themselves are handed to TicketsRefresh and TicketEventCollector, so both work on the list the
 * UI reads. loadTickets fetches one server page into those states.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Page
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.data.Ticket
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.URLEncoder

@Composable
fun TicketsScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    // filter and q use rememberSaveable, so they survive recreation of the screen. The loaded rows
    // use plain remember and come back through the load effect.
    val filterS = rememberSaveable { mutableStateOf("") }; var filter by filterS // "" = all
    val qS = rememberSaveable { mutableStateOf("") }; var q by qS
    var search by remember { mutableStateOf(false) }
    val itemsS = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    val totalS = remember { mutableIntStateOf(0) }
    val refreshingS = remember { mutableStateOf(false) }
    val errorS = remember { mutableStateOf<String?>(null) }
    val refresh = TicketsRefresh(refreshingS, filterS, qS, itemsS, totalS, errorS)

    // A non-blank query waits 350 ms first. Each keystroke changes q and restarts the effect,
    // which cancels the pending wait, so typing "ab" quickly sends one request for "ab". A filter
    // change with an empty query loads at once.
    LaunchedEffect(filter, q) { delay(if (q.isBlank()) 0 else 350); refresh(this) }
    // Keyed on Unit, so the collection starts once and is cancelled only when the screen leaves
    // composition.
    LaunchedEffect(Unit) { Realtime.events.collect(TicketEventCollector(filterS, qS, itemsS, totalS, errorS)) }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.background(Color.White).padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (search) {
                    OutlinedTextField(
                        value = q, onValueChange = { q = it },
                        placeholder = { Text("جستجوی تیکت…") },
                        singleLine = true, leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        modifier = Modifier.weight(1f)
                    )
                    // Clearing q restarts the load effect with a blank query, so the full list
                    // returns without the debounce delay.
                    IconButton(onClick = { search = false; q = "" }) { Icon(Icons.Outlined.Clear, "بستن") }
                } else {
                    Text("تیکت‌ها", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    Text("${Fmt.num(totalS.intValue)} تیکت", color = Muted, fontSize = 12.sp)
                    IconButton(onClick = { search = true }) { Icon(Icons.Outlined.Search, "جستجو") }
                }
            }
            Spacer(Modifier.height(6.dp))
            FilterChipRow(listOf("" to "همه") + Fmt.ticketStatus.toList(), filter, { filter = it })
        }
        HorizontalDivider(color = Line)
        PullToRefreshBox(
            isRefreshing = refreshingS.value,
            onRefresh = { scope.launch { refresh(this) } },
            modifier = Modifier.fillMaxSize()
        ) {
            val list = itemsS.value
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While the list is empty and a refresh runs, no row is shown at all. The empty
                // item, which receives the error state, appears only once the refresh ends. Row
                // keys are ticket ids, and LazyColumn requires them to be unique.
                if (list.isEmpty()) { if (!refreshingS.value) item { TicketsEmptyItem(errorS)(this) } }
                else items(list.size, key = { list[it].id }) { TicketListItem(list, nav)(this, it) }
            }
        }
    }
}

suspend fun loadTickets(
    filter: MutableState<String>, q: MutableState<String>, items: MutableState<List<Ticket>>,
    total: MutableIntState, error: MutableState<String?>,
) {
    try {
        // status is sent as is, with "" meaning all. Only q is form-encoded, so "a b" is sent as
        // "a+b".
        val res = Api.get<Page<Ticket>>(Api.accountPath("tickets") + "?status=${filter.value}&q=" + URLEncoder.encode(q.value, "UTF-8"))
        // A page without items counts as an empty list. total comes from the page's own field, not
        // from the number of rows received.
        items.value = res.items ?: emptyList()
        total.intValue = res.total
        error.value = null
    } catch (e: Exception) {
        // The rows already loaded stay; an empty list shows the error text.
        error.value = e.message
    }
}
