/*
 * Renders one ticket's screen. While the ticket is null it shows an error or a loading view;
 * otherwise it shows a scrolling list with the ticket header and its replies, plus a reply
 * composer pinned below the list. All mutable data lives in MutableState holders passed in by the
 * caller. Reading their values during composition makes the screen recompose when they change. The
 * composer writes the reply text and the internal flag, and the send button passes both to
 * postComment along with the detail, error and busy states.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.data.Ticket
import com.dorsanex.rahadata.data.TicketDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class owns none of these states; it only reads and writes their values, so the caller
 * decides their lifetime and can share them with other code.
 */
class TicketScreenContent(
    private val ticket: Ticket?,
    private val scope: CoroutineScope,
    private val number: Int,
    private val ctx: Context,
    private val nav: NavHostController,
    private val errorState: MutableState<String?>,
    private val detailState: MutableState<TicketDetail?>,
    private val dialogState: MutableState<String?>,
    private val internalState: MutableState<Boolean>,
    private val commentState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) {

    /**
     * Because invoke is an operator, a caller can treat an instance like a composable function, as
     * in content(pad).
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // padding(pad) applies the surrounding scaffold's insets, and imePadding lifts the
        // content, composer included, above the soft keyboard.
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .imePadding()) {
            // With no ticket, an error takes priority: once errorState holds a message, Empty
            // replaces the spinner, and Loading shows only while both are null.
            if (ticket == null){
                val error = errorState.value
                if (error != null){
                    Empty(Icons.Outlined.ErrorOutline, error)
                } else {
                    Loading()
                }
            }else{
                // weight(1f) gives the list only the height left after the composer is measured,
                // which keeps the composer at the bottom however many replies there are.
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)){
                    item {
                        // The header is built with the shared states and then invoked with this
                        // item scope as its receiver.
                        TicketHeader(ticket = ticket, scope, number, ctx, detailState, errorState, dialogState, nav)(this)
                    }
                    item {
                        HorizontalDivider(color = Line)
                        Text("پاسخ‌ها", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    val detail = detailState.value
                    // A null comments list counts as empty, so the list shows just the header,
                    // divider and label.
                    val comments = detail!!.comments ?: emptyList()

                    // Keying items by comment id keeps each row's state with its comment when
                    // replies are added; Compose rejects duplicate keys, so ids must be unique.
                    items(comments.size, key = { comments[it].id }) {
                        // CommentItem gets the whole list and the index, not a single comment.
                        CommentItem(comments, this, it)
                    }
                }
                // Composer

                Column(Modifier
                    .background(Color.White)
                    .navigationBarsPadding()
                    .padding(8.dp)) {


                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The internal flag is read by postComment along with the text, so
                        // it applies to the next reply sent.
                        Checkbox(checked = internalState.value, onCheckedChange = { internalState.value = it })
                        Text("فقط برای همکاران (داخلی)", fontSize = 13.sp)
                    }
                    // Bottom alignment keeps the send button level with the field's last line as
                    // it grows to five lines.
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                        OutlinedTextField(
                            value = commentState.value, onValueChange = { commentState.value = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("پاسخ خود را بنویسید…") },
                            maxLines = 5, shape = RoundedCornerShape(14.dp))
                        Spacer(Modifier.width(6.dp))
                        // busyState is set before launching so the button disables at once,
                        // blocking a second send while the first is in flight; postComment
                        // is handed busyState and is expected to clear it.
                        FilledIconButton(onClick = {
                            busyState.value = true;
                            scope.launch {
                                postComment(number, ctx, commentState, internalState, detailState, errorState, busyState )
                            }
                        }, modifier = Modifier.size(52.dp), enabled = commentState.value.isNotBlank() && !busyState.value,
                            colors = IconButtonDefaults.filledIconButtonColors(containerColor = Navy)) {
                            Icon(Icons.AutoMirrored.Filled.Send, null)
                        }
                    }
                }
            }
        }
    }



}
