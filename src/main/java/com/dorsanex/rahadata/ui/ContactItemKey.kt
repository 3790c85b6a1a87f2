package com.dorsanex.rahadata.ui

class ContactItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items; the lookup happens on every call.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
