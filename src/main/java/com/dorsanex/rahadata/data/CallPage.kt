/*
 * Pairs a total count with a Call list that may be null.
 */
package com.dorsanex.rahadata.data

data class CallPage(
    val total: Int,
    val items: List<Call>?,
)
