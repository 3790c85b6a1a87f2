/*
 * Shows one contact fetched by id as a single-item list. The list renders the contact card, else
 * the fetch's error message, else a loading indicator, in that order of preference. The fetch runs
 * in a LaunchedEffect and writes into two remembered states, and changing either state recomposes
 * the list.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.ContactDto
import com.dorsanex.rahadata.phone.rememberCaller

@Composable
fun ContactScreen(nav: NavHostController, id: Int) {
    val ctx = LocalContext.current
    val call = rememberCaller()
    var contact by remember { mutableStateOf<ContactDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on id, so the request runs once per id and runs again only when the screen is given a
    // different id. Any exception only sets the error text.
    LaunchedEffect(id) {
        try { contact = Api.get<ContactDto>(Api.accountPath("contacts/$id")) } catch (e: Exception) { error = e.message }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("مشتری") }, navigationIcon = { ChatScreenBackButton(nav) }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            // Delegated locals cannot be smart cast, so the two states are copied into plain vals
            // before the null checks below.
            val c = contact; val err = error
            item {
                when {
                    c != null -> SectionCardItem(c, call, ctx)(this)
                    err != null -> Empty(Icons.Outlined.ErrorOutline, err)
                    else -> Loading()
                }
            }
        }
    }
}
