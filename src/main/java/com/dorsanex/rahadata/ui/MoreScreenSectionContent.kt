/*
 * Draws the profile-and-status section of the "more" screen as composable content that a caller
 * runs inside a column. The caller owns the three MutableState holders. This code reads the user
 * and account from them and sets the switching flag to true when the switch button is tapped. It
 * passes the account state, scope and context to setAvailability, so a status change flows back
 * through shared state and redraws the chips.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Me
import com.dorsanex.rahadata.data.Membership
import kotlinx.coroutines.CoroutineScope

internal class MoreScreenSectionContent(
    private val meState: MutableState<Me?>,
    private val accountState: MutableState<Membership?>,
    private val switchingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        val me by meState
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar takes the same display-name-then-name fallback as the title. It gets id 0
            // while the user is still null, so it can render before data arrives.
            Avatar(me?.displayName ?: me?.name, me?.avatarUrl, 52.dp, me?.id ?: 0)
            Spacer(Modifier.width(12.dp))
            // Weight 1 makes this column take the row's leftover width, which pushes the optional
            // switch button to the trailing edge.
            Column(Modifier.weight(1f)) {
                Text(me?.displayName ?: me?.name ?: "", style = MaterialTheme.typography.titleMedium)
                // Email text is wrapped in Ltr so an address keeps left-to-right order inside the
                // surrounding layout.
                Ltr { EmailTextLambda(meState)() }
                // Reading through the delegate inside composition makes this text recompose
                // whenever accountState is replaced.
                val account by accountState
                Text(account?.name ?: "", color = TealDark, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            // The switch button appears only when Api.accounts holds two or more entries. With one
            // account there is nothing to switch to.
            if (Api.accounts.size > 1) {
                TextButton(onClick = { switchingState.value = true }) { Text("تغییر حساب") }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("وضعیت من", color = Muted, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each key-label pair becomes an equal-width chip. A chip is selected only when the
            // account's availability equals its key, so a null account leaves every chip
            // unselected.
            Fmt.availability.forEach { (key, label) ->
                val sel = accountState.value?.availability == key
                // Keys other than "Online" and "Busy" all share one fixed dot color.
                val dotColor = when (key) {
                    "Online" -> Green
                    "Busy" -> Amber
                    else -> Color(0xFF94A3B8)
                }
                // Tapping a chip passes its key to setAvailability. The highlight changes only
                // once accountState is updated.
                Row(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) Color(0xFFEEF3FB) else Bg)
                        .clickable { setAvailability(scope, ctx, accountState, key) }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
                    Spacer(Modifier.width(6.dp))
                    Text(label, color = if (sel) Navy else Muted, fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        // A fixed note is shown under the chips.
        Text("گفتگوی تازه فقط به کارشناس «آنلاین» سپرده می\u200cشود.", color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
