/*
 * Sends a priority change for one ticket through patchTicket, passing along the detail and error
 * states.
 */
package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.TicketDetail

internal suspend fun patchPriority(
    priority: String,
    id: Int,
    ctx: Context,
    d: MutableState<TicketDetail?>,
    error: MutableState<String?>,
) = patchTicket(id, ctx, d, error, mapOf("priority" to priority))
