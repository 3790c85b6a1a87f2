package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Msg
import kotlinx.coroutines.CancellationException

internal suspend fun sendSummary(
    ctx: Context,
    id: Int,
    summary: MutableState<String?>,
    msgs: MutableState<List<Msg>>
) {
    // A failure of the send or the upsert leaves msgs unchanged and shows its message, unless the
    // screen has gone.
    runCatching {
        // A null summary gets appended as the text "null".
        val msg = "خلاصهٔ گفتگو:\n" + summary.value
        val nextMsg = Api.sendMessage(ctx, id, msg, true, emptyList())
        upsert(msgs, nextMsg)
    }.onFailure { if (it !is CancellationException) toast(ctx, it.message ?: "") }
}
