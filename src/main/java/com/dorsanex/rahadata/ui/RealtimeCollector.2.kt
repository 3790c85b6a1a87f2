package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Counts
import com.dorsanex.rahadata.data.Realtime
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects realtime events and turns bursts of them into at most one pending conversation reload.
 */
private class RealtimeCollector(
    private val pending: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val page: MutableIntState,
    private val status: MutableState<String>,
    private val assignee: MutableState<String>,
    private val q: MutableState<String>,
    private val items: MutableState<List<Conv>>,
    private val counts: MutableState<Counts>,
    private val more: MutableState<Boolean>,
    private val error: MutableState<String?>
) : FlowCollector<Realtime.Event> {
    override suspend fun emit(ev: Realtime.Event) {
        val relevant = ev.name in setOf(
            "conversation.created", "conversation.updated",
            "conversation.deleted", "message.created", "reconnected", "account.changed"
        )
        // Events outside the set are ignored, and while a reload is scheduled further events are
        // dropped rather than queued.
        if (!relevant || pending.element) return
        pending.element = true
        // The 400 ms delay lets a burst of events settle into one load; the flag clears only after
        // loading finishes.
        scope.launch { delay(400); loadConversations(page, status, assignee, q, items, counts, more, error); pending.element = false }
    }
}
