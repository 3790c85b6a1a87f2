/*
 * Pairs a ticket with its comment list, and either part may be null, so callers must check both.
 */
package com.dorsanex.rahadata.data

data class TicketDetail(
    val ticket: Ticket?,
    val comments: List<TicketComment>?
)
