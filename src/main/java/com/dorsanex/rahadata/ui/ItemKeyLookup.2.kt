package com.dorsanex.rahadata.ui

/**
 * Maps a list index to its item's key; index must be within items.
 */
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
