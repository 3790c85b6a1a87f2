/*
 * Turns raw values into Persian display text. Each date formatter first runs parse and returns an
 * empty string when it yields null, then applies one of the shared Persian-calendar patterns held
 * in this object. num swaps ASCII digits for Persian ones and is reused by ago, duration and size.
 * The maps translate enum names into labels.
 */
package com.dorsanex.rahadata.data

import android.icu.text.SimpleDateFormat
import android.icu.util.ULocale
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date

/** قالب‌های فارسی: زمان نسبی، ارقام فارسی، برچسب‌های وضعیت/کانال. */
object Fmt {
    /**
     * Persian-calendar locale used by dayMonth, full and the day key in short; time uses plain
     * fa_IR because hours and minutes don't depend on the calendar.
     */
    private val fa = ULocale("fa_IR@calendar=persian")
    private val dayMonth = SimpleDateFormat("d MMMM", fa)
    private val full = SimpleDateFormat("d MMMM yyyy", fa)
    private val time = SimpleDateFormat("HH:mm", ULocale("fa_IR"))

    /**
     * Shifts each ASCII digit by its distance from Persian zero, so 2024 becomes ۲۰۲۴; other
     * characters pass through, and a null value renders as "null".
     */
    fun num(v: Any?): String = v.toString().map { c ->
        if (c in '0'..'9') (c.code - '0'.code + '۰'.code).toChar() else c
    }.joinToString("")

    /** ورودی با «Z» یا آفست «+» به‌صورت Instant پارس می‌شود؛ ورودی بدون زون، UTC فرض می‌شود. */
    fun parse(s: String?): Date? = runCatching {
        // Any exception from either parser is caught by runCatching and becomes null, as does a
        // null input.
        when {
            s == null -> null
            s.endsWith("Z") || s.contains('+') -> Date.from(Instant.parse(s))
            else -> Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC))
        }
    }.getOrNull()

    fun date(s: String?): String {
        val d = parse(s) ?: return ""
        return full.format(d)
    }
    fun time(s: String?): String {
        val d = parse(s) ?: return ""
        return time.format(d)
    }
    fun dateTime(s: String?): String {
        val d = parse(s) ?: return ""
        return "${full.format(d)}، ساعت ${time.format(d)}"
    }
    fun short(s: String?): String {
        val d = parse(s) ?: return ""
        // The day is compared by Persian calendar date, so a message from before local midnight is
        // not counted as today, nor one from two dates back as yesterday.
        val cal = SimpleDateFormat("yyyyMMdd", fa)
        // yyyyMMdd keys compare whole calendar dates as strings; yesterday is the key of now minus
        // exactly 24 hours.
        val yesterday = cal.format(Date(System.currentTimeMillis() - 86_400_000))
        val sameDay = cal.format(d) == cal.format(Date())
        return if (sameDay) time.format(d)
        else if (cal.format(d) == yesterday) "دیروز" else dayMonth.format(d)
    }

    fun ago(s: String?): String {
        val d = parse(s) ?: return ""
        // Whole elapsed seconds; a timestamp in the future gives a negative count, which falls
        // into the first branch.
        val sec = (System.currentTimeMillis() - d.time) / 1000
        return when {
            sec < 60 -> "همین الان"
            sec < 3600 -> "${num(sec / 60)} دقیقه پیش"
            // For example, 7300 seconds gives "۲ ساعت پیش"; a day or more falls back to short.
            sec < 86400 -> "${num(sec / 3600)} ساعت پیش"
            else -> short(s)
        }
    }

    fun duration(sec: Int?): String {
        if (sec == null) return "—"
        // Splits the seconds into minutes and a zero-padded remainder, so 125 gives ۲:۰۵; minutes
        // aren't capped, so 3725 gives ۶۲:۰۵.
        val m = sec / 60
        val r = sec % 60
        return "${num(m)}:${num(r.toString().padStart(2, '0'))}"
    }

    /**
     * Binary units with truncating Long division: 1536 gives ۱ ک.ب, while 1,572,864 goes through
     * one decimal place and gives ۱.۵ م.ب.
     */
    fun size(b: Long): String = when {
        b < 1024 -> "${num(b)} بایت"
        b < 1024 * 1024 -> "${num(b / 1024)} ک.ب"
        else -> "${num("%.1f".format(b / (1024.0 * 1024)))} م.ب"
    }

    /**
     * Takes the first character of at most two words split on spaces, dropping blank pieces from
     * repeated spaces, so "ab cd ef" gives "ac"; a null or blank name gives ؟.
     */
    fun initials(name: String?): String =
        name?.trim()?.split(' ')?.filter { it.isNotBlank() }?.take(2)
            ?.joinToString("") { it.take(1) }?.ifBlank { "؟" } ?: "؟"

    /**
     * Lookup tables from enum names to Persian labels; get returns null for any name not listed.
     */
    val channel = mapOf("WebWidget" to "لایوچت", "Api" to "API", "Bale" to "بله",
        "Sms" to "پیامک", "Email" to "ایمیل", "Voice" to "تماس تلفنی", "Telegram" to "تلگرام")
    val status = mapOf("Open" to "باز", "Pending" to "در انتظار", "Resolved" to "بسته", "Snoozed" to "معوق")
    val priority = mapOf("None" to "بدون اولویت", "Low" to "کم", "Medium" to "متوسط", "High" to "زیاد", "Urgent" to "فوری")
    /**
     * Kept apart from status because Resolved has a different label here and tickets use more
     * states.
     */
    val ticketStatus = mapOf("Open" to "باز", "InProgress" to "در حال انجام",
        "WaitingCustomer" to "منتظر مشتری", "Resolved" to "حل‌شده", "Closed" to "بسته")
    val availability = mapOf("Online" to "آنلاین", "Busy" to "مشغول", "Offline" to "آفلاین")
}
