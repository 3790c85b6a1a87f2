/*
 * Builds the entries of a conversation's overflow menu inside a dropdown column. Every entry first
 * closes the menu by clearing the shared menu flag. Some entries only set the dialog key
 * ("assign", "priority", "ticket", "summary") for a dialog shown elsewhere. Others launch network
 * work on the passed coroutine scope that writes back into convState or summary.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.AssignmentInd
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.AiText
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Conv
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
internal fun ColumnScope.ChatScreenMenuContent(conv: Conv?, scope: CoroutineScope, displayId: Int, ctx: Context, menu: MutableState<Boolean>, convState: MutableState<Conv?>, dialog: MutableState<String?>, ai: MutableState<Boolean>, summary: MutableState<String?>, nav: NavHostController) {
    // The self-assign entry is hidden when the assignee id equals meId, including when both are
    // null (no conversation loaded and no signed-in user). A conversation with no assignee still
    // shows the entry when meId is set.
    val meId = Api.me?.id
    if (conv?.assignee?.id != meId) DropdownMenuItem(
        text = { Text("به عهده‌ام") },
        leadingIcon = { Icon(Icons.Default.PersonAdd, null) },
        onClick = { menu.value = false; scope.launch(block = ChatScreenAssignSelf(meId, displayId, ctx, convState)) })
    DropdownMenuItem(
        text = { Text("ارجاع به …") },
        leadingIcon = { Icon(Icons.Default.AssignmentInd, null) },
        onClick = { menu.value = false; dialog.value = "assign" })
    DropdownMenuItem(
        text = { Text("تغییر اولویت") },
        leadingIcon = { Icon(Icons.Default.Flag, null) },
        onClick = { menu.value = false; dialog.value = "priority" })
    // The timestamp is computed at click time and is not cached. For example, a device zone of
    // UTC+03:30 turns tomorrow 09:00 into an Instant string ending 05:30Z.
    DropdownMenuItem(
        text = { Text("تا فردا صبح معوق کن") },
        leadingIcon = { Icon(Icons.Default.AccessTime, null) },
        onClick = {
            menu.value = false
            // Snooze until 09:00 tomorrow, local time
            val t = LocalDate.now().plusDays(1).atTime(LocalTime.of(9, 0))
                .atZone(ZoneId.systemDefault()).toInstant().toString()
            scope.launch { act(displayId, ctx, convState, "status", mapOf("status" to "Snoozed", "snoozedUntil" to t)); toast(ctx, "تا فردا صبح معوق شد") }
        })
    DropdownMenuItem(
        text = { Text("ایجاد تیکت") },
        leadingIcon = { Icon(Icons.Default.ConfirmationNumber, null) },
        onClick = { menu.value = false; dialog.value = "ticket" })
    // The entry appears only while the ai flag is true. Clearing summary before the request keeps
    // an earlier result from showing while the new one loads. Any failure is stored as a
    // warning-prefixed message, so the dialog still gets text.
    if (ai.value) DropdownMenuItem(
        text = { Text("خلاصه با هوش مصنوعی") },
        leadingIcon = { Icon(Icons.Default.AutoAwesome, null) },
        onClick = {
            menu.value = false; dialog.value = "summary"; summary.value = null
            scope.launch { summary.value = runCatching {
                // The POST carries a serialized empty map, which is an empty JSON object, as its
                // body.
                val b = Api.gson.toJson(emptyMap<String, String>()).toRequestBody("application/json; charset=utf-8".toMediaType())
                // The authenticated response is parsed as AiText, and only its text field becomes
                // the summary.
                Api.gson.fromJson<AiText>(Api.raw("POST", Api.accountPath("ai/conversations/$displayId/summary"), b, auth = true), object : TypeToken<AiText>() {}.type).text
            }.getOrElse { "⚠️ ${it.message}" } }
        })
    // The entry appears only when both the conversation and its contact are non-null, and it
    // navigates to that contact's id route.
    conv?.contact?.let { c ->
        DropdownMenuItem(
            text = { Text("جزئیات مخاطب") },
            leadingIcon = { Icon(Icons.Default.People, null) },
            onClick = { menu.value = false; nav.navigate("contact/${c.id}") })
    }
}
