/*
 * Releases the player when the effect leaves composition and ignores any exception that release
 * throws.
 */
package com.dorsanex.rahadata.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

fun DisposableEffectScope.releaseOnDispose(player: MediaPlayer): DisposableEffectResult =
    onDispose { runCatching { player.release() } }
