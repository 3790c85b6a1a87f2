package com.dorsanex.rahadata.ui

class ContactItemContentType(
    private val ct: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type is worked out from the item at p1, so p1 must be within items.
     */
    override fun invoke(p1: Int): Any? = ct(items[p1])
}
