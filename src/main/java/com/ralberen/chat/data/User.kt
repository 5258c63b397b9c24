/*
 * Holds one user's profile; avatar and createdAt default when absent.
 */
package com.ralberen.chat.data

data class User(val uid: Int, val username: String, val nickname: String, val avatar: String = "", val createdAt: Long = 0)
