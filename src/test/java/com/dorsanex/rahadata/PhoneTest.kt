/*
 * Tests the in-app phone against SipPbx: registration and de-registration, outgoing and incoming
 * calls, and in-call controls. pump delivers recorded service intents to a single PhoneService
 * controller and launches CallActivity when it has been requested. until runs pump on every poll,
 * so service work and the call screen keep pace with the test's waits.
 */
package com.dorsanex.rahadata

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsanex.rahadata.phone.CallActivity
import com.dorsanex.rahadata.phone.Phone
import com.dorsanex.rahadata.phone.PhoneService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.webrtc.AudioTrack
import stubs.Server
import stubs.SipPbx

/** The in-app phone against the stand-in PBX; the test hands the service and call-screen intents on, as Android would. */
class PhoneTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Built on the first started service and then reused, so every later intent reaches the same
     * PhoneService instance.
     */
    private var svc: ServiceController<PhoneService>? = null
    /**
     * Set by pump when CallActivity is requested. Tests reset it to null so they can detect the
     * next launch.
     */
    private var call: ActivityScenario<CallActivity>? = null

    private fun pump() {
        // Idling first runs posted work, which may start further services or the call screen.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            (svc ?: Robolectric.buildService(PhoneService::class.java, i).create().also { svc = it }).withIntent(i).startCommand(0, 1)
        }
        val a = shadowOf(app).peekNextStartedActivity()
        if (a?.component?.className == CallActivity::class.java.name) call = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    private fun until(ms: Long = 10_000, cond: () -> Boolean) = waitFor(ms) { pump(); cond() }

    /** Signs in, opens More and turns the in-app phone on. */
    private fun phoneOn() {
        SipPbx.answerAfterMs = -1
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        signIn(); start()
        waitText("بیشتر").performClick()
        // The toggle may be off screen, so the first scrollable node is scrolled to it before the
        // click.
        ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(isToggleable())
        ui.onNode(isToggleable()).performClick()
        until { Phone.reg.value == Phone.Reg.Ready }
    }

    /** Dials an outside number from the Calls tab; the PBX answers. */
    private fun activeCall(): SipPbx.Leg {
        ui.onNodeWithText("تماس\u200cها").performClick()
        waitFor { ui.onAllNodesWithContentDescription("شماره\u200cگیر").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("شماره\u200cگیر").performClick()
        ui.onNode(hasSetTextAction()).performTextInput("09121234567")
        ui.onNodeWithText("تماس").performClick()
        // 180 is SIP Ringing: the PBX has received the INVITE, and the call screen is up before
        // the PBX answers.
        until { call != null && SipPbx.calls.isNotEmpty() && SipPbx.calls.last().status == 180 }
        waitText("در حال زنگ خوردن")
        SipPbx.pickUp(SipPbx.calls.last())
        until { Phone.call.value?.status == Phone.Status.Active }
        return SipPbx.calls.last()
    }

    /**
     * Reads the text of the last foreground notification. svc must already exist, so call this
     * only after pump has started the service.
     */
    private fun foregroundText() = shadowOf(svc!!.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * JUnit runs this before AppTest's end(). The pump after Phone.stop delivers any service
     * intent that stop issued before the service is destroyed.
     */
    @After fun off() { call?.close(); Phone.stop(app); pump(); svc?.destroy(); SipPbx.reset() }

    @Test fun phoneSwitchRegistersAndShowsRefusedCredentials() {
        phoneOn()
        waitText("داخلی ۱۰۱ آماده")
        assertTrue(Server.db.members.first { it.agentId == 1 && it.accountId == 1 }.voiceApp)
        assertTrue(SipPbx.registered("101") && SipPbx.last("REGISTER")!!.contains("Authorization: Digest"))
        val seen = mutableListOf<Phone.Reg>()
        // Records every reg state the collector observes, beginning with the current one.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { Phone.reg.collect { synchronized(seen) { seen += it } } }
        ui.onNode(isToggleable()).performClick() // off: the challenged de-REGISTER keeps expires 0
        // expires=0 asks the PBX to remove the binding. After the challenge, the request must
        // carry Digest credentials.
        until { SipPbx.last("REGISTER")!!.let { "Authorization: Digest" in it && "expires=0" in it } && !SipPbx.registered("101") }
        assertEquals(Phone.Reg.Off, Phone.reg.value)
        ui.onNode(isToggleable()).performClick()
        until { Phone.reg.value == Phone.Reg.Ready }
        watch.cancel() // the de-REGISTER's 200, with no binding left, is not taken as registered
        assertEquals(listOf(Phone.Reg.Ready, Phone.Reg.Off, Phone.Reg.Connecting, Phone.Reg.Ready), synchronized(seen) { seen.toList() })
        // Changing the password at the PBX and dropping the binding makes the next registration
        // fail authentication. That failure must surface as error text within 30 s.
        SipPbx.passwords["101"] = "reset-at-pbx"
        SipPbx.drop("101")
        waitText("نام کاربری یا رمز داخلی پذیرفته نشد", 30_000)
        assertFalse(SipPbx.registered("101"))
    }

    @Test fun outgoingCallFromDialerThenHangUp() {
        phoneOn()
        val leg = activeCall()
        // The dialled number must appear as the user part of the INVITE's request URI.
        assertTrue(SipPbx.last("INVITE")!!.startsWith("INVITE sip:09121234567@"))
        ui.onNodeWithContentDescription("قطع تماس").performClick()
        // Hanging up must end the PBX leg, clear Phone.call and return the service notification to
        // its idle text.
        until { leg.ended && Phone.call.value == null && foregroundText() == "روشن" } // the idle notification is back
        assertTrue(SipPbx.last("BYE") != null)
    }

    @Test fun incomingCallAnsweredEndsOnRemoteByeAndDeclined() {
        phoneOn()
        val leg = SipPbx.call("102", "101", "رضا")
        until { call != null }
        waitText("تماس ورودی"); waitText("رضا")
        ui.onNodeWithContentDescription("پاسخ").performClick()
        until { leg.answered && Phone.call.value?.status == Phone.Status.Active }
        SipPbx.hangup(leg)
        var finishing = false
        // Each poll advances the Compose clock by 100 ms. The test waits for both Phone.call to
        // clear and CallActivity to be finishing after the remote BYE.
        until { ui.mainClock.advanceTimeBy(100); call!!.onActivity { finishing = it.isFinishing }; Phone.call.value == null && finishing }
        // Clearing call lets the next until detect the second CallActivity launch.
        call!!.close(); call = null
        val declined = SipPbx.call("102", "101")
        until { call != null }
        waitText("تماس ورودی")
        ui.onNodeWithContentDescription("رد تماس").performClick()
        // 603 is SIP Decline: rejecting the call must send it to the caller and clear Phone.call.
        until { declined.status == 603 && Phone.call.value == null }
    }

    @Test fun muteSpeakerKeypadAndTimer() {
        phoneOn()
        activeCall()
        ui.onNodeWithContentDescription("بی\u200cصدا").performClick()
        until { Phone.call.value!!.muted }
        assertFalse(AudioTrack.last!!.enabled())
        ui.onNodeWithContentDescription("بلندگو").performClick()
        until { Phone.call.value!!.speaker }
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        ui.onNodeWithContentDescription("صفحه\u200cکلید").performClick()
        val before = SipPbx.dtmf
        ui.onNodeWithText("5").performClick()
        // The keypad digit must reach the PBX as DTMF, appended after any digits already recorded.
        until { SipPbx.dtmf == before + "5" }
        waitText("۰:۰۰")
        // The Compose clock moves 250 ms per poll until the starting timer text is gone. The call
        // must still be active afterwards.
        until { ui.mainClock.advanceTimeBy(250); ui.onAllNodesWithText("۰:۰۰").fetchSemanticsNodes().isEmpty() } // the timer moves on
        assertEquals(Phone.Status.Active, Phone.call.value?.status)
    }
}
