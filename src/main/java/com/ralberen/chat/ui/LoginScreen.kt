/*
 * Logs in or registers. A blank field shows a message and sends nothing; a server error shows its
 * text. On success AppState.afterLogin stores the identity and connects, then onLoginSuccess runs.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberen.chat.state.AppState
import com.ralberen.chat.ui.theme.Danger as danger
import com.ralberen.chat.ui.theme.Primary as primary
import org.json.JSONObject

/**
 * All form state is held with remember, so it survives recomposition but starts empty again once
 * the screen leaves composition; a single button sends either login or register, depending on
 * registerMode.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    var registerMode by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // Null hides the error line; every field edit and every mode toggle sets it back to null, so
    // an old error goes away as soon as the user types.
    var msg by remember { mutableStateOf<String?>(null) }
    // Set on send and cleared in onResult, it disables the button in between, so a second tap
    // cannot send the same request twice.
    var loading by remember { mutableStateOf(false) }

    // Login and register share this handler. Success needs both ok and non-null data: a missing
    // token becomes "" through optString, and a missing "user" object becomes an empty JSONObject.
    // A failure with no error text falls back to a fixed message.
    val onResult: (Boolean, JSONObject?, String?) -> Unit = { ok, data, err ->
        loading = false
        if (ok && data != null) {
            AppState.afterLogin(data.optString("token"), data.optJSONObject("user") ?: JSONObject())
            onLoginSuccess()
        } else msg = err ?: "请求失败"
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(if (registerMode) "注册" else "登录", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = primary)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(username, { username = it; msg = null }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true, shape = RoundedCornerShape(12.dp))
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(password, { password = it; msg = null }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(12.dp))
        // The nickname keeps its value when switching back to login, but only register sends it.
        if (registerMode) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(nickname, { nickname = it; msg = null }, Modifier.fillMaxWidth(), label = { Text("昵称") }, singleLine = true, shape = RoundedCornerShape(12.dp))
        }
        msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = danger, fontSize = 12.sp) }
        Spacer(Modifier.height(20.dp))
        Button(onClick = {
            if (username.isBlank() || password.isBlank() || registerMode && nickname.isBlank()) {
                msg = if (registerMode) "请填写用户名、密码和昵称" else "请填写用户名和密码"; return@Button
            }
            loading = true
            if (registerMode) AppState.api.register(username.trim(), password, nickname.trim(), onResult)
            else AppState.api.login(username.trim(), password, onResult)
        }, Modifier.fillMaxWidth(), enabled = !loading, shape = RoundedCornerShape(12.dp)) {
            Text(if (registerMode) "注册" else "登录")
        }
        // Switching mode clears the error but keeps whatever was typed.
        TextButton(onClick = { registerMode = !registerMode; msg = null }) {
            Text(if (registerMode) "已有账号？去登录" else "没有账号？去注册")
        }
    }
}
