/*
 * Signs an agent in with email and password, then brings up the session's services. Pressing the
 * button sets busy, clears the old error and launches a coroutine that logs in, registers the push
 * token, starts Realtime and Phone, and opens home. The first exception stops that chain, and its
 * message appears above the button. Busy keeps the button disabled until the attempt ends, whether
 * it succeeded or failed.
 */
package com.dorsanex.rahadata.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dorsanex.rahadata.MainActivity
import com.dorsanex.rahadata.PushService
import com.dorsanex.rahadata.data.Api
import com.dorsanex.rahadata.data.Realtime
import com.dorsanex.rahadata.phone.Phone
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().background(Bg).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("ورود به پنل پشتیبانی", style = MaterialTheme.typography.titleLarge, color = Navy)
        Ltr { OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("ایمیل") }, singleLine = true) }
        Ltr {
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("رمز عبور") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
        }
        error?.let { Text(it, color = Red) }
        Button(
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // Each later step runs only after the previous one returned. If login
                        // throws, no push registration, realtime start or phone start happens, and
                        // navigation is skipped.
                        Api.login(email, password)
                        PushService.register(MainActivity.pushToken)
                        Realtime.start(); Phone.start(ctx)
                        // popUpTo(0) clears the back stack, so Back from home does not return to
                        // the login screen.
                        nav.navigate("home") { popUpTo(0) }
                    } catch (e: Exception) { error = e.message }
                    busy = false
                }
            },
            enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("ورود") }
    }
}
