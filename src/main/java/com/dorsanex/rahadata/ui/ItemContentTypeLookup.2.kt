package com.dorsanex.rahadata.ui

/**
 * Maps a list index to its item's content type; index must be within items.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
