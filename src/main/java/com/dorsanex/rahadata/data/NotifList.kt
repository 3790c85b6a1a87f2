/*
 * Pairs a nullable list of Notif items with a separate non-null unread count.
 */
package com.dorsanex.rahadata.data

data class NotifList(
    val items: List<Notif>?,
    val unread: Int,
)
