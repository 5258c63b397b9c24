/*
 * Trims the edited nickname, hides the editor and sends a profile update whose callback stores the
 * name.
 */
package com.ralberen.chat.ui

import androidx.compose.runtime.MutableState
import com.ralberen.chat.state.AppState

internal class SaveNameAction(private val editName: MutableState<String>, private val showEditName: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val n = editName.value.trim()
        // Blank or whitespace-only input leaves the editor open and sends nothing.
        if (n.isNotEmpty()) {
            showEditName.value = false
            AppState.api.updateProfile(n, null, null, ProfileUpdateCallback(n))
        }
    }

}
