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
    private val state0: MutableState<Me?>,
    private val state1: MutableState<Membership?>,
    private val state2: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val state3: MutableState<Overview?>,
    private val controller: NavHostController,
    private val state4: MutableState<Pair<String, String?>?>,
    private val state5: MutableState<List<Notif>?>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        buildMoreList(
            state0,
            state1,
            state2,
            scope,
            context,
            state3,
            controller,
            state4,
            state5,
            listScope
        )
    }
}
