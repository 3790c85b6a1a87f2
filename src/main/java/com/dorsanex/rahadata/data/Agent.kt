/*
 * Agent value type; only id and online are non-nullable, so every other field may be missing.
 */
package com.dorsanex.rahadata.data

data class Agent(
    val id: Int,
    val name: String?,
    val displayName: String?,
    val email: String?,
    val role: String?,
    val availability: String?,
    val online: Boolean,
    val avatarUrl: String?,
    val extension: String?,
)
