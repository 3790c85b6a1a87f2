package com.dorsanex.rahadata.ui

/**
 * Key function that returns null for every item.
 */
object NullItemKey : kotlin.jvm.functions.Function1<Any?, Any?> {
    override operator fun invoke(item:Any?) : Any? = null
}
