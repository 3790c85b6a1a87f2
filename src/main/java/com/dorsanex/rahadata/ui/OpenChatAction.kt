/*
 * Provides two click actions that navigate to a chat route built from a display id, one taken from
 * a call and one from a conversation.
 */
package com.dorsanex.rahadata.ui

import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Call
import com.dorsanex.rahadata.data.Conv

internal class OpenCallChatAction(
    private val call: Call,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        val conversationDisplayId = call.conversationDisplayId
        // A call with no conversation display id does nothing.
        if (conversationDisplayId != null) {
            nav.navigate("chat/$conversationDisplayId")
        }
    }
}

internal class OpenChatAction(
    val nav: NavHostController,
    val conv: Conv
) : () -> Unit {
    override fun invoke() { nav.navigate("chat/${conv.displayId}") }
}
