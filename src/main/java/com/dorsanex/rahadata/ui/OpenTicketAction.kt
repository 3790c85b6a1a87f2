/*
 * Click action that navigates to the route "ticket/" followed by the ticket's number.
 */
package com.dorsanex.rahadata.ui

import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Ticket

internal class OpenTicketAction(
    val nav: NavHostController,
    val ticket: Ticket
) : () -> Unit {
    override fun invoke() { nav.navigate("ticket/${ticket.number}") }
}
