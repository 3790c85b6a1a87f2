/*
 * Lazy-list item that wraps the More screen's section content in a SectionCard, passing through
 * the user, account and switching state along with a coroutine scope and context.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Me
import com.dorsanex.rahadata.data.Membership
import kotlinx.coroutines.CoroutineScope

internal class MoreScreenItem {
    @Composable
    context(_: LazyItemScope)
    fun Content(
        me: MutableState<Me?>,
        account: MutableState<Membership?>,
        switching: MutableState<Boolean>,
        scope: CoroutineScope,
        ctx: Context
    ) {
        SectionCard {
            // The constructed object is invoked with the card's receiver as its argument.
            MoreScreenSectionContent(me, account, switching, scope, ctx)(this)
        }
    }
}
