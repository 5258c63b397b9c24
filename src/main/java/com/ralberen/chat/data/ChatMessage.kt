package com.ralberen.chat.data

/** 消息 */
data class ChatMessage(
    val id: String,
    val chatType: String,
    val targetId: Int,
    val fromUid: Int,
    val displayText: String,
    val realText: String?,         // 已解密的原文
    val createdAt: Long,
    val isMine: Boolean,
    val decrypted: Boolean = false
)
