package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.TicketComment
import com.dorsanex.rahadata.data.TicketDetail
import kotlinx.coroutines.CancellationException

/**
 * Posts the comment text and internal flag, clears the draft and reloads the ticket; any failure
 * becomes a toast and leaves the draft intact.
 */
suspend fun postComment(number:Int, ctx:Context, commentState:MutableState<String>, internalState:MutableState<Boolean>, dState:MutableState<TicketDetail?>, errorState:MutableState<String?>, busyState:MutableState<Boolean>) {
    try {
        Api.post<TicketComment>(Api.accountPath("tickets/" + number + "/comments"), mapOf("content" to commentState.value, "internal" to internalState.value))
        commentState.value = ""
        loadTicket(number, dState, errorState)
    } catch (e: CancellationException) {
        throw e
    } catch (e:Exception) {
        toast(ctx, e.message ?: "")
    }
    // Runs after success and failure alike, so the busy flag is cleared.
    busyState.value = false
}
