/*
 * Immutable notification record with a Long id; every other field is a nullable string.
 */
package com.dorsanex.rahadata.data

data class Notif(
    val id: Long,
    val kind: String?,
    val title: String?,
    val body: String?,
    val link: String?,
    val readAt: String?,
    val createdAt: String?,
)
