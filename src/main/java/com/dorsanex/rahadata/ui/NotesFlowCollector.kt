package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Notif
import com.dorsanex.rahadata.data.Realtime
import kotlinx.coroutines.flow.FlowCollector

internal class NotesFlowCollector(private val notes: MutableState<List<Notif>?>) : FlowCollector<Realtime.Event> {
    override suspend fun emit(event: Realtime.Event) {
        // Only "notification" events change state; all other events are ignored.
        if (event.name == "notification") {
            // The new item goes first, so the list runs newest to oldest; a null list counts as
            // empty. One the list already holds (the fetch brought it too) is not listed twice.
            val n = Api.gson.fromJson(event.data, Notif::class.java)
            notes.value = listOf(n) + (notes.value ?: emptyList()).filter { it.id != n.id }
        }
    }
}
