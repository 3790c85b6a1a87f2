/*
 * Lazy-list item that places the overview statistics inside a SectionCard.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorsanex.rahadata.data.Overview

internal class OverviewCard {
    @Composable
    context(_: LazyItemScope)
    fun Content(overview: Overview) {
        SectionCard {
            // The card's lambda supplies the ColumnScope that OverviewStats.Content requires.
            OverviewStats(overview).Content()
        }
    }
}
