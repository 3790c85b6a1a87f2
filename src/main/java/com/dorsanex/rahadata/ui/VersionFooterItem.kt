/*
 * Footer item that shows the installed app version, read from the package manager and formatted
 * with Fmt.num, as small muted full-width text.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorsanex.rahadata.data.Fmt

internal class VersionFooterItem(private val ctx: Context) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // نسخهٔ واقعی برنامه (از manifest)
        val ver = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        Text(
            "اپ نمونه · نسخهٔ ${Fmt.num(ver ?: "")}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            color = Muted,
            fontSize = 11.sp,
        )
    }
}
