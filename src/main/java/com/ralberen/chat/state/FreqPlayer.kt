/*
 * Receives audio events as JSON objects but currently ignores them.
 */
package com.ralberen.chat.state

import org.json.JSONObject

object FreqPlayer {
    fun onAudio(j: JSONObject) {
        // 空操作
    }
}
