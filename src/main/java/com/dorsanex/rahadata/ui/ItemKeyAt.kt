/*
 * Turns a per-item key function into a per-index key function over items.
 */
package com.dorsanex.rahadata.ui

private class ItemKeyAt(
    val key: (Any) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
