/*
 * Immutable membership record: an Int id plus optional name, role, availability and status
 * strings.
 */
package com.dorsanex.rahadata.data

data class Membership(
    val id: Int,
    val name: String?,
    val role: String?,
    val availability: String?,
    val status: String?,
)
