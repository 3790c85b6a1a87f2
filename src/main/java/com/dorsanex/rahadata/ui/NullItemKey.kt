/*
 * Key function that returns null for every item, whatever its value.
 */
package com.dorsanex.rahadata.ui

private object NullItemKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
