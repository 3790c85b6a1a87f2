/*
 * Draws the playback icon for one call row, reading the shared playing state to choose stop or
 * play.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Call

internal class PlayPauseIcon(
    private val call: Call,
    private val playing: MutableState<Long?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Stop shows only when playing holds this call's id, and null or any other id shows play,
        // so one shared state marks at most one row.
        Icon(
            if (playing.value == call.id) Icons.Outlined.StopCircle else Icons.Outlined.PlayCircle,
            "\u067e\u062e\u0634 \u0636\u0628\u0637",
            tint = Navy,
        )
    }
}
