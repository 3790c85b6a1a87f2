/*
 * Gson type token that captures the JsonObject type for generic parsing.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class JsonObjectToken : TypeToken<JsonObject>()
