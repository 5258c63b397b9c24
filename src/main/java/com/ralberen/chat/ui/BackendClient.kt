/*
 * The add-friend dialog's calls. The server has no call that creates a private chat (one is listed
 * once a message exists), so createPrivateChat hands back the chat {type, id, name} built from the
 * user's profile, or null on failure.
 */
package com.ralberen.chat.ui

import com.ralberen.chat.state.AppState
import org.json.JSONObject

object BackendClient {
    fun searchUser(uidText: String, cb: (JSONObject?) -> Unit) {
        val uid = uidText.trim().toIntOrNull() ?: return cb(null)
        AppState.api.findUser(uid) { ok, j, _ -> cb(if (ok) j else null) }
    }

    fun createPrivateChat(uid: Int, cb: (JSONObject?) -> Unit) {
        AppState.api.findUser(uid) { ok, j, _ ->
            cb(if (ok && j != null) JSONObject().put("type", "private").put("id", j.optInt("uid")).put("name", j.optString("nickname")) else null)
        }
    }
}
