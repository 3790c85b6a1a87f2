/*
 * Renders the comment at one index of a shared list as a lazy-list row. Event entries become a
 * bullet line with their text and relative time. Other comments become a rounded card with the
 * author, an optional internal tag, the time and the body.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.TicketComment

@Composable
internal fun CommentItem(items: List<TicketComment>, scope: LazyItemScope, idx: Int) {
    // Indexing throws if idx lies outside items, so callers must pass an index taken from this
    // same list.
    val c = items[idx]
    if (c.isEvent) {
        // Events are shown as a single muted line instead of a card.
        Text(
            "• ${c.content ?: ""} — ${Fmt.ago(c.createdAt)}",
            fontSize = 12.sp,
            color = Muted,
        )
    } else {
        // Clipping before the background keeps the fill inside the 12dp rounded corners, and
        // internal notes get the NoteBg fill instead of white.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (c.internal) NoteBg else Color.White)
                .padding(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the author name the leftover row width, which pushes the tag and
                // time to the end; a null author shows as blank.
                Text(
                    c.author?.name ?: "",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                if (c.internal) Tag("داخلی", Color(0xFFFDE68A), NoteText)
                Text("  ${Fmt.ago(c.createdAt)}", fontSize = 11.sp, color = Muted)
            }
            Text(c.content ?: "", fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
