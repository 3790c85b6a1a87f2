/*
 * Turns realtime events into Compose state updates for two screens. RealtimeCollector serves one
 * open conversation: it filters events by that conversation's id, then updates the messages,
 * typing flag or conversation, and pops the back stack on deletion. ConvListRealtimeCollector
 * serves the conversation list by scheduling one delayed reload through loadConversations with the
 * shared filter and paging state. Both implement FlowCollector, so a flow's collect calls emit
 * once per event.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Msg
import com.dorsanex.rahadata.data.Realtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import androidx.compose.runtime.MutableIntState
import com.dorsanex.rahadata.data.Counts
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RealtimeCollector(
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val convState: MutableState<Conv?>,
    private val msgsState: MutableState<List<Msg>>,
    private val typingState: MutableState<Boolean>,
    private val id: Int,
) : FlowCollector<Realtime.Event> {
    override suspend fun emit(value: Realtime.Event) {
        // Events that arrive before a conversation is loaded are dropped, including reconnected.
        val curConv = convState.value ?: return
        // Created and updated messages take the same path; only an Incoming one clears the typing
        // flag and calls read with this screen's id.
        suspend fun onMsg() {
            val msg = Api.gson.fromJson(value.data, Msg::class.java)
            if (msg.conversationId != curConv.id) return
            upsert(msgsState, msg)
            if (msg.type != "Incoming") return
            typingState.value = false
            read(id)
        }
        fun onTyping() = value.data.asJsonObject.let {
            val conversationId = it.get("conversationId")
            val contact = it.get("contact")
            val on = it.get("on")
            // Only typing by the contact in this conversation counts, and a missing on field turns
            // the indicator off.
            if (conversationId?.asInt == curConv.id && contact?.asBoolean ?: false)
                typingState.value = on?.asBoolean ?: false
        }
        fun onUpdated() {
            val updatedConv = Api.gson.fromJson(value.data, Conv::class.java)
            if (updatedConv.id == curConv.id) convState.value = updatedConv
        }
        fun onDeleted() {
            val convId = value.data.asJsonObject.get("id")
            if (convId?.asInt == curConv.id)
                nav.popBackStack()
        }
        suspend fun reconnect() {
            // reload the full message list after the realtime connection comes back
            runCatching {
                // A failed request or parse is swallowed by runCatching, so the old list stays.
                val path = Api.accountPath("conversations/$id/messages")
                msgsState.value = Api.gson.fromJson(
                    Api.raw("GET", path), ReconnectMsgListTypeToken().type
                )
            }
        }
        when (value.name) {
            "message.created" -> onMsg()
            "message.updated" -> onMsg()
            "typing" -> onTyping()
            "conversation.updated" -> onUpdated()
            "conversation.deleted" -> onDeleted()
            "reconnected" -> reconnect()
        }
    }
}

internal class ConvListRealtimeCollector(
    private val scope: CoroutineScope,
    private val page: MutableIntState,
    private val status: MutableState<String>,
    private val assignee: MutableState<String>,
    private val q: MutableState<String>,
    private val items: MutableState<List<Conv>?>,
    private val counts: MutableState<Counts?>,
    private val more: MutableState<Boolean>,
    private val error: MutableState<String?>
) : FlowCollector<Realtime.Event> {
    /**
     * True while a reload is scheduled or running; relevant events in that window are dropped.
     */
    private var pending = false

    override suspend fun emit(ev: Realtime.Event) {
        val relevant = ev.name in setOf(
            "conversation.created", "conversation.updated",
            "conversation.deleted", "message.created", "reconnected", "account.changed"
        )
        if (!relevant || pending) return
        pending = true
        // Example: three relevant events within 400 ms cause one reload, which gets the state
        // holders rather than copies of their values.
        scope.launch { delay(400); loadConversations(page, status, assignee, q, items, counts, more, error); pending = false }
    }
}
