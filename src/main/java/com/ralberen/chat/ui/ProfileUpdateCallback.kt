/*
 * When a profile update succeeds, stores the submitted nickname in AppState.myNickname and in
 * preferences; failure changes nothing.
 */
package com.ralberen.chat.ui

import com.ralberen.chat.state.AppState

internal class ProfileUpdateCallback(private val nickname: String) : (Boolean, org.json.JSONObject?, String?) -> Unit {
    override fun invoke(ok: Boolean, json: org.json.JSONObject?, text: String?) {
        if (ok) {
            AppState.myNickname.value = nickname
            AppState.prefs.nickname = nickname
        }
    }

}
