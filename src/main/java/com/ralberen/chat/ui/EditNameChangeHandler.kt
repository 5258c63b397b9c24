/*
 * Stores typed nickname text, cutting input longer than 20 characters to its first 20.
 */
package com.ralberen.chat.ui

import androidx.compose.runtime.MutableState

internal class EditNameChangeHandler(private val editName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { editName.value = it.take(20) }
}
