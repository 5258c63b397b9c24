/*
 * Wraps OkHttp calls to a JSON server whose replies carry an "ok" flag plus either "data" or
 * "error". Each endpoint helper builds a path and an optional JSON body and passes them to post or
 * get. Those methods enqueue the call on OkHttp's threads, parse the reply, and deliver the
 * outcome through mainHandler, so every callback runs on the Android main thread. The shared token
 * field, once set, adds a Bearer Authorization header to every later request, so it must be
 * assigned before authenticated endpoints are called. wsUrl derives a WebSocket address from the
 * same base URL.
 */
package com.ralberen.chat.net

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 轻量 HTTP 客户端（OkHttp）：REST + Bearer token + 回到主线程回调 / REST client (OkHttp). */
class ApiClient(private val baseUrl: String) {
    /**
     * One client is shared by all calls so connections can be reused; reads and writes get twice
     * the connect limit.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Bound to the main looper, so results posted here can touch views directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read when each request is built, so a change affects only requests started afterwards; null
     * sends no Authorization header.
     */
    var token: String? = null

    fun post(path: String, body: JSONObject, onResult: (Boolean, JSONObject?, String?) -> Unit) {
        // baseUrl and path are joined by plain concatenation, so a trailing slash on baseUrl would
        // double up with the leading slash of every path.
        val req = Request.Builder().url(baseUrl + path).post(
            body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        ).apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onResult(false, null, e.message ?: "网络错误") }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread before switching to main, because string()
                // does blocking I/O; a read that breaks goes to onFailure. The HTTP status is never
                // checked; an error status is judged only by the JSON it returns.
                val text = try { response.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
                mainHandler.post {
                    try {
                        val obj = JSONObject(text)
                        // Success needs ok to be exactly true; a missing or non-object data field
                        // still reports success, but with a null object.
                        if (obj.optBoolean("ok", false)) onResult(true, obj.optJSONObject("data"), null)
                        else onResult(false, null, obj.optString("error", "请求失败"))
                    } catch (e: Exception) {
                        // Empty or non-JSON bodies land here; only the first 120 characters go
                        // into the message.
                        onResult(false, null, "解析错误: ${text.take(120)}")
                    }
                }
            }
        })
    }

    fun get(path: String, onResult: (Boolean, JSONObject?, JSONArray?, String?) -> Unit) {
        val req = Request.Builder().url(baseUrl + path).get()
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { onResult(false, null, null, e.message ?: "网络错误") }
            }
            override fun onResponse(call: Call, response: Response) {
                val text = try { response.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
                mainHandler.post {
                    try {
                        val obj = JSONObject(text)
                        if (!obj.optBoolean("ok", false)) {
                            // return@post leaves only the posted lambda, so the data dispatch
                            // below is skipped.
                            onResult(false, null, null, obj.optString("error", "请求失败")); return@post
                        }
                        val data = obj.opt("data")
                        // The shape of data picks which slot is filled: an object goes in the
                        // second argument, an array in the third. Anything else, such as an absent
                        // value, a string or a number, leaves both null while still reporting
                        // success.
                        when (data) {
                            is JSONObject -> onResult(true, data, null, null)
                            is JSONArray -> onResult(true, null, data, null)
                            else -> onResult(true, null, null, null)
                        }
                    } catch (e: Exception) {
                        onResult(false, null, null, "解析错误: ${text.take(120)}")
                    }
                }
            }
        })
    }

    fun register(username: String, password: String, nickname: String, cb: (Boolean, JSONObject?, String?) -> Unit) =
        post("/api/register", JSONObject().put("username", username).put("password", password).put("nickname", nickname), cb)
    fun login(username: String, password: String, cb: (Boolean, JSONObject?, String?) -> Unit) =
        post("/api/login", JSONObject().put("username", username).put("password", password), cb)
    fun me(cb: (Boolean, JSONObject?, String?) -> Unit) = get("/api/me") { ok, obj, _, err -> cb(ok, obj, err) }
    /**
     * Only non-null arguments are put in the body; if all three are null, an empty object is
     * posted.
     */
    fun updateProfile(nickname: String?, avatar: String?, pubKey: String? = null, cb: (Boolean, JSONObject?, String?) -> Unit) {
        val b = JSONObject()
        nickname?.let { b.put("nickname", it) }
        avatar?.let { b.put("avatar", it) }
        pubKey?.let { b.put("pubKey", it) }
        post("/api/profile", b, cb)
    }
    fun findUser(uid: Int, cb: (Boolean, JSONObject?, String?) -> Unit) = get("/api/user/$uid") { ok, obj, _, err -> cb(ok, obj, err) }
    fun chats(cb: (Boolean, JSONArray?, String?) -> Unit) = get("/api/chats") { ok, _, arr, err -> cb(ok, arr, err) }
    fun messages(type: String, peerUid: Int, gid: Int, before: Long, cb: (Boolean, JSONArray?, String?) -> Unit) {
        // Any type other than "private" takes the group path; only one of peerUid or gid is sent,
        // and the page size is fixed at 60.
        val path = if (type == "private") "/api/messages?type=private&peerUid=$peerUid&before=$before&limit=60"
                   else "/api/messages?type=group&gid=$gid&before=$before&limit=60"
        get(path) { ok, _, arr, err -> cb(ok, arr, err) }
    }
    fun createGroup(name: String, members: List<Int>, cb: (Boolean, JSONObject?, String?) -> Unit) {
        val arr = JSONArray(); members.forEach { arr.put(it) }
        post("/api/group", JSONObject().put("name", name).put("members", arr), cb)
    }
    fun groups(cb: (Boolean, JSONArray?, String?) -> Unit) = get("/api/groups") { ok, _, arr, err -> cb(ok, arr, err) }
    fun addGroupMember(gid: Int, uid: Int, cb: (Boolean, JSONObject?, String?) -> Unit) =
        post("/api/group/$gid/member", JSONObject().put("uid", uid), cb)
    fun health(cb: (Boolean, String?) -> Unit) = get("/api/health") { ok, _, _, err -> cb(ok, err) }

    companion object {
        fun wsUrl(baseUrl: String): String =
            baseUrl.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://").trimEnd('/') + "/ws"
    }
}
