/*
 * Renders one membership's name as a full-width Text; the weight is picked by comparing the
 * membership's id with Api.accountId at composition time. A null name shows as an empty label.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Membership

/**
 * Button label for an account membership. The currently active account
 * is shown in bold.
 */
class MembershipNameContent(private val membership: Membership) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // fillMaxWidth lets the label span the row it is placed in.
        Text(
            membership.name ?: "",
            modifier = Modifier.fillMaxWidth(),
            fontWeight = if (membership.id == Api.accountId) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
