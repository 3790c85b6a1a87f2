/*
 * Initialises Api once per process, before any activity or service starts.
 */
package com.dorsanex.rahadata

import android.app.Application
import com.dorsanex.rahadata.data.Api

class RahadataApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Api.init(this)
    }
}
