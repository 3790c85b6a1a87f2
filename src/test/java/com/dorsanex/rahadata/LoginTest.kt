/*
 * Covers the login screen: the button is disabled while the fields are empty, good credentials
 * reach the conversation list and set Api.me, and a wrong password shows the server's error.
 */
package com.dorsanex.rahadata

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import com.dorsanex.rahadata.data.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun signsInThroughTheLoginScreen() {
        start()
        waitText("ورود به پنل پشتیبانی")
        ui.onNode(hasText("ورود") and hasClickAction()).assertIsNotEnabled()
        typeAndSend("agent@example.com", "pass1234")
        waitText("گفتگوها")
        assertEquals(1, Api.me?.id)
    }

    @Test fun wrongPasswordShowsTheServerError() {
        start()
        typeAndSend("agent@example.com", "nope")
        waitText("نادرست")
        // A refused login must leave no token behind.
        assertNull(Api.token)
    }
}
