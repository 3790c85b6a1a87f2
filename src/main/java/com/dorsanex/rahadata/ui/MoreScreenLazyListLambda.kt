package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Function object that fills the list by handing every captured value to buildMoreList; argument
 * order must match that function's parameters, because several are the same MutableState<Any?>
 * type and a swap still compiles.
 */
class MoreScreenLazyListLambda(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val state3: MutableState<Any?>,
    private val controller: NavHostController,
    private val state4: MutableState<Any?>,
    private val state5: MutableState<Any?>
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
