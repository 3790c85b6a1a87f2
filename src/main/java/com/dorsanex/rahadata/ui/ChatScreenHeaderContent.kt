/*
 * Builds the chat top bar title from a conversation that may still be loading. Every contact field
 * is read null-safely, so a null conv or contact shows placeholders instead of failing. The whole
 * row is one tap target for the contact route.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Fmt

// Top bar title: contact avatar, name and a status line; opens the contact when tapped.
@Composable
internal fun ChatScreenHeaderContent(
    conv: Conv?,
    nav: NavHostController,
    displayId: Int,
    typingState: MutableState<Boolean>,
) {
    // Clicks are enabled only when a contact is present, which keeps the double-bang dereference
    // below from throwing.
    Row(
        modifier =
            Modifier.clickable(enabled = conv?.contact != null) {
                nav.navigate("contact/${conv!!.contact!!.id}")
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a contact the seed falls back to 0, and the name falls back to the phone when no
        // name is set.
        Avatar(
            name = conv?.contact?.name ?: conv?.contact?.phone,
            size = 36.dp,
            seed = conv?.contact?.id ?: 0,
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = conv?.contact?.name ?: conv?.contact?.phone ?: "…",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // While typing, the typing text in TealDark replaces the whole line. Otherwise the
            // parts are joined with a middle dot, dropping null ones and an Open status, so status
            // Resolved gives number, channel label and status label.
            Text(
                text = if (typingState.value) "در حال نوشتن…"
                       else listOfNotNull(
                           "#${Fmt.num(displayId)}",
                           Fmt.channel[conv?.channel],
                           conv?.status?.takeIf { it != "Open" }?.let { Fmt.status[it] },
                       ).joinToString(" · "),
                color = if (typingState.value) TealDark else Muted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}
