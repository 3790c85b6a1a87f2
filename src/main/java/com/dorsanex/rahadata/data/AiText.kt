/*
 * Wraps one nullable text value; equality compares only that text.
 */
package com.dorsanex.rahadata.data

data class AiText(val text: String?)
