/*
 * Wraps a URL string in an object that is itself a no-argument composable function. It can
 * therefore be passed wherever such content is expected.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a URL as small navy text on a rounded light background.
 */
class UrlTextContent(private val url: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clip runs before background so the fill is rounded, and padding comes last so it spaces
        // the text inside the tinted area.
        Text(
            url,
            color = Navy,
            fontSize = 11.sp,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF1F5F9))
                .padding(8.dp),
        )
    }
}
