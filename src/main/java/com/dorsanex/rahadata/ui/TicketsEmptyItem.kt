/*
 * Shows the no-tickets placeholder as a lazy-list item, with a ticket icon and a fixed hint line.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TicketsEmptyItem(
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading error.value here recomposes the item when the error changes; a null error falls
        // back to the fixed no-tickets text.
        Empty(
            Icons.Outlined.ConfirmationNumber,
            error.value ?: "تیکتی نیست",
            "از داخل هر گفتگو با «ساخت تیکت پیگیری» تیکت بسازید"
        )
    }
}
