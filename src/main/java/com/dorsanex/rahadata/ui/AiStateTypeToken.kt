/*
 * Gson TypeToken subclass capturing AiState as a reflective Type for parsing.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.AiState

class AiStateTypeToken : TypeToken<AiState>()
