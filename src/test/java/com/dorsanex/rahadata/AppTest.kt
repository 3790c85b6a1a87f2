/*
 * Prepares every app test. It runs under Robolectric with a Compose rule that launches no activity
 * itself. Server is started and reset before each test, and the process-wide Realtime and Phone
 * state is torn down after it. Tests sign in either directly with signIn or through the login
 * screen with typeAndSend, then call start to launch MainActivity. waitText and waitFor poll while
 * moving the paused main looper on.
 */
package com.dorsanex.rahadata

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.Phone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.RobolectricTestRunner
import stubs.Server

/** Base of the app tests: the stand-in server, a signed-in session when asked, and MainActivity. */
@RunWith(RobolectricTestRunner::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
abstract class AppTest {
    /**
     * Effects run on Dispatchers.Main.immediate. No activity exists until start() is called.
     */
    @get:Rule val ui = createEmptyComposeRule(effectContext = kotlinx.coroutines.Dispatchers.Main.immediate)
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun serve() {
        Server.start(); Server.reset(); Server.pointApp()
        // Robolectric runs no manifest providers: start Firebase's as Android would.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dorsanex.rahadata.firebaseinitprovider")
    }

    /**
     * Phone's reg and call are reset by hand because they live on Phone itself rather than on the
     * activity, and would otherwise carry into the next test.
     */
    @After fun end() { scenario?.close(); Realtime.stop(); Phone.reg.value = Phone.Reg.Off; Phone.call.value = null }

    /**
     * Signs in through Api without any UI, so a later start() opens the app already signed in.
     */
    fun signIn(email: String = "agent@example.com", password: String = "pass1234") = runBlocking { Api.login(email, password) }

    /** Types into the login screen's two fields and presses its button. */
    fun typeAndSend(email: String, password: String) {
        // Indexes 0 and 1 depend on the email field being composed before the password field.
        ui.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        ui.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        ui.onNode(hasText("ورود") and hasClickAction()).performClick()
    }

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitText(text: String, ms: Long = 10_000): SemanticsNodeInteraction {
        waitFor(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return ui.onAllNodesWithText(text, substring = true)[0]
    }

    // Each poll also moves Robolectric's paused clock on, so the app's delays (debounce, backoff) elapse.
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) = ui.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }
}
