/*
 * Renders the empty-list placeholder for the calls list as a lazy item, with the call icon.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyCallsItem(private val error: MutableState<String?>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // When error is null, a fixed default message shows, so a load error replaces the empty
        // notice.
        Empty(
            Icons.Outlined.Call,
            error.value ?: "\u062a\u0645\u0627\u0633\u06cc \u062b\u0628\u062a \u0646\u0634\u062f\u0647",
        )
    }
}
