package com.dorsanex.rahadata.ui

/**
 * Always returns null, so all items share one unspecified content type.
 */
private object NullContentType : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
