package com.dorsanex.rahadata.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Ticket

/**
 * Item content that renders one ticket row by index and opens that ticket's screen on click.
 */
class TicketListItem(
    private val items: List<Ticket>,
    private val navController: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val t = items[idx]
        // Click handler is kept across recompositions while the controller and ticket stay the same
        val onClick = remember(navController, t) { { navController.navigate("ticket/${t.number}") } }
        TicketRow(t, onClick)
    }
}
