/*
 * Gson TypeToken subclass capturing List<Agent> for generic deserialization.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Agent

class AgentListTypeToken : TypeToken<List<Agent>>()
