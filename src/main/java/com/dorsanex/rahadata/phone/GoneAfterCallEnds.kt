package com.dorsanex.rahadata.phone

import kotlinx.coroutines.delay

/**
 * When [state] reports no call, waits briefly and then calls [onGone].
 */
internal suspend fun goneAfterCallEnds(
    state: androidx.compose.runtime.State<Phone.CallState?>,
    onGone: () -> Unit,
) {
    if (state.value == null) {
        delay(300) // short pause before leaving the screen
        onGone()
    }
}
