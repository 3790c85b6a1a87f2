package com.dorsanex.rahadata

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.phone.Phone
import org.junit.Test
import stubs.Db
import stubs.Hub
import stubs.Server

/** Calls history, the More screen, the in-app phone switch. */
class CallsMoreTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Signing in before launch lets the app open past the login screen.
     */
    private fun tab(label: String) { signIn(); start(); waitText(label).performClick() }
    private fun scrollTo(t: String) = ui.onNode(hasScrollAction()).performScrollToNode(hasText(t, substring = true)).let { waitText(t) }
    /**
     * first throws if there is no member for agent 1 in account 1.
     */
    private fun member() = Server.db.members.first { it.accountId == 1 && it.agentId == 1 }

    @Test fun callsFilterAndReloadOnCallEnded() {
        tab("تماس‌ها")
        val all = Server.db.calls.count { it.accountId == 1 }
        waitText("${Fmt.num(all)} تماس")
        val c = Server.db.calls.first { it.accountId == 1 } // recorded with no event: page 2 starts one call later
        Server.db.calls += Db.Call(Db.next(), c.direction, c.status, c.from, c.to, Db.now(), 1, c.agent, c.contact, null, c.inbox, null, 1)
        val list = ui.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(39) // the end of page 1 loads page 2
        // Retries until enough rows have loaded for the scroll to index all - 1 to succeed.
        waitFor { runCatching { list.performScrollToIndex(all - 1) }.isSuccess }
        list.performScrollToIndex(39) // the last call of page 1 above the first of page 2: each listed once
        waitText("${Fmt.num(all + 1)} تماس") // page 2 brought the new total
        ui.onAllNodesWithText("بی‌پاسخ")[0].performClick()
        val missed = Server.db.calls.count { it.accountId == 1 && it.status == "Missed" }
        waitText("${Fmt.num(missed)} تماس")
        Server.endCall(status = "Missed", number = "09121234567") // call.ended -> reload
        waitText("${Fmt.num(missed + 1)} تماس")
    }

    @Test fun moreAvailabilityOverviewNotifications() {
        tab("بیشتر")
        waitText("agent@example.com")
        waitText("مشغول").performClick()
        // The tap goes to the server; this polls until the member record changes.
        waitFor { member().availability == "Busy" }
        waitFor { Server.db.notifs.filter { it.agentId == 1 }.all { it.readAt != null } } // marked read
        scrollTo("\u0647\u0641\u062a\u0647\u0654 \u0627\u062e\u06cc\u0631")
        val n = Server.notify(1, "اعلان تازه", "/tickets/1001") // live, prepended
        Hub.publish(1, "notification", n, 1) // the same one again, as when the fetch brought it too
        Server.notify(1, "اعلان دوم")
        scrollTo("اعلان دوم")
        scrollTo("اعلان تازه").performClick()
        waitText("دستگاه خاموش می\u200cشود")
    }

    @Test fun phoneSwitchOffTellsServerThenDevice() {
        // The local switch and the server flag both start on, so the test can watch each of them
        // turn off.
        Phone.setEnabled(app, true); member().voiceApp = true
        tab("بیشتر")
        waitText("خاموش") // registration status shown while the switch is on
        ui.onNode(isToggleable()).performClick()
        // Waits until both flags are off.
        waitFor { !member().voiceApp && !Phone.enabled(app) }
        waitFor { ui.onAllNodesWithText("خاموش").fetchSemanticsNodes().isEmpty() }
    }
}
