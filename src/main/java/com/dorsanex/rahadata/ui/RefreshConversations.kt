/*
 * Reloads conversations through loadConversations while a refreshing flag is raised, passing the
 * filter, paging and result states straight through.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Conv
import com.dorsanex.rahadata.data.Counts

internal suspend fun refreshConversations(
    refreshing: MutableState<Boolean>, page: MutableIntState, status: MutableState<String>,
    assignee: MutableState<String>, q: MutableState<String>, items: MutableState<List<Conv>?>,
    counts: MutableState<Counts?>, more: MutableState<Boolean>, error: MutableState<String?>
) {
    // The flag is set before loading, so observers see the refresh for its whole duration.
    refreshing.value = true
    loadConversations(page, status, assignee, q, items, counts, more, error)
    refreshing.value = false
}
