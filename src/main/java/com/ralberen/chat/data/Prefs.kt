/*
 * Stores login state, key material and user settings in one private SharedPreferences file, each
 * property mapped to its own key. Setters use apply(), so the disk write is asynchronous but later
 * getters in the process see the new value at once. Login is judged by token and uid together.
 */
package com.ralberen.chat.data

import android.content.Context
import android.content.SharedPreferences

/** 偏好 / 登录态存储 */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("miyu_prefs", Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_SERVER = "https://chat.example"
    }

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    /**
     * Zero is the unset default, which isLoggedIn treats as logged out.
     */
    var uid: Int
        get() = sp.getInt("uid", 0)
        set(v) { sp.edit().putInt("uid", v).apply() }

    var username: String?
        get() = sp.getString("username", null)
        set(v) { sp.edit().putString("username", v).apply() }

    var nickname: String?
        get() = sp.getString("nickname", null)
        set(v) { sp.edit().putString("nickname", v).apply() }

    var avatar: String?
        get() = sp.getString("avatar", null)
        set(v) { sp.edit().putString("avatar", v).apply() }

    var myPrivateKeyEnc: String?
        get() = sp.getString("my_priv", null)
        set(v) { sp.edit().putString("my_priv", v).apply() }

    var myPublicKey: String?
        get() = sp.getString("my_pub", null)
        set(v) { sp.edit().putString("my_pub", v).apply() }

    /** 通讯频偏好 */
    var freq: String?
        get() = sp.getString("freq", null)
        set(v) { sp.edit().putString("freq", v).apply() }

    /**
     * Encryption is on unless it has been explicitly turned off.
     */
    var encryptEnabled: Boolean
        get() = sp.getBoolean("encrypt_enabled", true)
        set(v) { sp.edit().putBoolean("encrypt_enabled", v).apply() }

    /** 消息短暂显示时长（毫秒），默认 15 秒 */
    var peekDurationMs: Int
        get() = sp.getInt("peek_ms", 15000)
        set(v) { sp.edit().putInt("peek_ms", v).apply() }

    /**
     * Falls back to DEFAULT_SERVER whether the key is absent or stored as null.
     */
    var serverUrl: String
        get() = sp.getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) { sp.edit().putString("server", v).apply() }

    fun isLoggedIn(): Boolean = !token.isNullOrBlank() && uid > 0

    /**
     * Removes only identity fields; key pair, frequency, encryption flag, peek duration and server
     * survive logout.
     */
    fun clearLogin() {
        sp.edit()
            .remove("token")
            .remove("uid")
            .remove("username")
            .remove("nickname")
            .remove("avatar")
            .apply()
    }
}
