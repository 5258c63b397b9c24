/*
 * Keeps one authenticated WebSocket to the chat server and turns its JSON frames into callbacks.
 * connect builds the socket URL from baseUrl and sends an auth frame as soon as the socket opens.
 * The link counts as usable only after the server answers auth_ok. Frames and disconnects are
 * posted to the main looper, so every callback runs on the main thread. Unless close has run, a
 * failure or close of the current socket schedules a reconnect with a growing delay.
 */
package com.ralberen.chat.net

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class WsClient(
    private val baseUrl: String,
    private val tokenProvider: () -> String?
) {
    /**
     * Hooks are read each time an event arrives, so they can be replaced at any time, and a null
     * hook drops that event.
     */
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null
    var onAuthOk: ((uid: Int) -> Unit)? = null
    var onMessage: ((JSONObject) -> Unit)? = null
    var onPeek: ((JSONObject) -> Unit)? = null
    var onPeekEnd: ((JSONObject) -> Unit)? = null
    var onFreqMemberJoin: ((JSONObject) -> Unit)? = null
    var onFreqMemberLeave: ((JSONObject) -> Unit)? = null
    var onFreqPtt: ((JSONObject) -> Unit)? = null
    var onFreqAudio: ((JSONObject) -> Unit)? = null
    var onFreqJoined: ((JSONObject) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    /**
     * A read timeout of 0 disables it, so an idle socket stays open; the 30 s ping keeps the link
     * alive and makes a dead peer show up as onFailure.
     */
    private var client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var ws: WebSocket? = null
    /**
     * closed marks a deliberate shutdown and stops every reconnect path.
     */
    private var closed = false
    /**
     * Turns true only on auth_ok; open, failure, close and auth_fail reset it.
     */
    private var authed = false
    /**
     * Counts reconnects since the last auth_ok and sets the next delay.
     */
    private var reconnectAttempt = 0
    private val handler = Handler(Looper.getMainLooper())

    val isConnected: Boolean get() = ws != null && authed

    /**
     * Clears closed so a later connect works after close. With no token it reports an error and
     * opens nothing, which also ends a reconnect loop.
     */
    fun connect() {
        closed = false
        val token = tokenProvider()
        if (token == null) {
            onError?.invoke("未登录")
            return
        }
        val wsUrl = baseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
            .trimEnd('/') + "/ws"
        val request = Request.Builder().url(wsUrl).build()
        // close shut down the dispatcher's threads, so a connect after it gets a new dispatcher.
        if (client.dispatcher.executorService.isShutdown) client = client.newBuilder().dispatcher(Dispatcher()).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            // Runs on an OkHttp thread and sends the token read at connect time as the first
            // frame.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                authed = false
                val auth = JSONObject().apply {
                    put("cmd", "auth")
                    put("token", token)
                }
                webSocket.send(auth.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not a JSON object is dropped with no callback.
                handler.post {
                    try {
                        dispatch(JSONObject(text))
                    } catch (e: Exception) {}
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Cleared on the socket thread, so isConnected turns false before the posted
                // callback runs. A socket that close let go of leaves the state and the reconnects
                // of the one that a later connect opened alone.
                if (webSocket === ws) authed = false
                handler.post {
                    onDisconnected?.invoke()
                    if (!closed && webSocket === ws) scheduleReconnect()
                }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket === ws) authed = false
                handler.post {
                    onDisconnected?.invoke()
                    if (!closed && webSocket === ws) scheduleReconnect()
                }
            }
        })
    }

    private fun dispatch(j: JSONObject) {
        // An unknown or missing cmd, like pong, has no effect.
        when (j.optString("cmd")) {
            "auth_ok" -> {
                authed = true
                reconnectAttempt = 0
                // onConnected fires after auth succeeds, not when the socket opens.
                onConnected?.invoke()
                onAuthOk?.invoke(j.optInt("uid"))
            }
            "auth_fail" -> { authed = false; onError?.invoke(j.optString("error", "认证失败")) }
            "msg" -> onMessage?.invoke(j)
            "peek" -> onPeek?.invoke(j)
            "peek_end" -> onPeekEnd?.invoke(j)
            "freq_member_join" -> onFreqMemberJoin?.invoke(j)
            "freq_member_leave" -> onFreqMemberLeave?.invoke(j)
            "freq_ptt" -> onFreqPtt?.invoke(j)
            "freq_audio" -> onFreqAudio?.invoke(j)
            "freq_joined" -> onFreqJoined?.invoke(j)
            "error" -> onError?.invoke(j.optString("error", "未知错误"))
            "pong" -> {}
        }
    }

    private fun scheduleReconnect() {
        // The delay grows by 2 s per attempt and stops at 15 s: attempts 0, 1 and 2 wait 2, 4 and
        // 6 s, and attempt 7 onward waits 15 s.
        val delay = min((reconnectAttempt + 1) * 2000L, 15000L)
        reconnectAttempt++
        handler.postDelayed({ if (!closed) connect() }, delay)
    }

    /**
     * Like the other send methods, this returns false only when there is no socket and does not
     * wait for auth_ok; true means OkHttp queued the frame.
     */
    fun sendMessage(chatType: String, targetId: Int, payload: String, clientId: String): Boolean {
        val w = ws ?: return false
        val o = JSONObject().apply {
            put("cmd", "send")
            put("chatType", chatType)
            put("targetId", targetId)
            put("payload", payload)
            put("clientId", clientId)
        }
        return w.send(o.toString())
    }

    /**
     * Null optional fields are left out of the frame, and to and msgIds are sent as JSON arrays.
     */
    fun peek(to: List<Int>?, gid: Int?, scope: String, token: String, msgIds: List<String>?, ms: Int, plain: JSONObject? = null): Boolean {
        val w = ws ?: return false
        val o = JSONObject().apply {
            put("cmd", "peek")
            put("scope", scope)
            put("token", token)
            put("ms", ms)
            if (to != null) put("to", JSONArray(to))
            if (gid != null) put("gid", gid)
            if (msgIds != null) put("msgIds", JSONArray(msgIds))
            if (plain != null) put("plain", plain)
        }
        return w.send(o.toString())
    }

    fun peekEnd(to: List<Int>?, gid: Int?): Boolean {
        val w = ws ?: return false
        val o = JSONObject().apply {
            put("cmd", "peek_end")
            if (to != null) put("to", JSONArray(to))
            if (gid != null) put("gid", gid)
        }
        return w.send(o.toString())
    }

    fun joinFreq(freq: String): Boolean {
        val w = ws ?: return false
        val o = JSONObject().apply {
            put("cmd", "freq_join")
            put("freq", freq)
        }
        return w.send(o.toString())
    }

    fun leaveFreq(): Boolean {
        val w = ws ?: return false
        return w.send(JSONObject().put("cmd", "freq_leave").toString())
    }

    fun ptt(talking: Boolean): Boolean {
        val w = ws ?: return false
        val o = JSONObject().apply {
            put("cmd", "freq_ptt")
            put("talking", talking)
        }
        return w.send(o.toString())
    }

    fun sendAudio(data: String, seq: Int): Boolean {
        val w = ws ?: return false
        val o = JSONObject().apply {
            put("cmd", "freq_audio")
            put("data", data)
            put("seq", seq)
        }
        return w.send(o.toString())
    }

    fun close() {
        // closed is set first so the close callbacks and any pending delayed reconnect stop.
        closed = true
        authed = false
        ws?.close(1000, "bye")
        ws = null
        // Ends the client's dispatcher threads; a later connect builds a new dispatcher.
        client.dispatcher.executorService.shutdown()
    }
}
