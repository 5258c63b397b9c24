/*
 * Works as a lazy list's content lambda, so each item reads peekingState.value while composing and
 * toggling peeking recomposes the bubbles.
 */
package com.ralberen.chat.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralberen.chat.data.ChatMessage
import com.ralberen.chat.state.AppState

// 消息列表内容 | Message list content: one MessageBubble per message, keyed by message id.
// Others' messages are shown in the clear only while peeking and when AppState.shouldShowReal allows it.
internal class MessageListContent(
    private val messages: SnapshotStateList<ChatMessage>,
    private val peekingState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Because && binds tighter than ||, own messages always pass true, whatever the peeking state.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Ids must be unique here, since a repeated key makes the lazy list throw.
        lazyColumn.items(messages, key = { it.id }) { message ->
            MessageBubble(
                message,
                message.isMine || peekingState.value && AppState.shouldShowReal(message.fromUid),
            )
        }
    }
}
