/*
 * Shows the summary text in large type, scrolling vertically when it overflows.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * summary.value must be non-null here; the !! throws otherwise.
 */
@Composable
internal fun SummaryText(summary: MutableState<String?>) = Text(
    summary.value!!,
    Modifier.verticalScroll(rememberScrollState()),
    fontSize = 24.sp
)
