/*
 * Group record keyed by gid, with the owner's uid and a list of member uids.
 */
package com.ralberen.chat.data

data class Group(
    val gid: Int,
    val name: String,
    val ownerUid: Int,
    val members: List<Int> = emptyList(),
    val avatar: String = "",
    val createdAt: Long = 0L
)
