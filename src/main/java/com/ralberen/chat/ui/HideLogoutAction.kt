/*
 * Dismisses the logout prompt without closing connections or clearing login.
 */
package com.ralberen.chat.ui

import androidx.compose.runtime.MutableState

internal class HideLogoutAction(private val showLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showLogout.value = false }
}
