/*
 * Immutable ticket record where only id, number and comments are non-null, and timestamps stay raw
 * strings.
 */
package com.dorsanex.rahadata.data

/**
 * Data-class equality and copy cover every field, including the nested contact and assignee.
 */
data class Ticket(
    val id: Int,
    val number: Int,
    val subject: String?,
    val description: String?,
    val status: String?,
    val priority: String?,
    val category: String?,
    val contact: ContactDto?,
    val assignee: UserRef?,
    val teamName: String?,
    val conversationDisplayId: Int?,
    val dueAt: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val comments: Int
)
