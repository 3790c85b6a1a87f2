/*
 * Draws one notifications-list row for the Notif at a given index. The row holds an icon chosen by
 * kind, then a column with the title and an optional body that takes the spare width, then a
 * trailing time label. The row's click handler is a NotifLinkAction built for that item and the
 * navigation controller.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhoneMissed
import androidx.compose.material.icons.outlined.SentimentDissatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Notif

/**
 * Per-item content of the notifications list. Unread items get a tinted
 * background; tapping a row runs [NotifLinkAction].
 */
class NotifItemContent(private val items: List<Notif>, private val nav: NavHostController) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Clip comes before background so the tint follows the rounded corners, and clickable
        // comes before padding so the padding area is tappable too. The action is remembered per
        // item and nav pair.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(if (item.readAt == null) Color(0xFFF0F9FF) else Color.White)
                .clickable(onClick = remember(item, nav) { NotifLinkAction(item, nav) })
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Kinds other than the two listed fall back to the bell icon, and a null kind does as
            // well.
            Icon(
                when (item.kind) {
                    "missed-call" -> Icons.Outlined.PhoneMissed
                    "csat" -> Icons.Outlined.SentimentDissatisfied
                    else -> Icons.Outlined.Notifications
                },
                null,
                tint = Navy,
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the column all remaining width, so the time label stays at the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(item.title ?: "", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // A null, empty or whitespace-only body is skipped.
                if (!item.body.isNullOrBlank()) Text(item.body, fontSize = 12.sp, color = Muted, maxLines = 2)
            }
            // The label comes from Fmt.ago applied to createdAt.
            Text(Fmt.ago(item.createdAt), fontSize = 11.sp, color = Muted)
        }
    }
}
