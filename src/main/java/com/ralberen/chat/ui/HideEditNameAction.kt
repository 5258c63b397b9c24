/*
 * Dismisses the nickname editor by clearing its flag, saving nothing.
 */
package com.ralberen.chat.ui

import androidx.compose.runtime.MutableState

internal class HideEditNameAction(private val showEditName: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showEditName.value = false }
}
