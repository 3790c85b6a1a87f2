/*
 * One ticket comment whose internal and isEvent flags are required, while author, content and
 * createdAt may be null.
 */
package com.dorsanex.rahadata.data

data class TicketComment(
    val id: Int,
    val author: UserRef?,
    val content: String?,
    val internal: Boolean,
    val isEvent: Boolean,
    val createdAt: String?
)
