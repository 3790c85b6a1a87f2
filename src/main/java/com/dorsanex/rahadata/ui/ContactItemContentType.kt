package com.dorsanex.rahadata.ui

class ContactItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type is worked out from the item at index, so index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
