/*
 * Renders one conversation of a lazy list, chosen by index, as a ConvRow clipped to 12dp rounded
 * corners.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Conv

private class ConvItemContent(
    val items: List<Conv>,
    val nav: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
                                    // The index must lie within items; an out-of-range index
                                    // throws instead of rendering nothing.
                                    val c = items[index]
                                    // The click action is remembered with nav and the conversation
                                    // as keys, so it is rebuilt only when either changes and
                                    // reused across other recompositions.
                                    Box(
                                        modifier = Modifier.clip(RoundedCornerShape(12.dp)),
                                        contentAlignment = Alignment.TopStart
                                    ) { ConvRow(c, remember(nav, c) { OpenChatAction(nav, c) }) }
                                }
}
