/*
 * Immutable set of Int counters plus an optional average first-reply time in seconds.
 */
package com.dorsanex.rahadata.data

data class Overview(
    val open: Int,
    val pending: Int,
    val unassigned: Int,
    val created: Int,
    val resolved: Int,
    val avgFirstReplySeconds: Double?,
    val openTickets: Int,
)
