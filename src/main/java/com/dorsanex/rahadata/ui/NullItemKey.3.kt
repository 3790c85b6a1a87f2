package com.dorsanex.rahadata.ui

/**
 * Key function that always yields null, letting the list fall back to position-based keys.
 */
private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
