package com.dorsanex.rahadata.ui

class ContactItemKey(
    private val k: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * p1 must index into items; the lookup happens on every call.
     */
    override fun invoke(p1: Int): Any? = k(items[p1])
}
