package com.dorsanex.rahadata

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorsanex.rahadata.data.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {
    private fun typeAndSend(email: String, password: String) {
        ui.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        ui.onAllNodes(hasSetTextAction())[1].performTextInput(password)
        ui.onNode(hasText("ورود") and hasClickAction()).performClick()
    }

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
        assertNull(Api.token)
    }
}
