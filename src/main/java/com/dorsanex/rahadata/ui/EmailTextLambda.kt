/*
 * Renders the email from the shared Me state as small muted text, reading the state on each
 * composition.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.dorsanex.rahadata.data.Me

internal class EmailTextLambda(private val me: MutableState<Me?>) {
    @Composable
    operator fun invoke() {
        // A null Me falls back to an empty string.
        val email = me.value?.email ?: ""
        Text(email, color = Muted, fontSize = 12.sp)
    }
}
