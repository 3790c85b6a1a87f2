/*
 * Posts an empty JSON object to the current agent's mobile endpoint, then stores the returned url
 * and optional extension as a pair in the given Compose state.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.dorsanex.rahadata.data.Api
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.CancellationException

suspend fun loadMobile(ctx: Context, phone: MutableState<Pair<String, String?>?>) {
    // Cancellation is rethrown; any other error only shows its message as a toast and leaves phone
    // unchanged.
    try {
        val me = "${Api.me?.id}"
        val resp = Api.raw("POST", Api.accountPath("agents/$me/mobile"), Api.gson.toJson(emptyMap<String, Any>())
            .toRequestBody("application/json; charset=utf-8".toMediaType()), true)
        val j: JsonObject = Api.gson.fromJson(resp, JsonObjectToken().type)
        // An absent or JSON-null extension becomes null.
        phone.value = j.get("url").asString to j.get("extension")?.let { if (it.isJsonNull) null else it.asString }
    } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(ctx, e.message ?: "") }
}
