/*
 * Key function for list items that returns null for every item.
 */
package com.dorsanex.rahadata.ui

object ContactItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
