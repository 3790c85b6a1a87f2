/*
 * Renders a bold heading followed by two rows of two stats each, with counts formatted through
 * Fmt.num and 8dp spacers between the sections.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Overview

internal class OverviewStats(val overview: Overview) {
    @Composable
    context(_: ColumnScope)
    fun Content() {
        Text("\u0647\u0641\u062a\u0647\u0654 \u0627\u062e\u06cc\u0631", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Each row puts 8dp between its stats and aligns them at the top, so stats of different
        // heights still line up.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Stat("گفتگوی باز", Fmt.num(overview.open))
            Stat("بدون کارشناس", Fmt.num(overview.unassigned))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Stat("گفتگوی تازه", Fmt.num(overview.created))
            // Below 3600 seconds the value shows as whole minutes, otherwise as whole hours,
            // truncated either way: 3599 gives 59 minutes and 5400 gives 1 hour; a null average
            // shows a dash.
            val avg = overview.avgFirstReplySeconds?.let {
                if (it < 3600) "${Fmt.num((it / 60).toInt())} دقیقه"
                else "${Fmt.num((it / 3600).toInt())} ساعت"
            } ?: "—"
            Stat("اولین پاسخ", avg)
        }
    }
}
