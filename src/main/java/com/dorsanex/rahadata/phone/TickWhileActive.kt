package com.dorsanex.rahadata.phone

import kotlinx.coroutines.delay

/** Updates [tick] with the current time once a second for as long as the
 *  call in [state] is Active. */
internal suspend fun tickWhileActive(
    state: androidx.compose.runtime.State<Phone.CallState?>,
    tick: androidx.compose.runtime.MutableLongState,
) {
    while (state.value?.status == Phone.Status.Active) {
        tick.longValue = System.currentTimeMillis()
        delay(1_000)
    }
}
