/*
 * Immutable user record; only id and isSuperAdmin can never be null.
 */
package com.dorsanex.rahadata.data

data class Me(
    val id: Int,
    val name: String?,
    val displayName: String?,
    val email: String?,
    val avatarUrl: String?,
    val isSuperAdmin: Boolean,
)
