/*
 * Carries one conversation's summary as plain values: ids, inbox, channel, status, priority,
 * assignment, contact, labels, last message and unread count, with times kept as raw strings.
 */
package com.dorsanex.rahadata.data

data class Conv(
    val id: Int,
    val displayId: Int,
    val inboxId: Int,
    val inboxName: String?,
    val channel: String?,
    val status: String?,
    val priority: String?,
    val assignee: UserRef?,
    val teamId: Int?,
    val teamName: String?,
    val contact: ContactDto?,
    val labels: List<String>?,
    val subject: String?,
    val lastMessage: Msg?,
    val unread: Int,
    val lastActivityAt: String?,
    val snoozedUntil: String?
)
