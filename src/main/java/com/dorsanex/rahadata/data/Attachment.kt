/*
 * File attachment value; id and size are required, while the name, type and URL may be null.
 */
package com.dorsanex.rahadata.data

data class Attachment(
    val id: Long,
    val fileName: String?,
    val contentType: String?,
    val size: Long,
    val url: String?,
)
