/*
 * Exercises the conversation list through one long scenario and one failure. The scenario covers
 * scope and status filters with their counts, and paging past a row moved by an unannounced
 * change. It also covers a live new conversation, the offline indicator after Realtime stops, and
 * counts that follow a search query.
 */
package com.dorsanex.rahadata

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Realtime
import org.junit.Test
import stubs.Server

/** The conversation list. */
class ConversationsTest : AppTest() {
    /**
     * A getter, so each use looks up the current scrollable list node again.
     */
    private val list get() = ui.onNode(hasScrollToIndexAction())

    @Test fun scopesPagingLiveReloadOfflineAndSearch() {
        signIn(); start()
        val mine = Server.db.convs.count { it.accountId == 1 && it.status == "Open" && it.assignee?.id == 1 }
        waitText("من · ${Fmt.num(mine)}")
        ui.onAllNodesWithText("همه")[0].performClick() // status: all
        waitText("همه · ").performClick()                // scope: all
        // Sorted by lastActivityAt ascending, so all.first() is the conversation with the oldest
        // activity and all[1] is the next oldest.
        val all = Server.db.convs.filter { it.accountId == 1 }.sortedBy { it.lastActivityAt }
        waitText("همه · ${Fmt.num(all.size)}")
        all[1].lastActivityAt = Server.db.now() // active again with no event: page 2 starts one row later
        list.performScrollToIndex(29)
        // Scrolling to the oldest conversation's row checks that paging still reached it despite
        // the shifted row.
        list.performScrollToNode(hasText("#${Fmt.num(all.first().displayId)} ·", substring = true))
        waitFor(20_000) { Realtime.connected.value }
        Server.newConversation(all.first().contact.id, "پیام زنده")
        // The list keeps its first visible row in place, so the new top row is scrolled to.
        waitFor { list.performScrollToIndex(0); ui.onAllNodesWithText("پیام زنده").fetchSemanticsNodes().isNotEmpty() }
        Realtime.stop()
        waitFor { ui.onAllNodes(androidx.compose.ui.test.hasContentDescription("اتصال زنده قطع است")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("جستجو").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("پیام زنده")
        waitText("همه · ${Fmt.num(1)}", 20_000) // counts follow the query
    }

    @Test fun failedLoadShowsItsErrorInTheEmptyState() {
        // The override fails the list request with 500, and its message must appear in the empty
        // state. The finally block restores the routes.
        Server.routes["/api/a/1/conversations"] = { Server.err(500, "پایگاه داده در دسترس نیست") }
        try {
            signIn(); start()
            waitText("پایگاه داده در دسترس نیست")
        } finally { Server.routes.clear() }
    }
}
