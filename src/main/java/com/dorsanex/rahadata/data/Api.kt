/*
 * Keeps the signed-in session in SharedPreferences and sends every server call through one shared
 * OkHttp client. init must run before any session property is read, because prefs is lateinit.
 * get, post, send, delete, sendMessage, login and refreshSession all pass through raw. raw adds
 * the bearer token, turns failures into ApiError with Persian messages, and emits signedOut on a
 * 401 from an authenticated call. login and refreshSession hand their reply to save, which stores
 * the token, user and memberships and keeps accountId valid.
 */
package com.dorsanex.rahadata.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

object Api {
    /** مبدأ سایت (برای تبدیلِ مسیرهای نسبی عکس/فایل به آدرس کامل) */
    val ORIGIN: String get() = System.getProperty("rahadata.origin", "https://app.helpdesk.example")

    val gson = Gson()
    /**
     * Any session property read before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /** رخدادِ خروج از حساب */
    val signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun init(c: Context) {
        prefs = c.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    /**
     * Returns 0 when nothing is stored, so accountPath would then build "/api/a/0/…".
     */
    var accountId: Int
        get() = prefs.getInt("account", 0)
        set(v) = prefs.edit().putInt("account", v).apply()

    var me: Me?
        get() = prefs.getString("me", null)?.let { gson.fromJson(it, Me::class.java) }
        set(v) = prefs.edit().putString("me", v?.let { gson.toJson(it) }).apply()

    /**
     * Stored as a JSON string; a missing key yields an empty list.
     */
    var accounts: List<Membership>
        get() = prefs.getString("accounts", null)?.let {
            gson.fromJson(it, object : TypeToken<List<Membership>>() {}.type)
        } ?: emptyList()
        set(v) = prefs.edit().putString("accounts", gson.toJson(v)).apply()

    /**
     * Null when no membership matches accountId, for example after clear.
     */
    val account: Membership? get() = accounts.find { it.id == accountId }
    /**
     * The role must equal "Admin" exactly, or the user must be a super admin.
     */
    val isAdmin: Boolean get() = account?.role == "Admin" || me?.isSuperAdmin == true

    fun clear() {
        // This also removes the token, so later raw calls carry no Authorization header.
        prefs.edit().clear().apply()
    }

    /** مسیرِ حساب فعال: accountPath("tickets") → /api/a/{id}/tickets */
    fun accountPath(path: String) = "/api/a/$accountId/$path"

    /** تبدیل مسیر نسبی به آدرس کامل */
    fun abs(url: String?): String? =
        url?.let { if (it.startsWith("http")) it else "$ORIGIN$it" }

    // ─── درخواست پایه — خطای فارسیِ آشنا برمی‌گرداند ──────────────
    suspend fun raw(method: String, path: String, body: RequestBody? = null, auth: Boolean = true): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(ORIGIN + path)
            if (auth) token?.let { req.header("Authorization", "Bearer $it") }
            req.header("Accept", "application/json")
            // When no body is given, methods other than GET and DELETE send "{}" as JSON. GET and
            // DELETE send no body.
            req.method(method, body ?: if (method != "GET" && method != "DELETE") "{}".toRequestBody(JSON) else null)

            val res = try {
                http.newCall(req.build()).execute()
            } catch (e: IOException) {
                // Network failures use code 0, since there is no HTTP status.
                throw ApiError(0, "اتصال به سرور برقرار نشد؛ اینترنت را بررسی کنید")
            }
            res.use {
                val text = it.body?.string().orEmpty()
                // Only an authenticated call with a stored token signals sign-out. A failed login
                // (auth=false) falls through to the normal error mapping below.
                if (it.code == 401 && auth && token != null) {
                    signedOut.tryEmit(Unit)
                    throw ApiError(401, "نشست شما تمام شده است؛ دوباره وارد شوید")
                }
                if (!it.isSuccessful) {
                    // The server's "error" field wins. If the body is not a JSON object or lacks
                    // that field, the status-based text is used instead.
                    val msg = runCatching { gson.fromJson(text, JsonObject::class.java)["error"]?.asString }.getOrNull()
                        ?: when (it.code) {
                            403 -> "دسترسی ندارید"
                            404 -> "پیدا نشد"
                            429 -> "درخواست‌ها زیاد است؛ کمی بعد تلاش کنید"
                            in 500..599 -> "خطای سرور؛ دوباره تلاش کنید"
                            else -> "درخواست انجام نشد"
                        }
                    throw ApiError(it.code, msg)
                }
                text
            }
        }

    /**
     * reified T lets TypeToken capture full generic types such as List<X> for Gson.
     */
    suspend inline fun <reified T> get(path: String): T =
        gson.fromJson(raw("GET", path), object : TypeToken<T>() {}.type)

    /** فرستادن JSON */
    suspend inline fun <reified T> post(path: String, body: Any? = null, method: String = "POST", auth: Boolean = true): T {
        // This builds its own media type because a public inline function cannot use the private
        // JSON value.
        val b = gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody("application/json; charset=utf-8".toMediaType())
        val text = raw(method, path, b, auth)
        // For Unit, the response text is never parsed, so an empty reply does not fail.
        return if (T::class == Unit::class) Unit as T else gson.fromJson(text, object : TypeToken<T>() {}.type)
    }

    /**
     * Like post, but the response is discarded.
     */
    suspend fun send(path: String, body: Any? = null, method: String = "POST") {
        val b = gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody(JSON)
        raw(method, path, b)
    }

    suspend fun delete(path: String) { raw("DELETE", path) }

    /** فرستادن پیام با فایل — چندتکه (multipart) */
    suspend fun sendMessage(c: Context, displayId: Int, text: String, isPrivate: Boolean, files: List<Uri>): Msg {
        val multi = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("content", text)
            .addFormDataPart("private", isPrivate.toString())
        withContext(Dispatchers.IO) {
            for (uri in files) {
                val name = c.contentResolver.query(uri, null, null, null, null)
                    ?.use { cur ->
                        val i = cur.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (cur.moveToFirst() && i >= 0) cur.getString(i) else null
                    } ?: "file"
                val mime = c.contentResolver.getType(uri) ?: "application/octet-stream"
                // A Uri that cannot be opened is skipped. Each file is read fully into memory.
                val bytes = c.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: continue
                multi.addFormDataPart("files", name, bytes.toRequestBody(mime.toMediaType()))
            }
        }
        // The multipart body is passed explicitly, so raw never substitutes "{}".
        val res = raw("POST", accountPath("conversations/$displayId/messages"), multi.build())
        return gson.fromJson(res, Msg::class.java)
    }

    // ─── نشست ───────────────────────────────────────────────
    suspend fun login(email: String, password: String): SessionResp {
        // The email is trimmed but the password is sent unchanged.
        val body = gson.toJson(mapOf("email" to email.trim(), "password" to password)).toRequestBody(JSON)
        // auth=false keeps any stale token out of the request and stops a 401 here from emitting
        // signedOut.
        val r: SessionResp = gson.fromJson(raw("POST", "/api/auth/login", body, auth = false),
            object : TypeToken<SessionResp>() {}.type)
        save(r)
        return r
    }

    suspend fun refreshSession(): SessionResp {
        val r: SessionResp = gson.fromJson(raw("GET", "/api/auth/me"),
            object : TypeToken<SessionResp>() {}.type)
        save(r)
        return r
    }

    private fun save(r: SessionResp) {
        // A reply without a token leaves the stored one in place.
        r.token?.let { token = it }
        me = r.user
        accounts = r.accounts ?: emptyList()
        // If the stored account is no longer a membership, this picks the first one, or 0 when the
        // list is empty.
        if (accounts.none { it.id == accountId }) accountId = accounts.firstOrNull()?.id ?: 0
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()
}
