/*
 * Checks the session's life on the device: a stored session, a token the server refuses, signing
 * out and switching account. Each case is judged by screen text, Api's static fields and the stub
 * hub's ready connections.
 */
package com.dorsanex.rahadata

import com.dorsanex.rahadata.data.Api
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.Db
import stubs.Hub
import stubs.Server

class SessionTest : AppTest() {
    @Test fun storedSessionStartsAtHome() {
        signIn()
        start()
        waitText("گفتگوها")
        // Hub.online only turns true after the hub handshake, so presence gets a longer wait than
        // the home screen.
        waitFor(20_000) { Hub.online(1, 1) }
    }

    @Test fun rejectedTokenReturnsToLogin() {
        signIn()
        // Forgetting every issued token makes the stored one unknown to the stub server.
        Server.tokens.clear()
        start()
        waitText("ورود به پنل پشتیبانی")
        assertNull(Api.token) // the refused session is ended on the device
    }

    @Test fun signOutClearsSessionAndPushToken() {
        MainActivity.pushToken = "device-1"
        signIn()
        // Registering the device row first lets the test see sign-out remove it.
        Server.db.devices += Db.Device(1, "device-1")
        start()
        waitText("بیشتر").performClick()
        // The sign-out row can lie below the visible area, so the scrollable list is scrolled to
        // it first.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("خروج از حساب"))
        waitText("خروج از حساب").performClick()
        waitText("ورود به پنل پشتیبانی")
        waitFor { Server.db.devices.none { it.token == "device-1" } }
        assertNull(Api.token)
        waitFor { !Hub.online(1, 1) }
    }

    @Test fun switchingAccountReconnectsOnTheOther() {
        signIn()
        start()
        waitText("بیشتر").performClick()
        waitText("تغییر حساب").performClick()
        waitText("فروشگاه دوم").performClick()
        waitText("گفتگوها")
        assertEquals(2, Api.accountId)
        waitFor(20_000) { Hub.online(2, 1) }
    }
}
