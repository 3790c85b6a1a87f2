/*
 * Lazy-list item content that shows one contact inside a SectionCard.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorsanex.rahadata.data.ContactDto

class SectionCardItem(
    val contact: ContactDto,
    val onCall: (String) -> Unit,
    val context: Context
) : @Composable (LazyItemScope) -> Unit {
    
                        /**
                         * The contact, call handler and context are captured at construction and
                         * passed unchanged to contactSectionContent on every composition.
                         */
                        @Composable override fun invoke(scope: LazyItemScope) { SectionCard(
                            content = { contactSectionContent(contact, onCall, context) }
                        ) }
                    
}
