/*
 * Subclassing TypeToken keeps Overview as a runtime type for Gson to parse into.
 */
package com.dorsanex.rahadata.ui

import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Overview

class OverviewTypeToken : TypeToken<Overview>()
