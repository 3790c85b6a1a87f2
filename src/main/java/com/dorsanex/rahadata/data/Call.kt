package com.dorsanex.rahadata.data

/** One voice call from the call history. */
data class Call(
    val id: Long,
    val direction: String?,
    val status: String?,
    val from: String?,
    val to: String?,
    val startedAt: String?,
    val durationSeconds: Int?,
    val agent: UserRef?,
    val contact: CallContact?,
    val conversationDisplayId: Int?,
    val inbox: String?,
    val recordingUrl: String?,
)
