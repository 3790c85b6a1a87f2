package com.dorsanex.rahadata.ui

import com.dorsanex.rahadata.data.TicketComment

// Maps a list index to the content type of the comment at that index.
internal class ContentTypeOf(
    private val contentType: (TicketComment) -> Any?,
    private val items: List<TicketComment>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items, so items must match the list
     * being laid out.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
