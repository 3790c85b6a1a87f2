package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Ticket
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun submitTicket(
    conv: Conv?,
    onCreated: (Int) -> Unit,
    ctx: Context,
    subjectState: MutableState<String>,
    descState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val path = Api.accountPath("tickets")
        // Contact id and conversation display id are null when conv or its contact is null.
        val body = mapOf(
            "subject" to subjectState.value,
            "description" to descState.value,
            "priority" to "Medium",
            "contactId" to conv?.contact?.id,
            "conversationDisplayId" to conv?.displayId,
        )
        val raw = Api.raw("POST", path, Api.gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()), true)
        val t: Ticket = Api.gson.fromJson(raw, object : TypeToken<Ticket>() {}.type)
        onCreated(t.number)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An exception without a message shows an empty toast.
        toast(ctx, e.message ?: "")
    }
    // Runs after both success and failure, since the catch does not rethrow, so the busy flag is
    // cleared; a cancellation is rethrown above, so nothing is written once the scope is gone.
    busyState.value = false
}
