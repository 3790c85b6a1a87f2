/*
 * Maps a list index to contentType of the Notif at that index.
 */
package com.dorsanex.rahadata.ui

import com.dorsanex.rahadata.data.Notif

class ItemsContentTypeSelector(private val contentType: (Notif) -> Any?, private val items: List<Notif>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
