/*
 * Subclassing TypeToken keeps NotifList as a runtime type for Gson to parse into.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.NotifList

class NotifListTypeToken : TypeToken<NotifList>()
