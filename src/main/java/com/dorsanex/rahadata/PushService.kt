package com.dorsanex.rahadata

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.phone.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Receives FCM messages: calls start the phone service, everything else
// becomes a tray notification.
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { MainActivity.pushToken = token; if (Api.token != null) register(token) }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        // Calls start the phone service even while the app is visible and never post a
        // notification.
        if (d["kind"] == "call") { Phone.start(this); return }
        // No tray notification while the app is on screen.
        if (MainActivity.visible) return
        // Missing fields fall back to a default title, an empty body and kind "message".
        Notifications.show(this, d["title"] ?: "اپ نمونه", d["body"] ?: "",
            d["link"], d["tag"], d["kind"] ?: "message")
    }

    companion object {
        /** Tells the server where to push for the signed-in agent; a failure waits for the next token. */
        fun register(token: String?) {
            if (token != null) CoroutineScope(Dispatchers.IO).launch { runCatching { Api.send("/api/auth/devices", mapOf("token" to token)) } }
        }
    }
}
