/*
 * Keeps one SignalR connection to the agent hub alive in a background coroutine and republishes
 * each subscribed hub method as an Event on a shared flow. The start loop waits for a token and a
 * non-zero account id, connects, then checks the connection state once a second. When the link
 * drops or the account changes, it emits a synthetic event, stops the hub and retries with a
 * doubling backoff. The hub and loop fields are shared with stop and typing, and typing sends only
 * while the current hub is connected.
 */
package com.dorsanex.rahadata.data

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object Realtime {
    private const val TAG = "Realtime"

    data class Event(val name: String, val data: JsonElement)

    /** SignalR client methods subscribed on the agent hub. */
    internal val names = listOf(
        "message.created", "message.updated",
        "conversation.created", "conversation.updated", "conversation.deleted",
        "typing", "presence", "availability",
        "notification", "ticket.updated", "ticket.deleted",
        "call.ended"
    )

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * tryEmit never suspends, so an event emitted while no collector is subscribed is lost, and
     * once 128 events are buffered for slow collectors, further ones are dropped.
     */
    val events = MutableSharedFlow<Event>(extraBufferCapacity = 128)
    val connected = MutableStateFlow(false)

    private var hub: HubConnection? = null
    private var loop: Job? = null

    fun start() {
        // A second call while the loop is running is ignored, so only one connection loop exists
        // at a time.
        if (loop?.isActive == true) return
        loop = scope.launch {
            var backoff = 1000L
            while (isActive) {
                var accountId = Api.accountId
                // Polls every 2 s until there is a token and a non-zero account id.
                while (Api.token == null || accountId == 0) { delay(2000); if (!isActive) return@launch; accountId = Api.accountId }
                // tenant is selected by the ?accountId= query parameter
                val conn = HubConnectionBuilder
                    .create(System.getProperty("rahadata.hub", "https://console.helpdesk.example") + "/hubs/agent?accountId=$accountId")
                    .withAccessTokenProvider(Single.defer { Single.just(Api.token ?: "") })
                    .build()
                names.forEach { n -> conn.on(n, { d: JsonElement -> events.tryEmit(Event(n, d)) }, JsonElement::class.java) }
                hub = conn
                try {
                    conn.start().blockingAwait()
                    // Resetting here means the next failure after a good connection waits 1 s
                    // again.
                    connected.value = true; backoff = 1000L
                    // Stay here while this hub is live; leave on disconnect or account switch.
                    while (isActive && conn.connectionState == HubConnectionState.CONNECTED && accountId == Api.accountId) delay(1000)
                    // account.changed tells collectors the account was switched, while reconnected
                    // tells them the same account's link dropped.
                    if (accountId != Api.accountId) {
                        events.tryEmit(Event("account.changed", JsonNull.INSTANCE))
                    } else {
                        // signal that the connection dropped and will be re-established
                        events.tryEmit(Event("reconnected", JsonNull.INSTANCE))
                    }
                } catch (e: Exception) { Log.w(TAG, "connect: ${e.message}") }
                connected.value = false
                runCatching { conn.stop().blockingAwait() }
                // Successive waits are 1, 2, 4, 8 and 16 s, and then 30 s from then on, because 32
                // s is capped to 30.
                delay(backoff); backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    fun stop() {
        loop?.cancel(); loop = null
        // The old hub is stopped on the IO scope so the caller does not block, and any error is
        // swallowed.
        hub?.let { h -> scope.launch { runCatching { h.stop().blockingAwait() } } }
        hub = null; connected.value = false
    }

    fun typing(conversationId: Int, on: Boolean, isPrivate: Boolean) {
        val h = hub ?: return
        // Does nothing when the hub is not connected, and a failed send is ignored.
        if (h.connectionState == HubConnectionState.CONNECTED) runCatching { h.send("Typing", conversationId, on, isPrivate) }
    }
}
