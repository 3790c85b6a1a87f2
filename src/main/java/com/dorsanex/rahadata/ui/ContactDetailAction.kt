/*
 * Click action that navigates the given NavHostController to the contact route built from the
 * contact's id.
 */
package com.dorsanex.rahadata.ui

import androidx.navigation.NavHostController

import com.dorsanex.rahadata.data.ContactDto

// ---------------- Contact detail ----------------

internal class ContactDetailAction(
    private val nav: NavHostController,
    private val c: ContactDto
) : () -> Unit {
    override fun invoke() = nav.navigate("contact/${c.id}")
}
