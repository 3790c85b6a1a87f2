/*
 * Carries one contact, where only id and blocked are non-null and both timestamps stay plain
 * strings.
 */
package com.dorsanex.rahadata.data

data class ContactDto(
    val id: Int,
    val name: String?,
    val email: String?,
    val phone: String?,
    val company: String?,
    val city: String?,
    val notes: String?,
    val identifier: String?,
    val blocked: Boolean,
    val lastActivityAt: String?,
    val createdAt: String?,
)
