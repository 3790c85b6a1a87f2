package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.TicketDetail

// A null user id clears the assignee instead of setting one.
internal suspend fun patchAssignee(
    uid: Int?,
    id: Int,
    ctx: Context,
    d: MutableState<TicketDetail?>,
    error: MutableState<String?>,
) = patchTicket(
    id, ctx, d, error,
    if (uid == null) mapOf("clearAssignee" to true) else mapOf("assigneeId" to uid)
)
