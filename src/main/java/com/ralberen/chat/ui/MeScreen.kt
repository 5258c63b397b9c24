/*
 * Shows my account, a nickname editor, the encryption switch and the peek duration that Prefs
 * holds, and logging out behind a confirm dialog.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberen.chat.state.AppState
import com.ralberen.chat.ui.theme.Danger as danger
import com.ralberen.chat.ui.theme.TextSecondary as textSecondary

/**
 * editName, showEditName and showLogout stay MutableState holders rather than delegated vars,
 * because the holders themselves are handed to the dialog action objects below.
 */
@Composable
fun MeScreen(onLogout: () -> Unit) {
    val editName = remember { mutableStateOf("") }
    val showEditName = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    // Both values are read from prefs once, when the screen enters composition. Each change writes
    // the local state and prefs together, so the two stay in step while the screen shows.
    var encrypt by remember { mutableStateOf(AppState.prefs.encryptEnabled) }
    var peekMs by remember { mutableStateOf(AppState.prefs.peekDurationMs) }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 14.dp)) {
        Text("我的", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surface).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // take(1) gives the first character of the nickname, or "" when the nickname is empty.
            Avatar(AppState.myNickname.value.take(1), 56)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(AppState.myNickname.value, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("UID ${AppState.myUid.value}", fontSize = 13.sp, color = textSecondary)
                Text("@${AppState.myUsername.value}", fontSize = 13.sp, color = textSecondary)
            }
            // The editor starts from the current nickname each time it opens, not from an earlier
            // unsaved edit.
            TextButton(onClick = { editName.value = AppState.myNickname.value; showEditName.value = true }) { Text("改昵称") }
        }
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("加密发送", fontSize = 15.sp, modifier = Modifier.weight(1f))
            Switch(checked = encrypt, onCheckedChange = { encrypt = it; AppState.prefs.encryptEnabled = it })
        }
        Spacer(Modifier.height(12.dp))
        Text("透视时长", fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Row {
            // The durations are in ms and the label divides by 1000, so 5000 shows as "5 秒". A
            // stored value not in this list leaves no chip selected.
            for (ms in listOf(5000, 15000, 30000, 60000)) {
                TabChip("${ms / 1000} 秒", peekMs == ms) { peekMs = ms; AppState.prefs.peekDurationMs = ms }
                Spacer(Modifier.width(8.dp))
            }
        }
        Spacer(Modifier.height(28.dp))
        // The button only raises the flag, so logging out always goes through the confirm dialog
        // below.
        Button(onClick = { showLogout.value = true }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = danger)) { Text("退出登录") }
    }

    // Each dialog is composed only while its flag is true; dismissing it and pressing its cancel
    // button both run the same hide action.
    if (showEditName.value) {
        AlertDialog(
            onDismissRequest = HideEditNameAction(showEditName),
            title = { Text("修改昵称") },
            text = {
                OutlinedTextField(editName.value, EditNameChangeHandler(editName), Modifier.fillMaxWidth(),
                    label = { Text("昵称") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            },
            confirmButton = { TextButton(onClick = SaveNameAction(editName, showEditName)) { Text("保存") } },
            dismissButton = { TextButton(onClick = HideEditNameAction(showEditName)) { Text("取消") } },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
    // Confirming passes onLogout and the flag to LogoutAction, which receives the flag holder
    // itself.
    if (showLogout.value) {
        AlertDialog(
            onDismissRequest = HideLogoutAction(showLogout),
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = { TextButton(onClick = LogoutAction(onLogout, showLogout)) { Text("退出", color = danger) } },
            dismissButton = { TextButton(onClick = HideLogoutAction(showLogout)) { Text("取消") } },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}
