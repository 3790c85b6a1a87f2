/*
 * Turns raw SIP message text into a start line, ordered header name/value pairs and a body, then
 * answers queries on them. parse splits head from body at the first blank line, joins folded lines
 * and expands compact header names, so full-name lookups also match compact forms. Header lookups
 * ignore case: header returns the first match and headers returns every match. The start-line
 * properties tell responses from requests by the SIP/2.0 prefix.
 */
package com.dorsanex.rahadata.phone

class Msg(val firstLine: String, private val headerPairs: List<Pair<String, String>>, val body: String) {

    fun header(name: String): String? = headerPairs.firstOrNull { it.first.equals(name, true) }?.second

    /** All values for a header. Via, Record-Route and Route values are split
     *  at commas that are outside quotes and angle brackets. */
    fun headers(name: String): List<String> = headerPairs
        .filter { it.first.equals(name, ignoreCase = true) }
        .flatMap { splitList(it.second, name) }

    private fun splitList(value: String, name: String): List<String> {
        if (!name.equals("Via", true) && !name.equals("Record-Route", true) && !name.equals("Route", true))
            return listOf(value)
        // Splits only at commas followed by an even number of quotes and not inside angle
        // brackets, so "<sip:a;x=1,2>, <sip:b>" gives two values.
        return Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)(?![^<]*>)").split(value)
            .map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * A missing or unparsable CSeq gives 1, and "42 INVITE" gives 42.
     */
    fun cseqNumber(): Int = header("CSeq")?.trim()?.substringBefore(' ')?.toIntOrNull() ?: 1
    /**
     * With no space the whole value comes back, so "42" gives "42".
     */
    fun cseqMethod(): String? = header("CSeq")?.trim()?.substringAfter(' ')?.trim()

    fun toTag(): String? = tagIn(header("To"))

    /** The tag parameter inside a header value. */
    private fun tagIn(headerValue: String?): String? =
        headerValue?.let { Regex(";tag=([^;>\\s]+)").find(it)?.groupValues?.get(1) }

    fun fromTag(): String? = tagIn(header("From"))

    /** Contact URI from the Contact header, falling back to the value before its parameters. */
    fun contactUri(): String? {
        val v = header("Contact") ?: return null
        // "Bob" <sip:b@h>;q=1 gives sip:b@h, and sip:b@h;expires=60 gives sip:b@h.
        return Regex("<([^>]+)>").find(v)?.groupValues?.get(1) ?: v.substringBefore(';').trim()
    }

    val isResponse: Boolean get() = firstLine.startsWith("SIP/2.0")
    /**
     * Requests and unparsable codes give 0.
     */
    val status: Int get() = if (isResponse) firstLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0 else 0
    val method: String? get() = if (isResponse) null else firstLine.substringBefore(' ')
    val uri: String? get() = if (isResponse) null else firstLine.split(' ').getOrNull(1)

    companion object {
        /** Compact header forms mapped to their full names. */
        private val compact = mapOf(
            "v" to "Via", "f" to "From", "t" to "To",
            "i" to "Call-ID", "m" to "Contact",
            "l" to "Content-Length", "c" to "Content-Type",
            "k" to "Supported",
        )

        fun parse(text: String): Msg {
            // With no blank line the whole text is the head and the body is empty.
            val sep = text.indexOf("\r\n\r\n")
            val head = text.substring(0, if (sep < 0) text.length else sep)
            val body = text.substring(if (sep < 0) text.length else sep + 4)
            val lines = head.split("\r\n")
            val hdrs = mutableListOf<Pair<String, String>>()
            for (line in lines.drop(1)) {
                if ((line.startsWith(" ") || line.startsWith("\t")) && hdrs.isNotEmpty()) { // continuation of a folded header
                    hdrs[hdrs.lastIndex] = hdrs.last().first to (hdrs.last().second + " " + line.trim())
                    continue
                }
                // Lines without a colon, or starting with one, are dropped.
                val idx = line.indexOf(':'); if (idx <= 0) continue
                val name = line.substring(0, idx).trim()
                hdrs.add((compact[name.lowercase()] ?: name) to line.substring(idx + 1).trim())
            }
            return Msg(lines.first(), hdrs, body)
        }
    }
}
