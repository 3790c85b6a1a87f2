/*
 * Holds one tab's key, display label and icon.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(val key: String, val label: String, val icon: ImageVector)
