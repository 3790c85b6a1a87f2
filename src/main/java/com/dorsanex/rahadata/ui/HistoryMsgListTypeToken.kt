/*
 * Gson TypeToken subclass capturing List<Msg> for generic deserialization of message lists.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Msg

class HistoryMsgListTypeToken : TypeToken<List<Msg>>()
