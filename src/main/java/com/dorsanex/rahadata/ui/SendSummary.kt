package com.dorsanex.rahadata.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Msg

internal suspend fun sendSummary(
    ctx: Context,
    id: Int,
    summary: MutableState<String?>,
    msgs: MutableState<List<Msg>>
) {
    // Any failure of the send or the upsert is swallowed, leaving msgs unchanged.
    runCatching {
        // A null summary gets appended as the text "null".
        val msg = "خلاصهٔ گفتگو:\n" + summary.value
        val nextMsg = Api.sendMessage(ctx, id, msg, true, emptyList())
        upsert(msgs, nextMsg)
    }
}
