/*
 * Listens to realtime events and reloads tickets using the current filter and query, writing into
 * the shared list, total and error states.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.data.Ticket

import kotlinx.coroutines.flow.FlowCollector

// Reloads the ticket list whenever a ticket-related realtime event arrives.
internal class TicketEventCollector(
    private val filter: MutableState<String>,
    private val query: MutableState<String>,
    private val items: MutableState<List<Ticket>>,
    private val total: MutableIntState,
    private val error: MutableState<String?>,
) : FlowCollector<Realtime.Event> {
    override suspend fun emit(value: Realtime.Event) {
        // The prefix check is case-sensitive, so a name such as ticket.updated triggers a reload
        // while any other name is ignored.
        if (value.name.startsWith("ticket."))
            loadTickets(filter, query, items, total, error)
    }
}
