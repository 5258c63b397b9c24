package com.ralberen.chat.data

/** 统一聊天项 */
data class ChatItem(
    val type: String,
    val id: String,
    val title: String,
    val avatar: String,
    val uid: Int = 0,
    val gid: Int = 0,
    val memberCount: Int = 0,
    val lastAt: Long = 0L,
    val lastText: String = ""
)
