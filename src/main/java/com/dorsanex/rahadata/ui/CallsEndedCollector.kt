/*
 * Collects realtime events and hands its five shared states to load, so the call list, total and
 * error are refreshed in place.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Call
import com.dorsanex.rahadata.data.Realtime
import kotlinx.coroutines.flow.FlowCollector

internal class CallsEndedCollector(
    private val page: MutableIntState,
    private val filter: MutableState<String>,
    private val items: MutableState<List<Call>?>,
    private val total: MutableIntState,
    private val error: MutableState<String?>,
) : FlowCollector<Realtime.Event> {
    // Reload the list whenever a call finishes.
    override suspend fun emit(value: Realtime.Event) {
        // Matching is by exact event name, and every other event is ignored.
        if (value.name == "call.ended") {
            load(page, filter, items, total, error)
        }
    }
}
