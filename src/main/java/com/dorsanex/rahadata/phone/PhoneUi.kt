/*
 * Provides a calling entry point for the UI and a dialer dialog built on it. rememberCaller
 * returns a lambda that cleans a number and routes it one of two ways. It goes to a tel: link
 * through open, or, when Phone.reg is Ready and microphone permission is held or granted, to
 * startCall, which dials through Phone and opens CallActivity. DialerDialog collects a number in a
 * text field and loads colleague agents from Api. It sends either the typed number or an agent's
 * extension through that same lambda and then dismisses itself. Persian and Arabic digits are
 * mapped to Latin both in toLatin and in the text field's input filter.
 */
package com.dorsanex.rahadata.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Agent
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.ui.Avatar
import com.dorsanex.rahadata.ui.Ltr
import com.dorsanex.rahadata.ui.Amber
import com.dorsanex.rahadata.ui.Green
import com.dorsanex.rahadata.ui.Muted
import com.dorsanex.rahadata.ui.open

/** تابع تماس را برمی‌گرداند. اگر SIP آماده نباشد یا کاربر اجازه‌ی میکروفون ندهد،
 *  شماره با شماره‌گیر سیستم باز می‌شود. */
@Composable
fun rememberCaller(): (String) -> Unit {
    val ctx = LocalContext.current
    // شمارهٔ منتظر گرفتن اجازه (null = هیچ تماسی معلق نیست)
    val pending = remember { mutableStateOf<String?>(null) }
    // The number stored in pending is read and cleared before acting, so a result arriving with
    // nothing pending is ignored and one stored number serves one result. A denied permission
    // falls back to a tel: link rather than dropping the call.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val n = pending.value ?: return@rememberLauncherForActivityResult
        pending.value = null
        if (granted) startCall(ctx, n) else open(ctx, "tel:$n")
    }
    // Keyed on ctx and launcher, so the same lambda is returned across recompositions while they
    // stay the same. The filter keeps digits, '+', '*' and '#', and isDigit also accepts Persian
    // and Arabic digits. For example, "۰۹۱۲-345" becomes "۰۹۱۲345", which startCall later turns
    // into "0912345".
    return remember(ctx, launcher) { { raw: String ->
        val n = raw.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
        when {
            // Registration is checked before permission, so no microphone prompt appears while
            // Phone.reg is anything other than Ready.
            Phone.reg.value != Phone.Reg.Ready -> open(ctx, "tel:$n")   // ثبت نشده → سیستمی
            // With permission already held the call starts at once; otherwise the number waits in
            // pending until the launcher result above arrives.
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED -> startCall(ctx, n)
            else -> { pending.value = n; launcher.launch(Manifest.permission.RECORD_AUDIO) }
        }
    } }
}

/**
 * Passes the Latin-digit number to Phone.dial, then brings up CallActivity. FLAG_ACTIVITY_NEW_TASK
 * lets startActivity work when c is not an Activity context.
 */
private fun startCall(c: Context, n: String) {
    // فارسی/عربی → اعداد لاتین (۰۹۱۲… → 09…)
    Phone.dial(c, toLatin(n)); c.startActivity(Intent(c, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** اعداد فارسی (۰۱۲۳۴۵۶۷۸۹) یا عربی (٠١٢٣٤٥٦٧٨٩) → لاتین؛ بقیهٔ نویسه‌ها دست‌نخورده. */
fun toLatin(s: String): String = s.map { ch ->
    when (ch.code) { in 0x06F0..0x06F9 -> '0' + (ch.code - 0x06F0); in 0x0660..0x0669 -> '0' + (ch.code - 0x0660); else -> ch }
}.joinToString("")

/** شماره‌گیر + همکاران برای تماس داخلی. */
@Composable
fun DialerDialog(onDismiss: () -> Unit) {
    // Calls from this dialog go through the same registration and permission checks as any other
    // rememberCaller user.
    val call = rememberCaller()
    val number = remember { mutableStateOf("") }
    val agents = remember { mutableStateOf<List<Agent>>(emptyList()) }
    // Runs once when the dialog enters composition. A failed request or parse becomes an empty
    // list through runCatching, which hides the colleagues section. Agents with no extension, or
    // with an extension equal to Phone.extension, are dropped.
    LaunchedEffect(Unit) {
        agents.value = (runCatching { Api.gson.fromJson<List<Agent>>(Api.raw("GET", Api.accountPath("agents")), object : TypeToken<List<Agent>>() {}.type) }.getOrNull() ?: emptyList())
            .filter { it.extension != null && it.extension != Phone.extension }
    }
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {},
        dismissButton = { TextButton(onDismiss) {} },
        title = {},
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Ltr {
                        // An empty number shows the muted label at 18sp; once digits exist they
                        // show at 24sp in the surface text color.
                        Text(number.value.ifEmpty { "شماره‌گیر" }, fontSize = if (number.value.isEmpty()) 18.sp else 24.sp, fontWeight = FontWeight.Bold, color = if (number.value.isEmpty()) Muted else MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(vertical = 8.dp))
                    }
                    // Backspace removes one trailing character and appears only when there is
                    // something to remove.
                    if (number.value.isNotEmpty()) IconButton({ number.value = number.value.dropLast(1) }) { Icon(Icons.Filled.Backspace, null, tint = Muted, modifier = Modifier.size(18.dp)) }
                }
                // Shown when Phone.canCallOut is false, warning that only internal extensions can
                // be reached.
                if (!Phone.canCallOut) Text("خط بیرونی وصل نیست؛ فقط داخلی\u200cها", color = Amber, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                // شمارهٔ گیر؛ فقط رقم/+ بپذیر و همهٔ رقم‌های فارسی/عربی را به لاتین برگردان
                Ltr {
                    // Each edit is rebuilt character by character: Persian and Arabic digits map
                    // to Latin, Latin digits and '+' stay, and anything else becomes null and is
                    // removed. For example, typing "۰٩a+1" yields "09+1". Unlike the
                    // rememberCaller filter, this field keeps no '*' or '#'.
                    TextField(
                        value = number.value,
                        onValueChange = { v ->
                            number.value = v.map { ch ->
                                when (ch.code) {
                                    in 0x06F0..0x06F9 -> '0' + (ch.code - 0x06F0)   // ۰-۹ فارسی
                                    in 0x0660..0x0669 -> '0' + (ch.code - 0x0660)   // ٠-٩ عربی
                                    in '0'.code..'9'.code, '+'.code -> ch
                                    else -> null
                                }
                            }.filterNotNull().joinToString("")
                        },
                        placeholder = { Text("۰۹۱۲…", color = Muted) },
                        singleLine = true, shape = RoundedCornerShape(10.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent))
                }
                Spacer(Modifier.height(12.dp))
                // Enabled only for a non-empty number. The dialog closes as soon as call returns,
                // including when call has only launched the permission request.
                Button(onClick = { call(number.value); onDismiss() }, modifier = Modifier
                    .fillMaxWidth().height(50.dp),
                    enabled = number.value.isNotEmpty(), shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) { Icon(Icons.Filled.Phone, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text("تماس") }
                if (agents.value.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text("همکاران", modifier = Modifier.fillMaxWidth(), color = Muted, fontSize = 12.sp)
                    // Each row calls the agent's extension; the !! relies on the LaunchedEffect
                    // filter having removed agents with a null extension.
                    agents.value.forEach { a ->
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .clickable { call(a.extension!!); onDismiss() }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Avatar(a.displayName ?: a.name, a.avatarUrl, 32.dp, a.id, a.online)
                            Spacer(Modifier.width(10.dp))
                            // The shown name falls back from displayName to name to an empty
                            // string.
                            Text(a.displayName ?: a.name ?: "", modifier = Modifier.weight(1f))
                            Text("داخلی " + Fmt.num(a.extension!!), color = Muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    )
}
