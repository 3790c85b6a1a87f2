/*
 * Maps a list index to the key computed from that item.
 */
package com.dorsanex.rahadata.ui

class TicketKeyLookup<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
