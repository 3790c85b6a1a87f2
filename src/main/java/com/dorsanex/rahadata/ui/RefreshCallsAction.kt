/*
 * Suspending refresh action that raises the refreshing flag, reloads the calls through load with
 * the shared states, and then clears the flag.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Call
import kotlinx.coroutines.CoroutineScope

internal class RefreshCallsAction(private val refreshing: MutableState<Boolean>,
    private val page: MutableIntState,
    private val filter: MutableState<String>,
    private val items: MutableState<List<Call>?>,
    private val total: MutableIntState,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        refreshing.value = true
        load(page, filter, items, total, error)
        // The flag clears only after load returns, so the indicator stays up for the whole reload.
        refreshing.value = false
    }
}
