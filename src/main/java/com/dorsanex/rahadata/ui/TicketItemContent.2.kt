package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Ticket
import com.dorsanex.rahadata.data.TicketDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one ticket's summary card; number identifies the ticket for status updates, and the
 * three MutableState holders are written by the card's actions rather than owned by it.
 */
class TicketItemContent(val ticket:Ticket, val scope:CoroutineScope, val number:Int, val ctx:Context, val dState:MutableState<TicketDetail?>, val errorState:MutableState<String?>, val dialogState:MutableState<String?>, val nav:NavHostController) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard {
            Text(ticket.subject ?: "", style = MaterialTheme.typography.titleMedium)
            if (!ticket.description.isNullOrBlank())
            {
                Text(ticket.description ?: "", modifier = Modifier.padding(top = 6.dp), color = ink, fontSize = 14.sp, lineHeight = 22.sp)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text("وضعیت", color = muted, fontSize = 12.sp)
            // Choosing a chip launches updateStatus on scope, so the network call runs outside
            // composition; a null status passes an empty string as the current selection.
            FilterChipRow(Fmt.ticketStatus.toList(), ticket.status ?: "", { scope.launch {
                updateStatus(it, number, ctx, dState, errorState)
            } })
            Spacer(modifier = Modifier.height(6.dp))
            // Tapping only sets dialogState to "priority"; whoever observes that state opens the
            // dialog. An unmapped priority shows an empty label.
            InfoRow(Icons.Outlined.Flag, "اولویت", Fmt.priority[ticket.priority] ?: "", priorityColor(ticket.priority), { dialogState.value = "priority" })
            // Sets dialogState to "assign" on tap; a ticket with no assignee shows the unassigned
            // label instead of a blank.
            InfoRow(Icons.Outlined.Person, "مسئول", ticket.assignee?.name ?: "بدون مسئول") { dialogState.value = "assign" }
            if (ticket.contact != null)
            {
                // Falls back from name to phone to empty string, and navigates to the contact
                // route built from the contact id.
                InfoRow(Icons.Outlined.Contacts, "مشتری", ticket.contact.name ?: ticket.contact.phone ?: "") { nav.navigate("contact/" + ticket.contact.id) }
            }
            if (ticket.dueAt != null)
            {
                // Due date, team and created rows have empty click handlers, so they display only.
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
