/*
 * Immutable message record linked to its conversation by conversationId. The sender, attachments
 * and each text field may be null, but the private flag may not.
 */
package com.dorsanex.rahadata.data

data class Msg(
    val id: Long,
    val conversationId: Int,
    val type: String?,
    val content: String?,
    val `private`: Boolean,
    val senderType: String?,
    val sender: UserRef?,
    val status: String?,
    val createdAt: String?,
    val attachments: List<Attachment>?,
)
