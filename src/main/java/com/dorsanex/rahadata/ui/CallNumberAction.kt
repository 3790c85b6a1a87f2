/*
 * Binds a number to a call callback as a no-argument action.
 */
package com.dorsanex.rahadata.ui

internal class CallNumberAction(private val call: (String) -> Unit, private val number: String) : () -> Unit {
    override fun invoke() {
        call(number)
    }
}
