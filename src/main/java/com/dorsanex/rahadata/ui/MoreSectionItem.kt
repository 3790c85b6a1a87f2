/*
 * Renders one lazy-list item: a card of menu rows for Linphone calling, the help center,
 * admin-only settings, the web panel and sign-out. The web rows pass URLs built from Api.accountId
 * to open, while the Linphone and sign-out rows launch coroutines in the supplied scope. Sign-out
 * runs in a fixed order: turn off the in-app phone if it is enabled, drop this device's push token
 * on the server, stop Realtime, clear Api, then go to login.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.MainActivity
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.Phone
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Implements the composable item lambda so an instance can be handed straight to a lazy list item;
 * phone is shared mutable state that is passed on to loadMobile.
 */
internal class MoreSectionItem(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val nav: NavHostController,
    private val phone: MutableState<Pair<String, String?>?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionCard(null) {
            // The click launches loadMobile as a coroutine in scope, passing ctx and the shared
            // phone state.
            MenuRow(
                Icons.Outlined.PhoneAndroid,
                "اتصال به Linphone",
                "به\u200cجای تلفن داخل اپ، با اپ Linphone",
                onClick = { scope.launch { loadMobile(ctx, phone) } },
            )
            MenuRow(
                Icons.Outlined.MenuBook,
                "مرکز راهنما",
                "مقاله‌های پایگاه دانش",
                onClick = { open(ctx, "https://app.helpdesk.example/help/${Api.accountId}") },
            )
            // This row appears only for admins; it is decided on each recomposition from
            // Api.isAdmin.
            if (Api.isAdmin) {
                MenuRow(
                    Icons.Outlined.Settings,
                    "تنظیمات مجموعه",
                    "صندوق‌ها، کارشناسان، اتوماسیون… (نسخهٔ وب)",
                    onClick = { open(ctx, "https://app.helpdesk.example/a/${Api.accountId}/settings") },
                )
            }
            MenuRow(
                Icons.AutoMirrored.Outlined.OpenInNew,
                "پنل وب",
                "app.helpdesk.example",
                onClick = { open(ctx, "https://app.helpdesk.example/a/${Api.accountId}/conversations") },
            )
            MenuRow(
                Icons.AutoMirrored.Outlined.Logout,
                "خروج از حساب",
                null,
                Red,
                onClick = {
                    scope.launch {
                        // اگر تلفن داخل اپ فعال است، اول روی سرور و بعد روی دستگاه خاموشش کن.
                        if (Phone.enabled(ctx)) {
                            // runCatching swallows a failed server call so the local disable below
                            // still happens and sign-out carries on.
                            runCatching { Api.send(Api.accountPath("voice/app"), mapOf("enabled" to false)) }
                            Phone.setEnabled(ctx, false)
                        }
                        // توکن پوش این دستگاه را از سرور پاک کن
                        MainActivity.pushToken?.let { tok ->
                            runCatching {
                                // Posts {"token": tok} as UTF-8 JSON, and any failure is ignored
                                // so a missing network cannot block sign-out; the call is skipped
                                // when no push token is known.
                                Api.raw(
                                    "POST", "/api/auth/devices/remove",
                                    Api.gson.toJson(mapOf("token" to tok)).toRequestBody("application/json; charset=utf-8".toMediaType()),
                                    true,
                                )
                            }
                        }
                        // Local teardown comes only after the server calls above, so those
                        // requests go out before Realtime is stopped and Api state is cleared.
                        Realtime.stop()
                        Api.clear()
                        // popUpTo(0) clears the back stack so Back cannot return to signed-in
                        // screens.
                        nav.navigate("login") { popUpTo(0) }
                    }
                },
            )
        }
    }
}
