package com.dorsanex.rahadata.ui

/** Selector that yields null for every item. */
object ItemsNullKey : (Any?) -> Any? {
    /**
     * Returns null for every input, including a null item.
     */
    override fun invoke(item: Any?) = null
}
