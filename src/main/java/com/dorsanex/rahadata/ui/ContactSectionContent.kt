/*
 * Renders a contact's details as children of an enclosing Column, so every element stacks
 * vertically under the caller's layout. Data flows one way from the ContactDto into rows, and each
 * optional field decides whether its action or row appears. Dialling goes through the caller's
 * call lambda, while SMS and email build a URI and hand it to open with the given Context.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorsanex.rahadata.data.ContactDto
import com.dorsanex.rahadata.data.Fmt

/**
 * Contact details card content: header with avatar, company and city,
 * quick actions (call/sms/email), and info rows for the populated fields
 * (phone, email, identifier, date added) followed by the note.
 */
@Composable
fun ColumnScope.contactSectionContent(dto: ContactDto, call: (String) -> Unit, ctx: Context) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The avatar label falls back to the phone when the name is null, so both may be null
        // here.
        Avatar(dto.name ?: dto.phone, size = 56.dp, seed = dto.id)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width remains after the 56dp avatar and 12dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(dto.name ?: "بی‌نام", style = MaterialTheme.typography.titleMedium)
            // Null company or city is dropped, so company "X" with no city gives "X", and both
            // null gives "" which ifBlank turns into null, hiding the subtitle.
            val sub = listOfNotNull(dto.company, dto.city).joinToString(" · ").ifBlank { null }
            if (sub != null) Text(sub, fontSize = 13.sp, color = Muted)
        }
    }
    Spacer(Modifier.height(12.dp))
    // quick actions row
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Call and SMS appear only when a phone exists. Calling is delegated to the caller, while
        // SMS is opened directly from an "sms:" URI.
        dto.phone?.let {
            QuickAction(Icons.Outlined.Call, "تماس") { call(it) }
            QuickAction(Icons.Outlined.Sms, "پیامک") { open(ctx, "sms:$it") }
        }
        dto.email?.let { QuickAction(Icons.Outlined.Email, "ایمیل") { open(ctx, "mailto:$it") } }
    }
    Spacer(Modifier.height(6.dp))
    // The row shows Fmt.num's formatted phone, but the tap passes the raw value to call.
    dto.phone?.let { InfoRow(Icons.Outlined.Phone, "شماره", Fmt.num(it)) { call(it) } }
    dto.email?.let { InfoRow(Icons.Outlined.AlternateEmail, "ایمیل", it) { open(ctx, "mailto:$it") } }
    // The identifier row's tap does nothing.
    dto.identifier?.let { InfoRow(Icons.Outlined.Badge, "شناسه", it) {} }
    // The date row is shown for every contact, unlike the conditional rows above.
    InfoRow(Icons.Outlined.CalendarToday, "از", Fmt.date(dto.createdAt)) {}
    // Null or blank notes add no text.
    if (!dto.notes.isNullOrBlank()) {
        Text(
            dto.notes,
            Modifier.padding(top = 6.dp).fillMaxWidth()
                .clip(RoundedCornerShape(10.dp)).background(NoteBg).padding(10.dp),
            color = Ink, fontSize = 14.sp, lineHeight = 22.sp,
        )
    }
}
