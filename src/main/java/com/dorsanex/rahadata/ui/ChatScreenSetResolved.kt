/*
 * Packages the resolve request as a suspend function object that a coroutine can run, with the
 * context, conversation number and state captured at construction.
 */
package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Conv

import kotlinx.coroutines.CoroutineScope

// Marks the conversation as resolved and confirms with a toast.
internal class ChatScreenSetResolved(
    private val ctx: Context,
    private val displayId: Int,
    private val convState: MutableState<Conv?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        act(
            displayId,
            ctx,
            convState,
            "status",
            mapOf("status" to "Resolved"),
        )
        // Runs only after the suspending act call returns, so the toast follows the request
        // instead of racing it.
        toast(ctx, "گفتگو بسته شد")
    }
}
