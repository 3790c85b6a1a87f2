/*
 * Registers two high-importance channels and posts notifications that reopen MainActivity,
 * carrying an optional link extra. show re-registers the channels before every post, so it works
 * even if channels() has not run yet. One key, taken from the tag, else the link, else the title,
 * sets both the notification id and the PendingIntent request code. A newer notification with the
 * same key therefore replaces the older one and its tap target.
 */
package com.dorsanex.rahadata

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

// Tray notifications, posted to one of two channels: "messages" (with a
// notification light) and "alerts".
object Notifications {

    /**
     * Channels must exist before posting on Android 8+; this runs from MainActivity.onCreate and
     * from every show call.
     */
    fun channels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel("messages", c.getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH).apply {
                // Request the device's own notification-light colour (honoured
                // by LED-equipped handsets, ignored elsewhere).
                enableLights(true)
                lightColor = Color.parseColor("#00C6C3")
            })
        nm.createNotificationChannel(
            NotificationChannel("alerts", c.getString(R.string.channel_alerts),
                NotificationManager.IMPORTANCE_HIGH))
    }

    fun show(c: Context, title: String, body: String, link: String?, tag: String?, kind: String) {
        channels(c)
        // Two pushes tagged "chat-7" hash to the same id and replace each other instead of
        // stacking; with no tag and no link, equal titles collide the same way.
        val id = (tag ?: link ?: title).hashCode()
        val open = Intent(c, MainActivity::class.java).apply {
            putExtra("link", link)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A request code per key stops FLAG_UPDATE_CURRENT from rewriting other notifications'
        // link extras. The same key gets the newest link.
        val pi = PendingIntent.getActivity(
            c, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Only kind "message" goes to the messages channel; any other kind goes to alerts.
        val n = NotificationCompat.Builder(
            c, if (kind == "message") "messages" else "alerts")
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(Color.parseColor("#052A62"))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // Any exception from posting is swallowed, so a failed notification never propagates to
        // the caller.
        runCatching { NotificationManagerCompat.from(c).notify(tag, id, n) }
    }

    /**
     * Called from MainActivity.onStart, so every notification the app posted is dismissed once it
     * is on screen.
     */
    fun clearAll(c: Context) = NotificationManagerCompat.from(c).cancelAll()
}
