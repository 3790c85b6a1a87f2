package com.dorsanex.rahadata.data

// ── Responses ────────────────────────────────────────────────────────────
data class SessionResp(val token: String?, val user: Me?, val accounts: List<Membership>?)
