/*
 * Holds a call's linked contact; only the id is never null.
 */
package com.dorsanex.rahadata.data

data class CallContact(val id: Int, val name: String?, val company: String?)
