/*
 * Generic wrapper holding a nullable list of T items and a non-null total count.
 */
package com.dorsanex.rahadata.data

data class Page<T>(
    val items: List<T>?,
    val total: Int,
)
