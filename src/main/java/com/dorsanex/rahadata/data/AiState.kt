/*
 * AI setting pair: enabled is always set, while usable may be null.
 */
package com.dorsanex.rahadata.data

data class AiState(
    val enabled: Boolean,
    val usable: Boolean?,
)
