package com.dorsanex.rahadata

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Notif
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.Phone
import com.dorsanex.rahadata.ui.CallsScreen
import com.dorsanex.rahadata.ui.ChatScreen
import com.dorsanex.rahadata.ui.ContactScreen
import com.dorsanex.rahadata.ui.ConversationsScreen
import com.dorsanex.rahadata.ui.LoginScreen
import com.dorsanex.rahadata.ui.MoreScreen
import com.dorsanex.rahadata.ui.NotifLinkAction
import com.dorsanex.rahadata.ui.RahadataTheme
import com.dorsanex.rahadata.ui.Tab
import com.dorsanex.rahadata.ui.TicketScreen
import com.dorsanex.rahadata.ui.TicketsScreen

private val tabs = listOf(
    Tab("conversations", "گفتگوها", Icons.Outlined.Forum),
    Tab("tickets", "تیکت‌ها", Icons.Outlined.ConfirmationNumber),
    Tab("calls", "تماس‌ها", Icons.Outlined.Call),
    Tab("more", "بیشتر", Icons.Outlined.Menu),
)

/** The app's root: theme, the login gate and every route. */
@Composable
fun RahaRoot() = RahadataTheme {
    val nav = rememberNavController()
    val ctx = LocalContext.current
    LaunchedEffect(Unit) {
        // The token was refused: the session ends on this device (the server is not asked), as sign-out does.
        Api.signedOut.collect {
            Realtime.stop()
            if (Phone.enabled(ctx)) Phone.setEnabled(ctx, false)
            Api.clear()
            nav.navigate("login") { popUpTo(0) }
        }
    }
    val link by MainActivity.deepLink.collectAsState()
    val entry by nav.currentBackStackEntryAsState()
    // A pending link opens once a session exists; signed out it waits for the sign-in (its move to home).
    LaunchedEffect(link, entry) {
        val l = link ?: return@LaunchedEffect
        if (Api.token == null) return@LaunchedEffect
        MainActivity.deepLink.value = null
        NotifLinkAction(Notif(0, null, null, null, l, null, null), nav)()
    }
    NavHost(nav, startDestination = if (Api.token != null) "home" else "login") {
        composable("login") { LoginScreen(nav) }
        composable("home") { Home(nav) }
        composable("chat/{displayId}") { ChatScreen(nav, it.arguments!!.getString("displayId")!!.toInt()) }
        composable("ticket/{number}") { TicketScreen(nav, it.arguments!!.getString("number")!!.toInt()) }
        composable("contact/{id}") { ContactScreen(nav, it.arguments!!.getString("id")!!.toInt()) }
    }
}

@Composable
private fun Home(nav: NavHostController) {
    var tab by rememberSaveable { mutableStateOf(tabs[0].key) }
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEach { t ->
                NavigationBarItem(selected = tab == t.key, onClick = { tab = t.key },
                    icon = { Icon(t.icon, null) }, label = { Text(t.label) })
            }
        }
    }) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            when (tab) {
                "conversations" -> ConversationsScreen(nav)
                "tickets" -> TicketsScreen(nav)
                "calls" -> CallsScreen(nav)
                else -> MoreScreen(nav)
            }
        }
    }
}
