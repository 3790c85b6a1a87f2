/*
 * Adds one list row per call to a lazy list, showing a missed or direction icon, the contact name
 * or number, a summary line, the start time, and optional play and dial buttons. Tapping a row
 * runs OpenCallChatAction with the call and the nav controller. The caller owns the MediaPlayer
 * and the playing state, which every row shares; rows pass them to PlayRecordingAction and
 * PlayPauseIcon only when the call has a recording URL.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallMade
import androidx.compose.material.icons.outlined.CallReceived
import androidx.compose.material.icons.outlined.PhoneMissed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Call
import com.dorsanex.rahadata.data.Fmt

fun LazyListScope.callsItems(
    items: List<Call>,
    nav: NavHostController,
    player: MediaPlayer,
    ctx: Context,
    onCall: (String) -> Unit,
    playing: MutableState<Long?>,
) {
    // Keying rows by id keeps each row tied to its call when the list changes, and the lazy list
    // throws if two calls share an id.
    items(items, key = { it.id }) { c ->
        val out = c.direction == "Outbound"
        // Any direction other than the exact string Outbound counts as inbound and uses from. The
        // value may be null, which hides the dial button.
        val other = if (out) c.to else c.from
        // Failed calls get the missed styling too, so a Failed Outbound call shows the missed icon
        // rather than the outgoing arrow.
        val missed = c.status == "Missed" || c.status == "Failed"
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable(onClick = OpenCallChatAction(c, nav))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(if (missed) Color(0xFFFEE2E2) else Color(0xFFDCFCE7)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (missed) Icons.Outlined.PhoneMissed
                    else if (out) Icons.Outlined.CallMade else Icons.Outlined.CallReceived,
                    null,
                    Modifier.size(20.dp),
                    tint = if (missed) Red else Green,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The number goes through Fmt.num only when there is no contact name.
                Text(c.contact?.name ?: Fmt.num(other ?: ""), fontWeight = FontWeight.Medium, maxLines = 1)
                // Null parts are dropped before joining. For example, an answered call from a
                // named contact with no agent gives number · duration.
                Text(
                    listOfNotNull(
                        if (c.contact?.name != null) Fmt.num(other ?: "") else null,
                        if (missed) "بی\u200cپاسخ" else Fmt.duration(c.durationSeconds),
                        c.agent?.name,
                    ).joinToString(" · "),
                    color = if (missed) Red else Muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            Text(Fmt.short(c.startedAt), color = Muted, fontSize = 11.sp)
            if (c.recordingUrl != null) {
                IconButton(onClick = PlayRecordingAction(c, player, playing, ctx), content = { PlayPauseIcon(c, playing)() })
            }
            // The dial button appears only when the other party's number is known.
            if (other != null) IconButton(onClick = CallNumberAction(onCall, other)) {
                Icon(Icons.Outlined.Call, null, tint = Green)
            }
        }
        HorizontalDivider(color = Color(0xFFF1F5F9))
    }
}
