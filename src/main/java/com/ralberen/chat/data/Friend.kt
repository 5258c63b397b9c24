/*
 * Friend record keyed by uid; the optional fields default to empty or zero.
 */
package com.ralberen.chat.data

data class Friend(
    val uid: Int,
    val nickname: String,
    val avatar: String = "",
    val remark: String = "",
    val addedAt: Long = 0L
)
