package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Ticket

class TicketItemContent(
    private val items: List<Ticket>,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; an out-of-range index throws.
        val t = items[i]
        // Keyed on nav and the ticket, so recomposition reuses the same click handler until either
        // changes; a new ticket object at this index gets a fresh action.
        val click = remember(nav, t) { TicketOpenAction(nav, t) }
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .clickable(onClick = click)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the text take the space left after the tag, and one ellipsized line
            // keeps long subjects from pushing the tag off the row.
            Text("#${Fmt.num(t.number)} ${t.subject}", Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            val (bg, fg) = ticketStatusColors(t.status)
            // A status missing from the label map shows an empty tag rather than failing; colours
            // still come from ticketStatusColors.
            Tag(Fmt.ticketStatus[t.status] ?: "", bg, fg)
        }
    }
}
