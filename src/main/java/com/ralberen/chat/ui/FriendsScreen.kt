/*
 * Shows the friends tab: a header with an add button, then the group list from AppState.groups, or
 * an empty placeholder when there are none. The add button opens a dialog that sends the typed UID
 * to BackendClient.searchUser. A hit fills foundUser and shows a user card, while a miss fills
 * searchMsg. Pressing add on the card calls BackendClient.createPrivateChat, inserts the resulting
 * chat into AppState, closes the dialog and opens the chat through onOpenChat. All dialog state
 * lives in remembered variables local to this composable.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberen.chat.state.AppState
import com.ralberen.chat.ui.theme.Danger as danger
import com.ralberen.chat.ui.theme.Primary as primary
import com.ralberen.chat.ui.theme.TextSecondary as textSecondary
import com.ralberen.chat.data.Group
import org.json.JSONObject

@Composable
fun FriendsScreen(onOpenChat: (String, Int, Int, String) -> Unit) {
    // These values are remembered for the life of FriendsScreen, not of the dialog. No path resets
    // searchUid, so it keeps its last text when the dialog is closed and opened again.
    var showAdd by remember { mutableStateOf(false) }
    var searchUid by remember { mutableStateOf("") }
    var searchMsg by remember { mutableStateOf<String?>(null) }
    var foundUser by remember { mutableStateOf<JSONObject?>(null) }
    // Set while a search request is in flight, and it disables the search button. Each press
    // therefore starts at most one request until the callback clears the flag.
    var loading by remember { mutableStateOf(false) }

    // The screen recomposes from AppState.groups directly. Both the header count and the list rows
    // come from this one value.
    val groups = AppState.groups

    Column(Modifier.fillMaxSize()) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("好友", fontSize = 26.sp, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Outlined.PersonAdd, contentDescription = "添加好友", tint = primary)
            }
        }

        if (groups.isEmpty()) {
            EmptyState(Icons.Outlined.People, "还没有群聊", "在消息页点 + 创建群聊")
        } else {
            LazyColumn {
                item {
                    Text("群聊 (${groups.size})", fontSize = 12.sp, color = textSecondary,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
                }
                // Each group is keyed by its gid, which a Bundle can store; the list must not hold
                // two groups with one gid, because Compose LazyColumn throws on duplicate keys.
                items(groups, key = { it.gid }) { group ->
                    GroupRow(group, onOpenChat)
                }
            }
        }
    }

    if (showAdd) {
        AlertDialog(
            onDismissRequest = { showAdd = false; foundUser = null; searchMsg = null },
            title = { Text("添加好友") },
            text = {
                Column {
                    OutlinedTextField(
                        value = searchUid,
                        onValueChange = { searchUid = it; foundUser = null; searchMsg = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("输入 UID 搜索") },
                        placeholder = { Text("1000001") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    foundUser?.let { u ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(primary.copy(alpha = 0.08f)).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // optString gives an empty string when nickname is missing, so take(1)
                            // then passes an empty initial instead of failing.
                            Avatar(u.optString("nickname").take(1), 40)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(u.optString("nickname"), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                // optInt gives 0 when uid is absent, so a malformed result shows
                                // number 0 here and would also pass 0 to createPrivateChat.
                                Text("号码 ${u.optInt("uid")}", color = textSecondary, fontSize = 12.sp)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Button(onClick = {
                            BackendClient.createPrivateChat(u.optInt("uid")) { chat ->
                                AppState.insertChat(chat ?: JSONObject().put("id", u.optInt("uid")).put("name", u.optString("nickname")))
                                AppState.snack("已添加 ${u.optString("nickname")}")
                                showAdd = false
                                // The chat opens as type "private", with the user's uid as the id
                                // and 0 in the third slot. The dialog is hidden before navigating.
                                onOpenChat(u.optString("nickname"), u.optInt("uid"), 0, "private")
                            }
                        }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                            Text("添加好友")
                        }
                    }
                    // The search-failure text is drawn in the danger colour below the card area.
                    // It only appears when the last search returned null.
                    searchMsg?.let { msg -> Text(msg, color = danger, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (searchUid.isBlank()) return@TextButton
                    loading = true; searchMsg = null; foundUser = null
                    BackendClient.searchUser(searchUid) { result ->
                        loading = false
                        // A null result means no user, so only the message is set. Otherwise, the
                        // returned JSON object becomes the card's data.
                        if (result != null) foundUser = result else searchMsg = "未找到用户"
                    }
                }, enabled = !loading) { Text("搜索") }
            },
            dismissButton = {
                TextButton(onClick = { showAdd = false; foundUser = null; searchMsg = null }) { Text("取消") }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

@Composable
fun GroupRow(group: Group, onOpenChat: (String, Int, Int, String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onOpenChat(group.name, 0, group.gid, "group") }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(group.name.take(1), 48, isGroup = true)
        Spacer(Modifier.width(14.dp))
        Text(group.name, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Text("${group.members.size} 人", fontSize = 12.sp, color = textSecondary)
    }
}
