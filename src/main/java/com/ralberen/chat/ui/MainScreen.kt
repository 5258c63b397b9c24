/*
 * Builds the app's main tabbed screen: a bottom navigation bar picks which of four screens fills
 * the body, and the chat list, friends and me screens get the caller's callbacks. The chat list
 * shows `AppState.chats` or an empty state, and every way of opening a chat calls
 * `onOpenChat(title, peerId, groupId, type)`. A private chat passes groupId 0 and a group passes
 * peerId 0. The new-chat dialog either looks up a user by UID or creates a group through
 * `MethodChannelBridge`, whose success and error callbacks reset its loading flag. `formatTime`
 * turns second-based timestamps into relative labels.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralberen.chat.data.ChatItem
import com.ralberen.chat.state.AppState
import com.ralberen.chat.ui.theme.Accent as accent
import com.ralberen.chat.ui.theme.Danger as danger
import com.ralberen.chat.ui.theme.Primary as primary
import com.ralberen.chat.ui.theme.TextSecondary as textSecondary

@Composable
fun MainScreen(onOpenChat: (String, Int, Int, String) -> Unit, onLogout: () -> Unit) {
    // The selected tab is remembered only while `MainScreen` stays in composition, and it starts
    // on Chats.
    var tab by remember { mutableStateOf(MainTab.Chats) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                // The bar gets the current tab plus a setter, and setting `tab` recomposes the
                // `when` below.
                navigationItems(tab) { tab = it }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Box(Modifier.padding(pad)) {
            // Only the selected screen is composed, so switching tabs drops that screen's
            // remembered state, such as an open new-chat dialog.
            when (tab) {
                MainTab.Chats -> ChatsScreen(onOpenChat)
                MainTab.Friends -> FriendsScreen(onOpenChat)
                MainTab.Walkie -> WalkieScreen()
                MainTab.Me -> MeScreen(onLogout)
            }
        }
    }
}

@Composable
fun RowScope.navigationItems(tab: MainTab, onSelect: (MainTab) -> Unit) {
    for (t in MainTab.entries) {
        NavigationBarItem(
            selected = tab == t, onClick = { onSelect(t) },
            icon = { Icon(if (tab == t) t.iconSelected else t.icon, null) },
            label = { Text(t.label) }
        )
    }
}

// ---- 消息列表 ----
@Composable
fun ChatsScreen(onOpenChat: (String, Int, Int, String) -> Unit) {
    val chats = AppState.chats
    var showNewChat by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("消息", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
            IconButton(onClick = { showNewChat = true }) { Icon(Icons.Outlined.Add, "发起对话", tint = primary) }
        }
        if (chats.isEmpty()) {
            EmptyState(Icons.Outlined.ChatBubbleOutline, "还没有聊天", "点右上角 + 开始新的对话")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // The key joins type, peerId and groupId, so a private chat and a group with the
                // same numbers stay distinct, e.g. "private:7:0" and "group:0:7". Compose requires
                // keys to be unique within one lazy list.
                items(chats, key = { "${it.type}:${it.uid}:${it.gid}" }) { item ->
                    ChatRow(item) { onOpenChat(item.title, item.uid, item.gid, item.type) }
                }
            }
        }
    }
    // The dialog sits outside the Column so it overlays the list. It closes only through
    // `onDismiss`, which clears `showNewChat`.
    if (showNewChat) NewChatDialog(onDismiss = { showNewChat = false }, onOpenChat = onOpenChat)
}

@Composable
private fun ChatRow(item: ChatItem, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Passes the title's first character, and `Avatar` turns a blank result (empty title) into
        // "?".
        Avatar(text = item.title.take(1), size = 48, isGroup = item.type == "group")
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The member count is shown only for groups, and only when it is positive.
                if (item.type == "group" && item.memberCount > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text("(${item.memberCount})", fontSize = 12.sp, color = textSecondary)
                }
            }
            Spacer(Modifier.height(4.dp))
            // The subtitle is fixed text, not a preview of the last message.
            Text("点击查看对话", fontSize = 13.sp, color = textSecondary, maxLines = 1)
        }
        // `lastAt` is read as seconds since the epoch, matching `formatTime`.
        Text(formatTime(item.lastAt), fontSize = 11.sp, color = textSecondary)
    }
}

@Composable
fun Avatar(text: String, size: Int = 44, isGroup: Boolean = false) {
    // Groups get a 14dp rounded square, while others get a corner radius of half the size, which
    // makes a circle. For example, size 48 gives a 24dp radius.
    Box(
        modifier = Modifier.size(size.dp).clip(RoundedCornerShape(if (isGroup) 14.dp else (size / 2).dp))
            .background(
                brush = Brush.linearGradient(colors = if (isGroup) listOf(accent, Color(0xFFEC4899)) else listOf(primary, accent))),
        contentAlignment = Alignment.Center
    ) {
        // Letter size scales with the avatar, e.g. 48 × 0.42 ≈ 20.2sp, and blank text shows "?".
        Text(text.ifBlank{"?"}, fontSize = (size * 0.42f).sp, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun EmptyState(icon: ImageVector, text: String, hint: String) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // A null content description marks the icon as decorative, since the text below carries
        // the meaning.
        Icon(icon, null, modifier = Modifier.size(56.dp), tint = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.height(16.dp))
        Text(text, fontSize = 15.sp, color = textSecondary)
        Spacer(Modifier.height(6.dp))
        Text(hint, fontSize = 13.sp, color = textSecondary.copy(alpha = 0.6f))
    }
}

// ---- 发起对话弹窗（统一入口）----
@Composable
private fun NewChatDialog(onDismiss: () -> Unit, onOpenChat: (String, Int, Int, String) -> Unit) {
    var mode by remember { mutableStateOf(0) } // 0=单聊 1=群聊
    var searchUid by remember { mutableStateOf("") }
    var groupName by remember { mutableStateOf("") }
    // Holds the validation or server error to show, and null hides the error line.
    var msg by remember { mutableStateOf<String?>(null) }
    // While a request is in flight, the confirm button is disabled so a second tap cannot send a
    // duplicate lookup or create.
    var loading by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row {
                Text(
                    if (mode == 0) "发起对话" else "创建群聊",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        text = {
            Column {
                // Tab
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Switching mode clears the error but keeps both fields' text, so switching
                    // back restores what was typed.
                    TabChip("找人", mode == 0) { mode = 0; msg = null }
                    Spacer(Modifier.width(8.dp))
                    TabChip("建群", mode == 1) { mode = 1; msg = null }
                }
                Spacer(Modifier.height(16.dp))

                if (mode == 0) {
                    OutlinedTextField(value = searchUid, onValueChange = { searchUid = it }, label = { Text("对方 UID") }, placeholder = { Text("输入好友 UID") }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                } else {
                    OutlinedTextField(value = groupName, onValueChange = { groupName = it }, label = { Text("群名称") }, placeholder = { Text("输入群名称") }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
                }

                if (msg != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(msg!!, color = danger, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (mode == 0) {
                    // `isBlank` rejects whitespace-only input, and the labelled return exits the
                    // click lambda before any request is sent.
                    if (searchUid.isBlank()) { msg = "请输入 UID"; return@TextButton }
                    loading = true
                    // The success callback reads "uid" as any Number, and a missing or non-numeric
                    // value becomes 0. A positive uid closes the dialog and opens a private chat
                    // with groupId 0, using the username or "用户" when that is absent.
                    MethodChannelBridge.lookupUser(searchUid, { d ->
                        loading = false; val uid = (d["uid"] as? Number)?.toInt() ?: 0
                        if (uid > 0) { onDismiss(); onOpenChat((d["username"] as? String) ?: "用户", uid, 0, "private") }
                        else msg = "未找到用户"
                    }, { e -> loading = false; msg = e })
                } else {
                    if (groupName.isBlank()) { msg = "请输入群名称"; return@TextButton }
                    loading = true
                    // The group is created with only its name and an empty member list.
                    MethodChannelBridge.createGroup(groupName, listOf(), { d ->
                        loading = false; onDismiss()
                        // A missing "groupId" becomes 0, and in that case the dialog has already
                        // closed without opening a chat.
                        val gid = (d["groupId"] as? Number)?.toInt() ?: 0
                        if (gid > 0) onOpenChat(groupName, 0, gid, "group")
                    }, { e -> loading = false; msg = e })
                }
            }, enabled = !loading) {
                // The confirm label follows the mode, like the dialog title.
                Text(if (mode == 0) "发起对话" else "创建群聊")
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )
}

@Composable
fun TabChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets a 15%-alpha primary background and semibold primary text, while an
    // unselected one stays transparent.
    Box(
        Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (selected) primary.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(text, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) primary else textSecondary)
    }
}

fun formatTime(ts: Long): String {
    // `ts` is compared against the current time in seconds, and 0 or a negative value gives an
    // empty label. A future timestamp yields a negative diff and so shows "刚刚".
    if (ts <= 0) return ""; val diff = (System.currentTimeMillis() / 1000 - ts)
    // The branches use elapsed seconds, not calendar days. For example, diff 150 shows "2分钟前",
    // 90000 shows "昨天" and 200000 shows "2天前". A week or more shows month-day in the device's
    // default time zone, with 1 added because `Calendar.MONTH` counts from 0.
    return when {
        diff < 60 -> "刚刚"
        diff < 3600 -> "${diff / 60}分钟前"
        diff < 86400 -> "${diff / 3600}小时前"
        // "昨天" covers 24 to 48 hours ago, even when that time falls on the same calendar day or
        // two days back.
        diff < 172800 -> "昨天"
        diff < 604800 -> "${diff / 86400}天前"
        else -> String.format("%02d-%02d", java.util.Calendar.getInstance().apply { timeInMillis = ts * 1000 }.get(java.util.Calendar.MONTH) + 1, java.util.Calendar.getInstance().apply { timeInMillis = ts * 1000 }.get(java.util.Calendar.DAY_OF_MONTH))
    }
}
