/*
 * Back arrow for the chat screen's top bar that leaves the screen by popping the navigation stack.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
internal fun ChatScreenBackButton(
    nav: NavHostController,
) {
    // popBackStack returns false and changes nothing when no entry is left to pop, and that result
    // is ignored here.
    IconButton(onClick = { nav.popBackStack() }) {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            null,
            Modifier.size(22.dp)
        )
    }
}
