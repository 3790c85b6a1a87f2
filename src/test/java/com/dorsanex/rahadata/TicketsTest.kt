/*
 * Exercises the tickets tab against the stub server: filtering, live reload and search on the
 * list, then one ticket's status, priority, assignee and internal reply, and its contact screen
 * with the SMS action. Changes made in the UI are checked in Server's ticket and comment data. The
 * SMS intent is checked in the shadow application's started activities.
 */
package com.dorsanex.rahadata

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Server

/** Ticket list, ticket screen, contact screen against the stand-in server. */
class TicketsTest : AppTest() {
    /**
     * Substring match, so any node that contains the text keeps the wait going.
     */
    private fun gone(text: String) = waitFor { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Waiting for a known ticket subject makes sure the list has loaded before the caller acts on
     * it.
     */
    private fun ticketsTab() { signIn(); start(); waitText("تیکت‌ها").performClick(); waitText("قطعی سامانه پرداخت") }

    /**
     * Waiting for the tab label to disappear confirms the list screen has been left, not just that
     * the reply field exists.
     */
    private fun openTicket1006() { ticketsTab(); waitText("قطعی سامانه پرداخت").performClick(); waitText("پاسخ خود را بنویسید"); gone("تیکت‌ها") }

    @Test fun filterRealtimeSearchEmpty() {
        ticketsTab()
        waitText("منتظر مشتری").performClick() // the chip; list rows come after it
        gone("قطعی سامانه پرداخت"); waitText("تأخیر در ارسال سفارش")
        Server.updateTicket(1006, status = "WaitingCustomer") // ticket.updated -> reload
        // The count is written with Persian digits.
        waitText("قطعی سامانه پرداخت"); waitText("۲ تیکت")
        ui.onNodeWithContentDescription("جستجو").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("zzz")
        waitText("تیکتی نیست")
    }

    @Test fun statusPriorityAssigneeInternalReply() {
        openTicket1006()
        ui.onNodeWithText("در حال انجام").performClick()
        waitFor { Server.ticket(1006).status == "InProgress" }
        ui.onNodeWithText("اولویت").performScrollTo().performClick(); waitText("زیاد").performClick()
        waitFor { Server.ticket(1006).priority == "High" }
        ui.onNodeWithText("مسئول").performScrollTo().performClick(); waitText("رضا").performClick()
        waitFor { Server.ticket(1006).assignee?.id == 2 }; waitText("رضا کریمی")
        // onNode fails unless exactly one toggleable node is on screen; the later check expects
        // the reply sent after this toggle to be stored as internal.
        ui.onNode(isToggleable()).performClick()
        ui.onNode(hasSetTextAction()).performTextInput("بررسی شد")
        ui.onNode(hasClickAction() and !isToggleable() and hasAnySibling(hasSetTextAction())).performClick() // send
        waitFor { Server.comments(1006).any { it.content == "بررسی شد" && it.internal } }
        // Scrolling the list to the reply shows it is rendered in the thread, not only stored on
        // the server.
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("بررسی شد"))
    }

    @Test fun contactFromTicketAndSms() {
        openTicket1006()
        ui.onNodeWithText("مشتری").performScrollTo().performClick()
        waitText("فروشگاه لیلا · رشت")
        ui.onNodeWithText("پیامک").performClick()
        val i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // Comparing as a pair checks the action and the sms URI in one assertion.
        assertEquals(Intent.ACTION_VIEW to "sms:09016667788", i.action to i.dataString)
    }
}
