/*
 * Shows one conversation row from a list; tapping it opens that conversation's chat.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Conv

@Composable
fun LazyItemScope.ConversationItem(
    index: Int,
    items: List<Conv>,
    nav: NavHostController
) {
    val c = items[index]
    // The route carries displayId, so displayId 42 gives chat/42.
    ConvRow(c) { nav.navigate("chat/${c.displayId}") }
}
