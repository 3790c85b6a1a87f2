package com.dorsanex.rahadata.ui

import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Call

private class OpenChatAction(
    private val call: Call,
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        val conversationDisplayId = call.conversationDisplayId
        // Calls without a conversation id do nothing when tapped. No navigation happens.
        if (conversationDisplayId != null) {
            nav.navigate("chat/$conversationDisplayId")
        }
    }
}
