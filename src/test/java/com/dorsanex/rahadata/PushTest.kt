/*
 * Feeds RemoteMessages straight into a PushService set up by Robolectric, then reads the shadow
 * NotificationManager and the shadow application's started services to see what each push
 * produced. The link tests instead launch MainActivity with a "link" extra or an ACTION_VIEW web
 * URL and wait for screen text taken from the stub server's data. Whether a message push reaches
 * the tray depends on MainActivity.visible, so the push tests set it before pushing.
 */
package com.dorsanex.rahadata

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsanex.rahadata.phone.Phone
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Server

/** Pushes, tray notifications and the links they open. */
class PushTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every read asks the shadow for the notifications posted so far instead of
     * keeping one list from construction.
     */
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Each pair becomes a string entry in the message's data bundle; a repeated key keeps its last
     * value.
     */
    private fun push(vararg kv: Pair<String, String>) = Robolectric.setupService(PushService::class.java)
        .onMessageReceived(RemoteMessage(Bundle().apply { kv.forEach { (k, v) -> putString(k, v) } }))

    @Test fun hiddenAppGetsTrayNotificationsVisibleOneNone() {
        MainActivity.visible = false
        push("title" to "پیام تازه", "body" to "سلام", "link" to "/conversations/1", "tag" to "c1", "kind" to "message")
        push("title" to "پیام دوم", "body" to "باز هم", "link" to "/conversations/1", "tag" to "c1", "kind" to "message")
        // single() fails unless the two pushes sharing tag c1 left exactly one notification, and
        // it must carry the second push's text.
        val n = tray.single()
        assertEquals("messages", n.channelId)
        assertEquals(R.drawable.ic_stat, n.smallIcon.resId)
        assertEquals("باز هم", n.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
        assertEquals("/conversations/1", shadowOf(n.contentIntent).savedIntent.getStringExtra("link"))
        // A push with only tag and kind is expected to get the app name as its title; first is
        // used because the message notification is still in the tray.
        push("tag" to "t", "kind" to "ticket")
        val alert = tray.first { it.channelId == "alerts" }
        assertEquals("اپ نمونه", alert.extras.getString(NotificationCompat.EXTRA_TITLE))
        MainActivity.visible = true
        // With the activity visible this push must post nothing, so the count stays at the two
        // already shown.
        push("title" to "x", "tag" to "other")
        assertEquals(2, tray.size)
    }

    @Test fun callPushStartsOnlyAnEnabledPhone() {
        MainActivity.visible = false
        push("kind" to "call")
        // The phone is still disabled here, so no service may be started.
        assertNull(shadowOf(app).nextStartedService)
        // Clearing the record makes the next check see only what the second push started.
        Phone.setEnabled(app, true); shadowOf(app).clearStartedServices()
        push("kind" to "call")
        assertEquals("start", shadowOf(app).nextStartedService.action)
        assertEquals(0, tray.size)
        // Puts the setting back to disabled for the tests that follow.
        Phone.setEnabled(app, false)
    }

    @Test fun notificationTapAndWebLinkOpenTheirScreens() {
        signIn()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("link", "/conversations/1"))
        // The conversation screen is recognised by the newest message of conversation 1 in the
        // stub server.
        waitText(Server.messages(1).last().content!!)
        scenario!!.close()
        // The web link carries the ticket's number, not its id.
        val web = Uri.parse("https://app.portal.example/tickets/${Server.db.tickets[0].number}")
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, web).setClass(app, MainActivity::class.java))
        waitText(Server.db.tickets[0].subject)
    }

    @Test fun linkWhileSignedOutOpensAfterSignIn() {
        val web = Uri.parse("https://app.portal.example/tickets/${Server.db.tickets[0].number}")
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, web).setClass(app, MainActivity::class.java))
        // The link must wait behind the login screen and still open its ticket once sign-in
        // completes.
        waitText("ورود به پنل پشتیبانی")
        typeAndSend("agent@example.com", "pass1234")
        waitText(Server.db.tickets[0].subject)
    }

    @Test fun newTokenWhileSignedInIsRegistered() {
        signIn()
        Robolectric.setupService(PushService::class.java).onNewToken("fresh")
        // Registration is not awaited by onNewToken, so the test polls the stub database until the
        // token appears for agent 1.
        waitFor { Server.db.devices.any { it.token == "fresh" && it.agentId == 1 } }
    }
}
