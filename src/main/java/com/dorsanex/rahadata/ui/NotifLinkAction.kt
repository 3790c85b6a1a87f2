/*
 * Maps a notification's link to an in-app chat or ticket screen; a null link or one with no match
 * does nothing.
 */
package com.dorsanex.rahadata.ui

import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Notif

internal class NotifLinkAction(private val n: Notif, private val nav: NavHostController) : () -> Unit {
    override operator fun invoke() {
        // For example, "/tickets/42" navigates to ticket/42.
        val m = Regex("/(conversations|tickets)/(\\d+)").find(n.link ?: "")
        if (m != null) {
            val (type, id) = m.destructured
            nav.navigate(if (type == "conversations") "chat/$id" else "ticket/$id")
        }
    }
}
