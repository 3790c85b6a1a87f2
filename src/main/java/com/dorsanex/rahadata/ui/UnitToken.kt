/*
 * Gson type token that captures Kotlin's Unit type for generic calls.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken

class UnitToken : TypeToken<Unit>()
