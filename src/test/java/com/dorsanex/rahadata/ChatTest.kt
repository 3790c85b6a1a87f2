/*
 * Drives the chat screen end to end. Each test signs in, opens one conversation from the list and
 * waits for Realtime to connect. It then acts through the UI and checks both the screen and the
 * records kept by Server. Server-side changes such as contact typing, new messages or a refused
 * status change are injected through Server and Hub, and the tests check that the screen follows
 * them.
 */
package com.dorsanex.rahadata

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Realtime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Db
import stubs.Hub
import stubs.Server

/** The chat screen, opened from the conversation list, against the stand-in server. */
class ChatTest : AppTest() {
    private fun openConv1() {
        signIn(); start()
        waitText("ممنون، منتظرم").performClick()
        waitText("سفارش ۴۵۲۱ من هنوز نرسیده")
        // Waiting for the live connection first ensures that events pushed later in a test reach
        // the open screen.
        waitFor { Realtime.connected.value }
    }

    private fun menu(item: String) {
        ui.onNodeWithContentDescription("گزینه‌ها").performClick()
        waitText(item).performClick()
    }

    @Test fun opensMarksReadAndFollowsLiveEvents() {
        openConv1()
        // Opening the conversation must clear its unread count on the server.
        waitFor { Server.conv(1).unread == 0 }
        Server.contactTyping(1, true)
        waitText("در حال نوشتن…")
        Server.contactMessage(1, "بسته امروز رسید")
        waitText("بسته امروز رسید")
        // The typing indicator must disappear once the contact's message arrives.
        waitFor { ui.onAllNodes(hasText("در حال نوشتن…")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun sendsPrivateNoteWithAttachmentAndTyping() {
        openConv1()
        ui.onNodeWithText("پاسخ خود را بنویسید…").performTextInput("بررسی شد")
        // Typing into the reply box is enough on its own to report agent typing for this
        // conversation.
        waitFor { Hub.agentTyping[Server.conv(1).id] == true }
        // The only toggle on screen marks the reply as a private note, which m.private confirms
        // below.
        ui.onNode(isToggleable()).performClick()
        val uri = Uri.parse("content://test/doc.txt")
        ui.onNodeWithContentDescription("پیوست").performClick()
        // Robolectric shows no picker, so the test supplies the content URI's bytes and hands
        // RESULT_OK with that URI back to the activity that asked.
        scenario!!.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStream(uri, "hello".byteInputStream())
            val s = shadowOf(a)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        ui.onNodeWithContentDescription("ارسال").performClick()
        waitText("📎 file")
        val m = Server.messages(1).last()
        assertTrue(m.private && m.content == "بررسی شد" && m.attachments.size == 1)
        // After sending, agent typing must be reported as stopped.
        waitFor { Hub.agentTyping[Server.conv(1).id] == false }
    }

    @Test fun assignsChangesPriorityResolvesAndReopens() {
        openConv1()
        menu("ارجاع به …")
        waitFor { ui.onAllNodesWithText("رضا").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("رضا").performClick()
        // The picked agent must be stored as assignee 2. The next menu item assigns the signed-in
        // agent, id 1.
        waitFor { Server.conv(1).assignee?.id == 2 }
        menu("به عهده‌ام")
        waitFor { Server.conv(1).assignee?.id == 1 }
        menu("تغییر اولویت")
        waitText("فوری").performClick()
        waitText("اولویت را به «فوری» تغییر داد")
        assertEquals("Urgent", Server.conv(1).priority)
        ui.onNodeWithContentDescription("بستن گفتگو").performClick()
        // Both the server status and the success toast must appear before the reopen button is
        // looked for.
        waitFor { Server.conv(1).status == "Resolved" && ShadowToast.getTextOfLatestToast() == "گفتگو بسته شد" }
        waitFor { ui.onAllNodes(hasContentDescription("بازگشایی")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("بازگشایی").performClick()
        waitFor { Server.conv(1).status == "Open" }
    }

    @Test fun refusedResolveShowsTheServerErrorOnly() {
        // The override makes the status request fail with 409. The finally block clears
        // Server.routes so later tests get the normal routes.
        Server.routes["/api/a/1/conversations/1/status"] = { Server.err(409, "گفتگو قفل است") }
        try {
            openConv1()
            ui.onNodeWithContentDescription("بستن گفتگو").performClick()
            waitFor { ShadowToast.showedToast("گفتگو قفل است") }
            assertFalse(ShadowToast.showedToast("گفتگو بسته شد"))
        } finally { Server.routes.clear() }
    }

    @Test fun createsTicketAndOpensIt() {
        openConv1()
        menu("ایجاد تیکت")
        ui.onNodeWithText("موضوع").performTextInput("پیگیری ارسال")
        ui.onNodeWithText("ایجاد").performClick()
        waitFor { Db.tickets.last().subject == "پیگیری ارسال" }
        val t = Db.tickets.last()
        assertEquals(1, t.conversationDisplayId)
        // This title format matches TicketScreen's top bar, which shows the new ticket's screen
        // was opened.
        waitText("تیکت #${Fmt.num(t.number)}")
    }

    @Test fun summarisesAndSendsAsNote() {
        openConv1()
        menu("خلاصه با هوش مصنوعی")
        waitText("خلاصه: ")
        ui.onNodeWithText("ارسال به‌صورت یادداشت").performClick()
        waitFor { Server.messages(1).last().content?.startsWith("خلاصهٔ گفتگو:") == true }
        assertTrue(Server.messages(1).last().private)
        waitText("خلاصهٔ گفتگو:")
    }
}
