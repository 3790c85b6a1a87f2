/*
 * Hosts the Compose UI and ties the app's lifecycle to background work. onCreate prepares Api and
 * the notification channels, reads any deep link from the launching intent, asks for the
 * notification permission, stores the push token and shows RahaRoot. onStart and onStop flip the
 * shared visible flag, which PushService reads to decide whether to post a tray notification. They
 * also start and stop realtime and phone work, but only while Api.token is set. The companion
 * holds state that other classes read and write.
 */
package com.dorsanex.rahadata

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.Phone
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    // Android 13+ requires the POST_NOTIFICATIONS runtime opt-in before any
    // tray notification can be shown.
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(this)
        Notifications.channels(this)
        handle(intent)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken = it }
        setContent { RahaRoot() }
    }

    private fun handle(i: Intent?) {
        val link = i?.getStringExtra("link")?.takeIf { it.isNotBlank() }
            ?: i?.data?.takeIf { it.host == "app.portal.example" }?.path
        // With no link, deepLink keeps its previous value rather than being reset to null.
        if (link != null) deepLink.value = link
    }

    /**
     * Taps on notifications sent with SINGLE_TOP arrive here when the activity already exists, so
     * their links still reach deepLink.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); handle(i) }

    override fun onStart() {
        super.onStart()
        visible = true
        Notifications.clearAll(this)
        // Realtime and Phone start only for a signed-in session; onStop stops Realtime but leaves
        // Phone running.
        if (Api.token != null) {
            Realtime.start()
            Phone.start(this)
        }
    }

    /**
     * visible is cleared first, so pushes that arrive from here on are shown in the tray.
     */
    override fun onStop() { visible = false; Realtime.stop(); super.onStop() }

    companion object {
        val deepLink = MutableStateFlow<String?>(null)
        @Volatile var pushToken: String? = null
        @Volatile var visible = false
    }
}
