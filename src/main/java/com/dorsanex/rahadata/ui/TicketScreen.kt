/*
 * Shows one ticket by number and lets the agent change its priority or its assignee through a
 * one-choice dialog. loadTicket fills the detail and error states when the screen opens.
 * updateStatus goes through patchTicket, which sends a PATCH and then reloads the detail with
 * loadTicket so the screen reflects the server. The dialog state decides which option list, if
 * any, is drawn over the scaffold.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Agent
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Ticket
import com.dorsanex.rahadata.data.TicketDetail
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

@Composable
fun TicketScreen(nav: NavHostController, number: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<TicketDetail?>(null) }
    val dialog = remember { mutableStateOf<String?>(null) } // "priority" or "assign"
    val internal = remember { mutableStateOf(false) }
    val comment = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val agents = remember { mutableStateOf<List<Agent>>(emptyList()) }
    LaunchedEffect(number) { loadTicket(number, detail, error) }

    Scaffold(topBar = {
        TopAppBar(title = { Text("تیکت #${Fmt.num(number)}") }, navigationIcon = { ChatScreenBackButton(nav) })
    }) { TicketScreenContent(detail.value?.ticket, scope, number, ctx, nav, error, detail, dialog, internal, comment, busy)(it) }

    val close = { dialog.value = null }
    when (dialog.value) {
        "priority" -> PickDialog("اولویت", Fmt.priority.toList(), close) {
            scope.launch { patchPriority(it, number, ctx, detail, error) }
        }
        "assign" -> {
            // Runs each time the assign dialog enters composition. A failed fetch leaves only the
            // no-assignee option. The list from an earlier opening stays visible until the new
            // fetch arrives.
            LaunchedEffect(Unit) { agents.value = runCatching { Api.get<List<Agent>>(Api.accountPath("agents")) }.getOrDefault(emptyList()) }
            // The null key stands for no assignee. An agent with neither displayName nor name gets
            // an empty label.
            PickDialog("مسئول", listOf<Pair<Int?, String>>(null to "بدون مسئول") + agents.value.map { it.id to (it.displayName ?: it.name ?: "") }, close) {
                scope.launch { patchAssignee(it, number, ctx, detail, error) }
            }
        }
    }
}

/** One-choice dialog: tapping an option closes it and hands over the option's key. */
@Composable
private fun <T> PickDialog(title: String, options: List<Pair<T, String>>, onDismiss: () -> Unit, onPick: (T) -> Unit) =
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, title = { Text(title) }, text = {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // onDismiss runs first, so the dialog state is already null before the pick's
            // coroutine starts.
            options.forEach { (k, label) -> TextButton({ onDismiss(); onPick(k) }, Modifier.fillMaxWidth()) { Text(label) } }
        }
    })

/**
 * On success the detail is replaced and any old error is cleared. On failure the last loaded
 * detail stays and only error changes.
 */
suspend fun loadTicket(number: Int, d: MutableState<TicketDetail?>, error: MutableState<String?>) {
    try {
        d.value = Api.get<TicketDetail>(Api.accountPath("tickets/$number"))
        error.value = null
    } catch (e: Exception) { error.value = e.message }
}

/** Patches the ticket, then reloads the detail so header and comments agree; failures are toasted. */
suspend fun patchTicket(number: Int, ctx: Context, d: MutableState<TicketDetail?>, error: MutableState<String?>, body: Map<String, Any>) {
    // Cancellation is rethrown, so a coroutine cancelled along with the screen ends without a
    // toast. Any other exception toasts its message, or an empty string when it has none.
    try {
        // The returned Ticket is not used; the reload fetches the full detail instead. A failing
        // reload reports through error rather than a toast, since loadTicket catches its own
        // exceptions.
        Api.post<Ticket>(Api.accountPath("tickets/$number"), body, "PATCH")
        loadTicket(number, d, error)
    } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(ctx, e.message ?: "") }
}

/**
 * Sends a body with a single key, status, and leaves the reload to patchTicket.
 */
suspend fun updateStatus(status: String, number: Int, ctx: Context, d: MutableState<TicketDetail?>, err: MutableState<String?>) =
    patchTicket(number, ctx, d, err, mapOf("status" to status))
