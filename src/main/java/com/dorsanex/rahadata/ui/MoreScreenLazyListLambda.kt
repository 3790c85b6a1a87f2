/*
 * Bundles the state holders, coroutine scope, context and navigation controller that the More list
 * needs into one object usable wherever a (LazyListScope) -> Unit is expected. Calling it passes
 * everything to buildMoreList along with the scope it is given.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Me
import com.dorsanex.rahadata.data.Membership
import com.dorsanex.rahadata.data.Notif
import com.dorsanex.rahadata.data.Overview
import kotlinx.coroutines.CoroutineScope

/**
 * Function object that fills the list by handing every captured value to buildMoreList; argument
 * order must match that function's parameters.
 */
class MoreScreenLazyListLambda(
    private val me: MutableState<Me?>,
    private val account: MutableState<Membership?>,
    private val switching: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val stats: MutableState<Overview?>,
    private val nav: NavHostController,
    private val phone: MutableState<Pair<String, String?>?>,
    private val notes: MutableState<List<Notif>?>
) : (LazyListScope) -> Unit {
    /**
     * The MutableState holders are passed rather than their values, so buildMoreList reads
     * whatever state holds when the list is built.
     */
    override fun invoke(listScope: LazyListScope) {
        buildMoreList(
            me,
            account,
            switching,
            scope,
            context,
            stats,
            nav,
            phone,
            notes,
            listScope
        )
    }
}
