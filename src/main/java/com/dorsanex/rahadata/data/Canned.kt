/*
 * Holds an id with an optional short code and content text.
 */
package com.dorsanex.rahadata.data

data class Canned(val id: Int, val shortCode: String?, val content: String?)
