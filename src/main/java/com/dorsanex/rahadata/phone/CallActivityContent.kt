/*
 * Renders CallScreen with the activity's answer reference and a finish callback.
 */
package com.dorsanex.rahadata.phone

import androidx.compose.runtime.Composable

@Composable
internal fun CallActivityContent(activity: CallActivity) {
    activity.CallScreen(
        activity::answer,
        { activity.finish() },
    )
}
