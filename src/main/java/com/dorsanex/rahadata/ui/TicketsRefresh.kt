/*
 * Reloads tickets as a suspend call and sets the refreshing flag around loadTickets, which gets
 * the shared filter, query, list, total and error states.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Ticket
import kotlinx.coroutines.CoroutineScope

class TicketsRefresh(
    private val refreshing: MutableState<Boolean>,
    private val filter: MutableState<String>,
    private val q: MutableState<String>,
    private val items: MutableState<List<Ticket>>,
    private val total: MutableIntState,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        refreshing.value = true
        loadTickets(filter, q, items, total, error)
        // This line runs only when loadTickets returns normally.
        refreshing.value = false
    }
}
