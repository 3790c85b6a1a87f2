/*
 * Immutable label value with an Int id and optional title and color text.
 */
package com.dorsanex.rahadata.data

data class Label(
    val id: Int,
    val title: String?,
    val color: String?,
)
