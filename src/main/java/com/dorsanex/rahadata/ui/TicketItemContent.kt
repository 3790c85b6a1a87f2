/*
 * Draws ticket list rows and the ticket detail header in Compose. TicketItemContent runs for each
 * lazy-list index: it looks up that ticket, remembers a click action and draws TicketRow, which
 * shows the number, the subject and a status tag coloured by ticketStatusColors. TicketHeader
 * fills a card with the ticket's fields. Its status chips launch updateStatus on the supplied
 * scope, its priority and assignee rows write a key into dialogState, and its contact row
 * navigates.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.dorsanex.rahadata.data.TicketDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Ticket

class TicketItemContent(
    private val items: List<Ticket>,
    private val nav: NavHostController
) {
    /**
     * Called by the lazy list for each index; i must lie within items or items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        // Keyed on nav and the ticket, so the same action instance survives recomposition and is
        // rebuilt only when either changes.
        val click = remember(nav, t) { OpenTicketAction(nav, t) }
        TicketRow(t, click)
    }
}

@Composable
fun TicketRow(t: Ticket, click: () -> Unit) {
        // Clip comes before background so the white fill follows the rounded corners, and padding
        // after clickable keeps the whole card area tappable.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .clickable(onClick = click)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the title take the remaining width so the status tag stays at the
            // row's end; long titles are cut to one ellipsized line.
            Text("#${Fmt.num(t.number)} ${t.subject}", Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            val (bg, fg) = ticketStatusColors(t.status)
            // A status with no label in Fmt.ticketStatus shows an empty tag, while its colours
            // still come from ticketStatusColors.
            Tag(Fmt.ticketStatus[t.status] ?: "", bg, fg)
        }
}

/** Background to foreground pair per ticket status; null or unknown statuses are neutral grey. */
fun ticketStatusColors(s: String?): Pair<Color, Color> = when (s) {
    "Open" -> Color(0xFFE0F2FEL) to Color(0xFF0369A1L)
    "InProgress" -> Color(0xFFFEF3C7L) to Color(0xFFB45309L)
    "WaitingCustomer" -> Color(0xFFEDE9FEL) to Color(0xFF6D28D9L)
    "Resolved" -> Color(0xFFDCFCE7L) to Color(0xFF15803DL)
    else -> Color(0xFFF1F5F9L) to Muted
}

/**
 * Holds the ticket plus the scope and states its actions write to; dialogState only receives a key
 * such as "priority" or "assign", and the dialog itself is left to whatever reads that state.
 */
class TicketHeader(val ticket:Ticket, val scope:CoroutineScope, val number:Int, val ctx:Context, val dState:MutableState<TicketDetail?>, val errorState:MutableState<String?>, val dialogState:MutableState<String?>, val nav:NavHostController) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            Text(ticket.subject ?: "", style = MaterialTheme.typography.titleMedium)
            if (!ticket.description.isNullOrBlank())
            {
                Text(ticket.description ?: "", modifier = Modifier.padding(top = 6.dp), color = Ink, fontSize = 14.sp, lineHeight = 22.sp)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text("وضعیت", color = Muted, fontSize = 12.sp)
            // Picking a status launches updateStatus on scope with the chosen value, number,
            // context and both states, rather than running it inside composition.
            FilterChipRow(Fmt.ticketStatus.toList(), ticket.status ?: "", { scope.launch {
                updateStatus(it, number, ctx, dState, errorState)
            } })
            Spacer(modifier = Modifier.height(6.dp))
            InfoRow(Icons.Outlined.Flag, "اولویت", Fmt.priority[ticket.priority] ?: "", priorityColor(ticket.priority), { dialogState.value = "priority" })
            InfoRow(Icons.Outlined.Person, "مسئول", ticket.assignee?.name ?: "بدون مسئول") { dialogState.value = "assign" }
            if (ticket.contact != null)
            {
                // The label falls back from name to phone to an empty string; the route uses the
                // same contact/{id} pattern as ContactDetailAction.
                InfoRow(Icons.Outlined.Contacts, "مشتری", ticket.contact.name ?: ticket.contact.phone ?: "") { nav.navigate("contact/" + ticket.contact.id) }
            }
            if (ticket.dueAt != null)
            {
                // Due date and team rows appear only when set and do nothing on tap, unlike the
                // always-shown creation date row below.
                InfoRow(Icons.Outlined.Schedule, "مهلت", Fmt.dateTime(ticket.dueAt)) {  }
            }
            if (ticket.teamName != null)
            {
                InfoRow(Icons.Outlined.Groups, "تیم", ticket.teamName) {  }
            }
            InfoRow(Icons.Outlined.CalendarToday, "ساخته\u200cشده", Fmt.dateTime(ticket.createdAt)) {  }
        } /* SectionCard */
    }
}
