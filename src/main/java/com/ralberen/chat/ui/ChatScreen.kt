/*
 * Shows one chat conversation with Jetpack Compose, rendering the shared AppState.messages list as
 * bubbles. On entry it asks AppState to open either a private or a group conversation, and it
 * animates the list to the last item whenever the message count changes. It also stores a
 * scroll-to-bottom lambda in LazyListStateHolder so other code can trigger the same scroll. The
 * draft input and the peeking flag are held here and passed to ChatInputBar. The peeking flag
 * decides whether each MessageBubble shows a message's realText or its displayText.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralberen.chat.data.ChatMessage
import com.ralberen.chat.state.AppState
import com.ralberen.chat.state.LazyListStateHolder
import com.ralberen.chat.ui.theme.Primary as primary
import com.ralberen.chat.ui.theme.Success as success
import com.ralberen.chat.ui.theme.TextSecondary as textSecondary

import kotlinx.coroutines.launch

/**
 * Only the chatType value "private" selects peerUid; every other chatType is treated as a group
 * chat identified by gid.
 */
@Composable
fun ChatScreen(
    chatType: String,
    peerUid: Int,
    gid: Int,
    title: String,
    onBack: () -> Unit
) {
    val messages = AppState.messages
    val listState = rememberLazyListState()
    var input by remember { mutableStateOf("") }
    // The flag lives here so that ChatInputBar can toggle it and every bubble reads the same
    // value.
    val peekingState = remember { mutableStateOf(false) }
    var peeking by peekingState   // 是否显示真实内容
    val scope = rememberCoroutineScope()

    // 提供滚动到底部的 action
    LaunchedEffect(Unit) {
        // The lambda captures this screen's scope and listState. Because rememberCoroutineScope is
        // cancelled when ChatScreen leaves composition, later calls launch nothing. It targets
        // index messages.size - 1, so five messages scroll to index 4.
        LazyListStateHolder.scrollToBottom = {
            scope.launch { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1) }
        }
    }

    // 进入页面打开对应会话
    LaunchedEffect(chatType, peerUid, gid) {
        // This effect is keyed on the three ids, so switching to another conversation runs it
        // again. The title is passed only for private chats.
        if (chatType == "private") AppState.openPrivate(peerUid, title)
        else AppState.openGroup(gid)
    }

    // 新消息自动滚到底
    LaunchedEffect(messages.size) {
        // This runs again only when the count changes, so an edit to an existing message does not
        // scroll. The isNotEmpty guard avoids asking for index -1.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ChatTitle(title = title, chatType = chatType) },
                navigationIcon = { ChatBackButton(onBack = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface) {
                ChatInputBar(
                    chatType = chatType,
                    peerUid = peerUid,
                    gid = gid,
                    input = input,
                    onInputChange = { input = it },
                    peeking = peeking,
                    onPeekingChange = { peeking = it }
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        Box(modifier = Modifier.padding(pad)) {
            // While the list is empty the LazyColumn is not composed, and the placeholder takes
            // its place.
            if (messages.isEmpty()) {
                EmptyState(
                    icon = Icons.Outlined.Visibility,
                    text = "还没有消息",
                    hint = "发出的内容会被伪装成日常对话"
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    content = MessageListContent(messages, peekingState)
                )
            }
        }
    }
}

@Composable
internal fun MessageBubble(msg: ChatMessage, showReal: Boolean) {
    val mine = msg.isMine
    // 显示真实内容（仅限解密后的真实文本）
    val hasReal = msg.realText != null
    // realText replaces displayText only when showReal is set and realText is non-null. The hasReal
    // check is what keeps the !! from throwing, and messages without realText look the same in
    // both modes.
    val displayed = if (showReal && hasReal) msg.realText!! else msg.displayText

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Incoming messages get a placeholder "?" avatar on the left, mirroring the own avatar
        // added on the right at the end.
        if (!mine) {
            // 左侧头像
            Avatar("?", size = 34)
            Spacer(Modifier.width(8.dp))
        }

        // 气泡
        val shape = RoundedCornerShape(
            topStart = 16.dp, topEnd = 16.dp,
            bottomStart = if (mine) 16.dp else 4.dp,
            bottomEnd = if (mine) 4.dp else 16.dp
        )
        // The bubble is capped at 260dp wide. Its 4dp corner is the bottom corner on the sender's
        // side, so it points toward the avatar.
        Box(
            modifier = Modifier
                .widthIn(max = 260.dp)
                .clip(shape)
                .background(
                    if (mine) primary
                    else MaterialTheme.colorScheme.surface
                )
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Column {
                Text(
                    text = displayed,
                    color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    lineHeight = 21.sp
                )
                Spacer(Modifier.height(4.dp))
                // The timestamp row uses the same horizontal arrangement as the bubble row, so the
                // time sits on the sender's side.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = formatTime(msg.createdAt),
                        color = if (mine) Color.White.copy(0.65f) else textSecondary,
                        fontSize = 10.sp
                    )
                    // This uses the same condition as the text swap, so only bubbles whose text
                    // was replaced carry the tag.
                    if (hasReal && showReal) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = "· 已解密",
                            color = if (mine) Color.White.copy(0.8f) else success,
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }

        if (mine) {
            Spacer(Modifier.width(8.dp))
            // An empty nickname gives "" from take(1), and a nickname starting with whitespace
            // gives a blank character. ifBlank replaces both with "我".
            Avatar(AppState.myNickname.value.take(1).ifBlank { "我" }, size = 34)
        }
    }
}

@Composable
fun ChatTitle(title: String, chatType: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(title.take(1), size = 36, isGroup = chatType != "private")
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(if (chatType == "private") "私聊 · 端到端加密" else "群聊", fontSize = 11.sp, color = textSecondary)
        }
    }
}

@Composable
fun ChatBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
}

/** The peek toggle grants the peer (private) or the group my real texts; the send button sends the draft. */
@Composable
fun ChatInputBar(
    chatType: String,
    peerUid: Int,
    gid: Int,
    input: String,
    onInputChange: (String) -> Unit,
    peeking: Boolean,
    onPeekingChange: (Boolean) -> Unit
) {
    val toUids = if (chatType == "private") listOf(peerUid) else null
    val peekGid = if (chatType == "private") null else gid
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = {
            if (peeking) AppState.stopPeek(toUids, peekGid) else AppState.startPeek(toUids, peekGid)
            onPeekingChange(!peeking)
        }) {
            Icon(if (peeking) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff,
                if (peeking) "结束透视" else "透视", tint = if (peeking) primary else textSecondary)
        }
        OutlinedTextField(input, onInputChange, Modifier.weight(1f), placeholder = { Text("说点什么…") },
            maxLines = 4, shape = RoundedCornerShape(20.dp))
        IconButton(onClick = {
            if (input.isNotBlank()) AppState.sendMessage(input) { ok -> if (ok) onInputChange("") }
        }) { Icon(Icons.AutoMirrored.Outlined.Send, "发送", tint = primary) }
    }
}
