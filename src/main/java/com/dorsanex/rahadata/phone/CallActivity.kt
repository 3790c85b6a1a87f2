package com.dorsanex.rahadata.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.ui.Avatar
import com.dorsanex.rahadata.ui.Green
import com.dorsanex.rahadata.ui.Ltr
import com.dorsanex.rahadata.ui.Navy
import com.dorsanex.rahadata.ui.RahadataTheme
import com.dorsanex.rahadata.ui.Red

/** The call screen: incoming (answer/decline) or a call in progress (mute, speaker, keypad, timer, hang up). */
class CallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RahadataTheme { CallActivityContent(this) } }
    }

    fun answer() = Phone.answer(this)

    @Composable
    fun CallScreen(onAnswer: () -> Unit, onClose: () -> Unit) {
        val state = Phone.call.collectAsState()
        val c = state.value
        val tick = remember { mutableLongStateOf(System.currentTimeMillis()) }
        var keypad by remember { mutableStateOf(false) }
        var typed by remember { mutableStateOf("") }
        LaunchedEffect(c == null) { goneAfterCallEnds(state, onClose) }
        LaunchedEffect(c?.status) { tickWhileActive(state, tick) }
        val white = Color.White
        Column(Modifier.fillMaxSize().background(Navy).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(40.dp))
            Avatar(c?.name ?: c?.number, size = 96.dp)
            Spacer(Modifier.height(16.dp))
            Text(c?.name ?: Fmt.num(c?.number ?: ""), color = white, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            if (c?.name != null) Ltr { Text(Fmt.num(c.number), color = white.copy(alpha = 0.7f)) }
            Text(
                when (c?.status) {
                    Phone.Status.Incoming -> "تماس ورودی"
                    Phone.Status.Dialing -> "در حال شماره\u200cگیری…"
                    Phone.Status.Ringing -> "در حال زنگ خوردن…"
                    Phone.Status.Connecting, null -> "در حال اتصال…"
                    Phone.Status.Active -> Fmt.duration(((tick.longValue - (c.startedAt ?: tick.longValue)) / 1000).toInt().coerceAtLeast(0))
                    Phone.Status.Ended -> c.reason ?: "پایان تماس"
                },
                color = white.copy(alpha = 0.8f), modifier = Modifier.padding(top = 8.dp),
            )
            Spacer(Modifier.weight(1f))
            if (keypad && c?.status == Phone.Status.Active) {
                Ltr { Text(typed, color = white, fontSize = 22.sp) }
                listOf("123", "456", "789", "*0#").forEach { row ->
                    Ltr {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            row.forEach { k ->
                                TextButton({ typed += k; Phone.action(this@CallActivity, "dtmf") { putExtra("tone", k.toString()) } }) {
                                    Text(k.toString(), color = white, fontSize = 26.sp)
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (c?.status == Phone.Status.Incoming) {
                    Round(Icons.Filled.CallEnd, "رد تماس", Red) { Phone.hangup(this@CallActivity) }
                    Round(Icons.Filled.Call, "پاسخ", Green, onAnswer)
                } else {
                    Round(if (c?.muted == true) Icons.Filled.MicOff else Icons.Filled.Mic, "بی\u200cصدا", if (c?.muted == true) white.copy(alpha = 0.35f) else Color.Transparent) {
                        Phone.action(this@CallActivity, "mute")
                    }
                    Round(Icons.AutoMirrored.Filled.VolumeUp, "بلندگو", if (c?.speaker == true) white.copy(alpha = 0.35f) else Color.Transparent) {
                        Phone.action(this@CallActivity, "speaker")
                    }
                    Round(Icons.Filled.Dialpad, "صفحه\u200cکلید", if (keypad) white.copy(alpha = 0.35f) else Color.Transparent) { keypad = !keypad }
                    Round(Icons.Filled.CallEnd, "قطع تماس", Red) { if (c == null || c.status == Phone.Status.Ended) onClose() else Phone.hangup(this@CallActivity) }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    @Composable
    private fun Round(icon: ImageVector, label: String, background: Color, onClick: () -> Unit) =
        IconButton(onClick, Modifier.size(64.dp), colors = IconButtonDefaults.iconButtonColors(containerColor = background)) {
            Icon(icon, label, tint = Color.White, modifier = Modifier.size(30.dp))
        }
}
