/*
 * Gson TypeToken subclass capturing List<Msg> for the reconnect reload.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Msg

class ReconnectMsgListTypeToken : TypeToken<List<Msg>>()
