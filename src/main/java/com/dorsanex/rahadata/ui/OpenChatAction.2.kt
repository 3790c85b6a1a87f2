package com.dorsanex.rahadata.ui

import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Conv

internal class OpenChatAction(
    val nav: NavHostController,
    val conv: Conv
) : () -> Unit {
    /**
     * Route uses displayId, so the chat destination must parse that value, not another id.
     */
    override fun invoke() { nav.navigate("chat/${conv.displayId}") }
}
