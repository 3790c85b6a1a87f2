package com.dorsanex.rahadata.ui

// Gives no value for any list item.
val NoItemKey: (Any?) -> Any? = { null }
