/*
 * Sets a conversation's priority through the shared act helper with a priority body.
 */
package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Conv

internal suspend fun setPriority(priority: String, id: Int, ctx: Context, conv: MutableState<Conv?>) =
    act(id, ctx, conv, "priority", mapOf("priority" to priority))
