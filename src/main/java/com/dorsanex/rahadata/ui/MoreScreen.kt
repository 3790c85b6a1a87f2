/*
 * Shows one scrolling page with the user's account, in-app phone switch, seven-day stats,
 * shortcuts, notifications and support rows, plus two dialogs for VoIP setup and account
 * switching. MoreScreen keeps each piece of data in a MutableState and passes the holders
 * themselves, rather than their values, into buildMoreList through MoreScreenLazyListLambda, so
 * list items and dialogs read and write the same state. Loading runs in an effect keyed on
 * Api.accountId, and live Realtime events are collected into the same notes holder.
 * setAvailability and PhoneCard send each change to the server first and update local state only
 * after that call returns.
 */
package com.dorsanex.rahadata.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.PhoneInTalk
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Me
import com.dorsanex.rahadata.data.Membership
import com.dorsanex.rahadata.data.Notif
import com.dorsanex.rahadata.data.NotifList
import com.dorsanex.rahadata.data.Overview
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

@Composable
fun MoreScreen(nav: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // me and account start from the values already cached in Api, so the first frame has content
    // before the refresh below finishes; each holder is paired with a delegated var so writes from
    // closures land in the holder given to the list.
    val meS = remember { mutableStateOf(Api.me) }; var me by meS
    val accountS = remember { mutableStateOf(Api.account) }; var account by accountS
    // null means not loaded yet, and buildMoreList shows a spinner for it; an empty list instead
    // shows the "no notifications" text.
    val notesS = remember { mutableStateOf<List<Notif>?>(null) }; var notes by notesS
    // Stays null when the report request fails, and buildMoreList then leaves the stats card out
    // entirely.
    val statsS = remember { mutableStateOf<Overview?>(null) }; var stats by statsS
    // Holds a (url, extension) pair; any non-null value opens the VoIP setup dialog below, and
    // setting it back to null closes it.
    val phoneS = remember { mutableStateOf<Pair<String, String?>?>(null) }; var phone by phoneS
    val switchingS = remember { mutableStateOf(false) }; var switching by switchingS

    // Restarts whenever the account id read here differs from the previous composition, so
    // switching account reloads the session, notifications and stats.
    LaunchedEffect(Api.accountId) {
        // A failed refresh is swallowed, and me and account keep their cached values.
        runCatching { Api.refreshSession(); me = Api.me; account = Api.account }
        notes = runCatching {
            // A failed request or a null items field both become an empty list, so the spinner
            // always ends, even on error.
            Api.gson.fromJson<NotifList>(Api.raw("GET", Api.accountPath("notifications")), NotifListTypeToken().type).items ?: emptyList()
        }.getOrDefault(emptyList())
        // Marking read happens only after the list is fetched, so the items just shown are the
        // ones cleared; any failure here is ignored.
        runCatching { Api.send(Api.accountPath("notifications/read")) }
        stats = runCatching {
            // days=7 asks for the last seven days; getOrNull keeps stats null on any error.
            Api.gson.fromJson<Overview>(Api.raw("GET", Api.accountPath("reports/overview") + "?days=7"), OverviewTypeToken().type)
        }.getOrNull()
    }

    // اعلان‌های زنده را هم بشنو
    LaunchedEffect(Unit) {
        // Runs once for the life of the screen, independent of account switches.
        Realtime.events.collect(NotesFlowCollector(notesS))
    }

    // Nine holders are passed so the list content can read and change the same state the dialogs
    // below use.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
        content = MoreScreenLazyListLambda(meS, accountS, switchingS, scope, context, statsS, nav, phoneS, notesS))

    // دیالوگ پیکربندی VoIP (خارج از LazyColumn)
    phone?.let { (url, ext) ->
        AlertDialog(onDismissRequest = { phone = null }, confirmButton = { TextButton({ phone = null }) { Text("بستن") } },
            dismissButton = { TextButton({ copy(context, url); toast(context, "پیوند کپی شد") }) { Text("کپی لینک") } },
            title = { Text("داخلی ${Fmt.num(ext ?: "")} روی گوشی") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("۱. اپ Linphone را از بازار یا گوگل\u200cپلی نصب کنید.\n۲. در Linphone: «دستیار» ← «پیکربندی از راه دور» (Fetch remote configuration).\n۳. این پیوند را آن\u200cجا بچسبانید:", lineHeight = 24.sp)
                    Ltr { UrlTextContent(url)() }
                    Text("تماس\u200cهای خط و داخلی شما از آن پس روی گوشی زنگ می\u200cخورد و در رها دیتا ثبت می\u200cشود.", color = Muted, fontSize = 12.sp)
                }
            })
    }

    // دیالوگ تعویض حساب بین عضویت‌های فعال (مولتی‌تننت)
    if (switching) {
        // confirmButton is empty, so the dialog closes only by dismissing it or by picking an
        // account.
        AlertDialog(onDismissRequest = { switching = false }, confirmButton = {}, title = { Text("انتخاب حساب") },
            text = {
                Column {
                    // Bold marks the membership whose id equals Api.accountId as current;
                    // tapping any row, including the current one, reconnects and returns home.
                    Api.accounts.forEach { m ->
                        TextButton(onClick = {
                            switching = false
                            Api.accountId = m.id
                            account = m
                            // اتصال زنده با حساب تازه از نو برقرار می‌شود
                            Realtime.stop()
                            Realtime.start()
                            nav.navigate("home") { popUpTo(0) }
                        }, modifier = Modifier.fillMaxWidth()) { MembershipNameContent(m)(this) }
                    }
                }
            })
    }
}

/**
 * Builds the items in a fixed order: account, phone card, optional stats, shortcuts, notification
 * header and rows, then support and footer. stats and notes are read once here, so the list
 * reflects their values at the time this runs.
 */
fun buildMoreList(meS: MutableState<Me?>, accountS: MutableState<Membership?>, switchingS: MutableState<Boolean>, scope: CoroutineScope, context: Context,
    statsS: MutableState<Overview?>, nav: NavHostController, phoneS: MutableState<Pair<String, String?>?>, notesS: MutableState<List<Notif>?>, list: LazyListScope) = with(list) {
    val stats by statsS; val notes by notesS
    // حساب کاربری
    item { MoreScreenItem().Content(meS, accountS, switchingS, scope, context) }
    // تلفن داخل اپ
    item { PhoneCard() }
    // آمار کارکرد
    stats?.let { s -> item { OverviewCard().Content(s) } }
    // میانبرها
    item { MoreSectionItem(scope, context, nav, phoneS)(this) }
    // اعلان‌ها
    item { Text("اعلان‌ها", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp)) }
    // The three branches cover loading (null), empty and loaded. At most 50 notifications are
    // shown, keyed by id so rows keep their identity when live events change the list.
    if (notes == null) item { CircularProgressIndicator(Modifier.padding(8.dp)) }
    else if (notes!!.isEmpty()) item { Text("اعلانی وجود ندارد", color = Muted, modifier = Modifier.padding(8.dp)) }
    else notes!!.take(50).let { l -> items(l.size, ItemsKeySelector({ it.id }, l), ItemsContentTypeSelector({ null }, l)) { NotifItemContent(l, nav)(this, it) } }

    // پشتیبانی
    item {
        SectionCard(null) {
            // Opens the mail app with the address prefilled; open() shows a toast if no app
            // handles mailto.
            MenuRow(Icons.AutoMirrored.Outlined.HelpOutline, "پشتیبانی و ارتباط با مدیریت", "support@helpdesk.example") {
                open(context, "mailto:support@helpdesk.example")
            }
            HorizontalDivider()
            // Its click handler does nothing, so the row only displays BuildConfig.VERSION_NAME.
            MenuRow(Icons.Outlined.Code, "نسخه", com.dorsanex.rahadata.BuildConfig.VERSION_NAME) {}
        }
    }
    // Last item of the list.
    item { VersionFooterItem(context)(this) }
}

// تغییر وضعیت دسترس‌پذیری نماینده
fun setAvailability(scope: CoroutineScope, context: Context, accountS: MutableState<Membership?>, value: String) = scope.launch {
    // Sends the new availability, then refreshes the session so account holds the server's copy
    // rather than a locally patched one.
    var account by accountS
    try {
        // A failure skips the refresh, leaves account unchanged and shows the exception message as
        // a toast, or an empty toast if it has none. Cancellation is rethrown so that leaving the
        // screen does not show an error.
        Api.send(Api.accountPath("agents/availability"), mapOf("availability" to value))
        Api.refreshSession()
        account = Api.account
    } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(context, e.message ?: "") }
}

@Composable
fun RowScope.Stat(label: String, value: String) {
    // weight(1f) gives every Stat in the same Row an equal share of the width, which is why it
    // needs a RowScope receiver.
    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Bg).padding(12.dp)) {
        Text(label, color = Muted, fontSize = 12.sp)
        Text(value, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = Navy)
    }
}

@Composable
fun MenuRow(icon: ImageVector, title: String, sub: String?, color: Color = Ink, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // With the default Ink color the icon is tinted Navy; any other color, for example Red,
        // tints both the icon and the title.
        Icon(icon, null, tint = if (color == Ink) Navy else color)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = color)
            // When sub is null the subtitle line is left out.
            sub?.let { Text(it, color = Muted, fontSize = 12.sp) }
        }
    }
}

private fun copy(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "rahadata" is the clip's label, and the copied text is the pasted value.
    cm.setPrimaryClip(ClipData.newPlainText("rahadata", text))
}

// روشن/خاموش کردن تلفن داخل اپ روی همین گوشی
@Composable
private fun PhoneCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The switch state starts from the device's stored setting, while the registration status
    // comes live from Phone's flows.
    var on by remember { mutableStateOf(Phone.enabled(context)) }
    var busy by remember { mutableStateOf(false) }
    val reg by Phone.reg.collectAsState()
    val regError by Phone.regError.collectAsState()

    // وضعیت را اول روی سرور و بعد روی گوشی ثبت می‌کند
    fun set(v: Boolean) {
        // busy disables the switch so a second toggle cannot start while a request is in flight.
        busy = true
        scope.launch {
            try {
                // The server call comes first; if it throws, Phone.setEnabled and on are skipped,
                // so the switch stays in its old position.
                Api.send(Api.accountPath("voice/app"), mapOf("enabled" to v))
                Phone.setEnabled(context, v)
                on = v
            } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(context, e.message ?: "") }
            // Cleared after success or after the error toast, so the switch can be used again.
            busy = false
        }
    }

    // Only the microphone grant decides the result; a denied notification permission does not stop
    // the phone from turning on.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true) {
            set(true)
        } else toast(context, "برای تماس، اجازه\u0654 میکروفون لازم است")
    }

    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.PhoneInTalk, null, tint = Navy)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("تلفن داخل اپ", fontWeight = FontWeight.Bold)
                Text("تماس\u200cهای داخلی شما روی همین گوشی زنگ می\u200cخورد و از خط شرکت تماس می\u200cگیرید", color = Muted, fontSize = 12.sp)
            }
            Switch(checked = on, enabled = !busy, onCheckedChange = { v ->
                if (v) {
                    val needed = buildList {
                        add(Manifest.permission.RECORD_AUDIO)
                        // POST_NOTIFICATIONS became a runtime permission at API 33, so it is
                        // requested only from that version upward.
                        if (Build.VERSION.SDK_INT >= 33) add("android.permission.POST_NOTIFICATIONS")
                    }.toTypedArray()
                    // Turning on always goes through the permission request, and set(true) runs
                    // from its callback. Turning off calls set(false) directly.
                    perm.launch(needed)
                } else {
                    set(false)
                }
            })
        }
        // Status lines appear only while the phone is switched on.
        if (on) {
            Spacer(Modifier.height(8.dp))
            // Maps each of the four registration states to a dot color and a hint. In the Error
            // state the message from regError is used when present, otherwise a generic failure
            // text.
            val (dot, hint) = when (reg) {
                Phone.Reg.Ready -> Green to "وصل · داخلی ${Fmt.num(Phone.extension ?: "")} آماده\u0654 دریافت تماس"
                Phone.Reg.Connecting -> Amber to "در حال اتصال…"
                Phone.Reg.Error -> Red to (regError ?: "اتصال برقرار نشد")
                Phone.Reg.Off -> Color(0xFF94A3B8) to "خاموش"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                Spacer(Modifier.width(6.dp))
                Text(hint, fontSize = 12.sp, color = if (reg == Phone.Reg.Error) Red else Muted)
            }
            // Tells the user how to remove battery restrictions for the app if calls are missed.
            Text("اگر گوشی تماسی را از دست داد: «تنظیمات گوشی ← برنامه\u200cها ← رها دیتا ← باتری ← بدون محدودیت».", color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
