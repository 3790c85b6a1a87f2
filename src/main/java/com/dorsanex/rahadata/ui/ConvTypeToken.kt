/*
 * Gson TypeToken subclass capturing Conv as a reflective Type for parsing.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Conv

class ConvTypeToken : TypeToken<Conv>()
