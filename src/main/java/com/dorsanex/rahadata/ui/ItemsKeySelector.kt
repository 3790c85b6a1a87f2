/*
 * Maps a list index to the key computed for that Notif.
 */
package com.dorsanex.rahadata.ui

import com.dorsanex.rahadata.data.Notif

class ItemsKeySelector(private val key: (Notif) -> Any, private val items: List<Notif>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
