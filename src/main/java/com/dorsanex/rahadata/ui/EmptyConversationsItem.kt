/*
 * Shows a placeholder for an empty conversation list, with wording that depends on whether an
 * error is set.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.EmptyConversationsItem(error: MutableState<String?>) {
    // This shadows the parameter, so the code below reads the String? rather than the state.
    val error = error.value
    // An error becomes the title with no subtitle; otherwise fixed texts fill both.
    Empty(
        Icons.Outlined.Forum,
        error ?: "\u06af\u0641\u062a\u06af\u0648\u06cc\u06cc \u0646\u06cc\u0633\u062a",
        if (error == null) "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062a\u0627\u0632\u0647\u0654 \u0645\u0634\u062a\u0631\u06cc\u200c\u0647\u0627 \u0627\u06cc\u0646\u200c\u062c\u0627 \u0645\u06cc\u200c\u0622\u06cc\u0646\u062f" else null
    )
}
