/*
 * The new-chat dialog's calls: looks a user up by UID or creates a group through AppState.api, and
 * hands the reply's fields on as a map or the error text. A created group refreshes AppState.groups.
 */
package com.ralberen.chat.ui

import com.ralberen.chat.state.AppState
import org.json.JSONObject

object MethodChannelBridge {
    fun lookupUser(uidText: String, onOk: (Map<String, Any?>) -> Unit, onErr: (String) -> Unit) {
        val uid = uidText.trim().toIntOrNull() ?: return onErr("UID 只能是数字")
        AppState.api.findUser(uid) { ok, j, err -> if (ok && j != null) onOk(j.toMap()) else onErr(err ?: "未找到用户") }
    }

    fun createGroup(name: String, members: List<Int>, onOk: (Map<String, Any?>) -> Unit, onErr: (String) -> Unit) {
        AppState.api.createGroup(name.trim(), members) { ok, j, err ->
            if (ok && j != null) { AppState.loadGroups(); onOk(j.toMap()) } else onErr(err ?: "创建失败")
        }
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { opt(it) }
}
