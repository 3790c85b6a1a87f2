/*
 * Shows the account's calls as a list with a filter row, pull-to-refresh, loading of more pages on
 * scroll, a dialer button and recording playback. CallsScreen keeps its state in remembered state
 * holders and passes them to load, which fetches one page and writes the calls, total, page and
 * error back. Loads start when the filter changes, when a realtime event is collected, when the
 * list reaches its last loaded item and on a pull-to-refresh. play drives the screen's single
 * MediaPlayer and marks the playing call's id so a second tap can stop it.
 */
package com.dorsanex.rahadata.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.gson.reflect.TypeToken
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Call
import com.dorsanex.rahadata.data.CallPage
import com.dorsanex.rahadata.data.Fmt
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.DialerDialog
import com.dorsanex.rahadata.phone.Phone
import com.dorsanex.rahadata.phone.rememberCaller
import kotlinx.coroutines.launch

@Composable
fun CallsScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the chosen filter across recreation. Each value must match a key that
    // load maps to a query parameter.
    val filterS = rememberSaveable { mutableStateOf("") }; var filter by filterS // "", missed, inbound, outbound
    // Null means nothing has loaded yet and shows Loading. An empty list means a load finished
    // with no calls or failed.
    val callsS = remember { mutableStateOf<List<Call>?>(null) }; val calls by callsS
    val totalS = remember { mutableIntStateOf(0) }; val total by totalS
    // The number of the last page fetched successfully. A reset load sets it to 1, and each
    // appended page raises it by one.
    val page = remember { mutableIntStateOf(1) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The id of the call whose recording is playing, or null when none is playing.
    val playing = remember { mutableStateOf<Long?>(null) }
    // One player per screen instance, reused for every recording.
    val player = remember { MediaPlayer() }
    DisposableEffect(Unit) { releaseOnDispose(player) }
    val listState = rememberLazyListState()
    var showDialog by remember { mutableStateOf(false) }
    val regState by Phone.reg.collectAsState()
    val onCall = rememberCaller()

    // Runs on first composition and again on each filter change, cancelling the previous run. The
    // default reset restarts the list at page 1.
    LaunchedEffect(filter) { load(page, filterS, callsS, totalS, error) }
    // Reload the list whenever a call ends.
    LaunchedEffect(Unit) { Realtime.events.collect(CallsEndedCollector(page, filterS, callsS, totalS, error)) }

    // paginate when the last item becomes visible
    val reachedEnd by remember { derivedStateOf {
        // True only when the last visible row is the last loaded call: with 40 calls, visible
        // index 39 matches. With no calls the target is -1, which no row index equals.
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
        last != null && last.index == (calls?.size ?: 0) - 1
    } }
    // Keyed on reachedEnd, so it runs once each time the value flips, not on every scroll. With 40
    // of 95 calls loaded, page 2 is requested.
    LaunchedEffect(reachedEnd) {
        if (reachedEnd && (calls?.size ?: 0) < total) load(page, filterS, callsS, totalS, error, false)
    }

    if (showDialog) DialerDialog { showDialog = false }
    Box(Modifier.fillMaxSize()) {
        // The dialer button appears only while phone registration is Ready.
        if (regState == Phone.Reg.Ready) {
            // zIndex 2 keeps the button drawn above the Column that follows it in the Box.
            FloatingActionButton(
                onClick = { showDialog = true },
                containerColor = Green, contentColor = Color.White,
                modifier = Modifier.align(Alignment.BottomStart).padding(16.dp).zIndex(2f)
            ) { Icon(Icons.Filled.Dialpad, contentDescription = "شماره‌گیر") }
        }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(Modifier.background(Color.White).padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("تماس‌ها", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                Text("${Fmt.num(total)} تماس", color = Muted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The first item of each pair is the filter key and the second is its label.
            FilterChipRow(listOf("" to "همه", "missed" to "بی‌پاسخ", "inbound" to "ورودی", "outbound" to "خروجی"), filter, { filter = it })
        }
        HorizontalDivider(color = Line)
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch(block = RefreshCallsAction(refreshing, page, filterS, callsS, totalS, error)) },
            modifier = Modifier.fillMaxSize()
        ) {
            val list = calls
            when {
                list == null -> Loading()
                // Even an empty result is placed in a LazyColumn, so the pull gesture still has a
                // scrollable child.
                list.isEmpty() ->
                    LazyColumn(Modifier.fillMaxSize()) { item { EmptyCallsItem(error)(this) } }
                else -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    callsItems(list, nav, player, ctx, onCall, playing)
                }
            }
        }
    }
    }
}

/**
 * Fetches one page of 40 calls for the current filter. It replaces the list when reset is true and
 * appends the next page otherwise. On an exception it stores the message and leaves page
 * unchanged, so the next append asks for the same page again. A list that was never loaded becomes
 * empty so Loading goes away.
 */
suspend fun load(pageS: MutableIntState, filterS: MutableState<String>, callsS: MutableState<List<Call>?>, totalS: MutableIntState, errorS: MutableState<String?>, reset: Boolean = true) {
    var page by pageS; val filter by filterS; var calls by callsS; var total by totalS; var error by errorS
    try {
        val p = if (reset) 1 else page + 1
        // An unknown filter adds no parameter and fetches every call.
        val f = when (filter) { "missed" -> "&status=missed"; "inbound" -> "&direction=inbound"; "outbound" -> "&direction=outbound"; else -> "" }
        // Example query: page=2&pageSize=40&direction=inbound.
        val res: CallPage = Api.gson.fromJson(Api.raw("GET", "${Api.accountPath("voice/calls")}?page=$p&pageSize=40$f"), object : TypeToken<CallPage>() {}.type)
        // A reset replaces the list; a later page is appended to it, without the calls it already
        // holds (new calls shift the pages). A null items field counts as an empty page.
        calls = if (reset) (res.items ?: emptyList()) else ((calls ?: emptyList()) + (res.items ?: emptyList())).distinctBy { it.id }
        total = res.total
        // Page advances only after the response is parsed and stored.
        page = p
        error = null
    } catch (e: Exception) { error = e.message; if (calls == null) calls = emptyList() }
}

// Toggles playback of a call's recording; a second tap on the playing call stops it.
fun play(player: MediaPlayer, playingS: MutableState<Long?>, ctx: Context, call: Call) {
    var playing by playingS
    // A call without a resolvable recording URL is ignored.
    val url = Api.abs(call.recordingUrl) ?: return
    if (playing == call.id) { player.stop(); player.reset(); playing = null; return }
    runCatching {
        // Reset returns the player to its idle state, which setDataSource needs even while another
        // recording is loaded or playing.
        player.reset()
        player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        player.setDataSource(url)
        // Playback starts only when the asynchronous prepare finishes.
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { playing = null }
        player.prepareAsync()
        // The call is marked as playing before the sound starts, and the completion listener
        // clears the mark.
        playing = call.id
    }.onFailure { toast(ctx, "پخش ضبط ممکن نشد") }
}
