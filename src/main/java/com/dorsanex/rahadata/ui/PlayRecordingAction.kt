/*
 * Click action that passes the shared player, the playing state and the context to play for one
 * call.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.dorsanex.rahadata.data.Call

internal class PlayRecordingAction(
    private val call: Call,
    private val player: MediaPlayer,
    private val playing: MutableState<Long?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        play(player, playing, context, call)
    }
}
