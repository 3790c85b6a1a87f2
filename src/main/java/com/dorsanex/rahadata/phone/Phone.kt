/*
 * Keeps phone state in state flows and turns app requests into intents for PhoneService. Commands
 * pass through send, which starts the service in the foreground with an action and optional
 * extras, while stop uses plain startService. An enabled flag in private preferences gates start.
 */
package com.dorsanex.rahadata.phone

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow

object Phone {
  enum class Reg { Off, Connecting, Ready, Error }
  enum class Status { Incoming, Dialing, Ringing, Connecting, Active, Ended }

  data class CallState(
    val incoming: Boolean,
    val number: String,
    val name: String?,
    val status: Status,
    val startedAt: Long? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val reason: String? = null,
  )

  /**
   * These start as Off with no error and no call, and this object never writes them after
   * creation.
   */
  val reg = MutableStateFlow(Reg.Off)
  val regError = MutableStateFlow<String?>(null)
  val call = MutableStateFlow<CallState?>(null)

  @Volatile var canCallOut: Boolean = false
    internal set
  @Volatile var extension: String? = null
    internal set

  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences("phone", Context.MODE_PRIVATE)

  fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

  /**
   * The flag is saved first because start reads it back and sends only when it is true.
   */
  fun setEnabled(ctx: Context, on: Boolean) {
    prefs(ctx).edit().putBoolean("enabled", on).apply()
    if (on) start(ctx) else stop(ctx)
  }

  fun start(ctx: Context) {
    if (enabled(ctx)) send(ctx, "start")
  }

  fun stop(ctx: Context) =
    ctx.startService(Intent(ctx, PhoneService::class.java).setAction("stop"))

  fun dial(ctx: Context, number: String) = send(ctx, "dial") { putExtra("number", number) }
  fun answer(ctx: Context) = send(ctx, "answer")
  fun hangup(ctx: Context) = send(ctx, "hangup")
  fun action(ctx: Context, action: String, extra: Intent.() -> Unit = {}) = send(ctx, action, extra)

  /**
   * The extra block runs on the intent after its action is set, which is where dial attaches the
   * number.
   */
  private fun send(ctx: Context, action: String, extra: Intent.() -> Unit = {}) =
    ContextCompat.startForegroundService(
      ctx,
      Intent(ctx, PhoneService::class.java).setAction(action).apply(extra),
    )
}
