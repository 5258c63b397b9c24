/*
 * Generic response envelope: an ok flag with optional data or error message.
 */
package com.ralberen.chat.data

data class ApiResp<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: String? = null
)
