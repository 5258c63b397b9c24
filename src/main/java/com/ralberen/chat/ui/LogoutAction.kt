/*
 * Logs out by hiding the prompt, closing any open socket and clearing saved login, then calling
 * onLogout.
 */
package com.ralberen.chat.ui

import androidx.compose.runtime.MutableState
import com.ralberen.chat.state.AppState

internal class LogoutAction(private val onLogout: () -> Unit, private val showLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showLogout.value = false; AppState.ws?.close(); AppState.prefs.clearLogin(); onLogout() }

}
