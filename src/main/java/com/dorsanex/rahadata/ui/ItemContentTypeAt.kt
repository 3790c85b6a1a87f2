/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package com.dorsanex.rahadata.ui

private class ItemContentTypeAt(
    val contentType: (Any) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
