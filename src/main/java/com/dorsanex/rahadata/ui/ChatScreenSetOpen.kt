/*
 * Packages a reopen request, the status action with Open, as a suspend function object that a
 * caller launches in a coroutine, with the conversation number and state captured at construction.
 */
package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Conv

import kotlinx.coroutines.CoroutineScope

// Reopens the conversation.
internal class ChatScreenSetOpen(
    private val displayId: Int,
    private val ctx: Context,
    private val convState: MutableState<Conv?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        act(
            displayId,
            ctx,
            convState,
            "status",
            mapOf("status" to "Open"),
        )
    }
}
