/*
 * Packages an assign request as a suspend function object that a caller runs in a coroutine, with
 * the user id, conversation number and state captured at construction.
 */
package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Conv

import kotlinx.coroutines.CoroutineScope

// Assigns the conversation to the given user.
internal class ChatScreenAssignSelf(
    private val me: Int?,
    private val displayId: Int,
    private val ctx: Context,
    private val convState: MutableState<Conv?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null me still goes into the payload map unchecked.
        act(
            displayId,
            ctx,
            convState,
            "assign",
            mapOf("assigneeId" to me),
        )
    }
}
