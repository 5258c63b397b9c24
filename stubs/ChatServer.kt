// Stand-in for the app's chat server (the real one cannot be had), used by the start and the tests.
// It holds users, tokens, groups, messages and open WebSockets in memory, and speaks the REST calls
// and WebSocket frames of shared/protocol.md on one port of 127.0.0.1, through MockWebServer.
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import javax.net.ServerSocketFactory
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ChatServer {
    private class User(val uid: Int, val username: String, val password: String, var nickname: String,
                       var avatar: String, val createdAt: Long, var pubKey: String)
    private class Group(val gid: Int, val name: String, val ownerUid: Int, val members: MutableList<Int>,
                        val avatar: String, val createdAt: Long)
    private class Msg(val id: String, val chatType: String, val targetId: Int, val fromUid: Int,
                      val payload: String, val createdAt: Long)
    private class Fail(message: String) : Exception(message)

    private val lock = Any()
    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val groups = LinkedHashMap<Int, Group>()
    private val messages = ArrayList<Msg>()
    private val sockets = HashMap<Int, MutableSet<Conn>>()
    private var nextUid = 1000001
    private var nextGid = 1
    private var nextMsgId = 1L
    private val accepted = ArrayList<Socket>()
    private val server = MockWebServer()

    fun start(): String {
        // MockWebServer's server-side WebSocket has no Call, so cancel() cannot drop it: the raw
        // sockets are kept here for dropSockets instead.
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket(): ServerSocket = object : ServerSocket() {
                override fun accept(): Socket = Socket().also { implAccept(it); synchronized(accepted) { accepted.add(it) } }
            }
            // These three overloads throw IllegalStateException rather than returning a bound
            // server socket as a JDK ServerSocketFactory does, so only the no-argument form above,
            // which returns an unbound socket, can be used with this factory.
            override fun createServerSocket(port: Int): ServerSocket = error("unused")
            override fun createServerSocket(port: Int, backlog: Int): ServerSocket = error("unused")
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket = error("unused")
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestUrl?.encodedPath == "/ws") return MockResponse().withWebSocketUpgrade(Conn())
                val reply = try {
                    JSONObject().put("ok", true).put("data", synchronized(lock) { rest(request) })
                } catch (e: Fail) {
                    JSONObject().put("ok", false).put("error", e.message)
                }
                return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString())
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun dropSockets() {
        val all = synchronized(accepted) { accepted.toList().also { accepted.clear() } }
        all.forEach { runCatching { it.close() } }
    }

    fun shutdown() = server.shutdown()

    private fun now() = System.currentTimeMillis() / 1000

    private fun rest(req: RecordedRequest): Any {
        val url = req.requestUrl!!
        val route = "${req.method} ${url.encodedPath}"
        val text = req.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        when (route) {
            "GET /api/health" -> return JSONObject()
            "POST /api/register" -> {
                val username = body.optString("username").trim()
                val password = body.optString("password")
                if (username.isEmpty() || password.isEmpty()) throw Fail("用户名和密码不能为空")
                if (users.values.any { it.username == username }) throw Fail("用户名已存在")
                val nickname = body.optString("nickname").trim().ifEmpty { username }
                val u = User(nextUid++, username, password, nickname, "", now(), "")
                users[u.uid] = u
                return session(u)
            }
            "POST /api/login" -> {
                val u = users.values.firstOrNull { it.username == body.optString("username").trim() }
                if (u == null || u.password != body.optString("password")) throw Fail("用户名或密码错误")
                return session(u)
            }
        }
        val auth = req.getHeader("Authorization") ?: ""
        val me = users[tokens[auth.removePrefix("Bearer ").trim()]] ?: throw Fail("未登录")
        val memberRoute = Regex("POST /api/group/([^/]+)/member").matchEntire(route)
        return when {
            route == "GET /api/me" -> userJson(me).put("createdAt", me.createdAt)
            route == "POST /api/profile" -> {
                if (body.has("nickname")) me.nickname = body.optString("nickname")
                if (body.has("avatar")) me.avatar = body.optString("avatar")
                if (body.has("pubKey")) me.pubKey = body.optString("pubKey")
                userJson(me).put("createdAt", me.createdAt).put("pubKey", me.pubKey)
            }
            route.startsWith("GET /api/user/") -> {
                val u = users[url.encodedPath.removePrefix("/api/user/").toIntOrNull()] ?: throw Fail("用户不存在")
                userJson(u).put("pubKey", u.pubKey)
            }
            route == "GET /api/chats" -> chats(me.uid)
            route == "GET /api/messages" -> {
                val before = url.queryParameter("before")?.toLongOrNull() ?: Long.MAX_VALUE
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 60
                val chat = when (url.queryParameter("type")) {
                    "private" -> {
                        val peer = url.queryParameter("peerUid")?.toIntOrNull() ?: 0
                        messages.filter { it.chatType == "private" && (it.fromUid == me.uid && it.targetId == peer || it.fromUid == peer && it.targetId == me.uid) }
                    }
                    "group" -> {
                        val g = groups[url.queryParameter("gid")?.toIntOrNull()]
                        if (g == null || me.uid !in g.members) throw Fail("群不存在")
                        messages.filter { it.chatType == "group" && it.targetId == g.gid }
                    }
                    else -> throw Fail("未知会话类型")
                }
                JSONArray(chat.filter { it.createdAt < before }.takeLast(limit).map { msgJson(it) })
            }
            route == "POST /api/group" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty()) throw Fail("群名不能为空")
                val arr = body.optJSONArray("members") ?: JSONArray()
                val members = (listOf(me.uid) + (0 until arr.length()).map { arr.optInt(it) }.filter { it in users }).distinct()
                val g = Group(nextGid++, name, me.uid, members.toMutableList(), "", now())
                groups[g.gid] = g
                groupJson(g).put("groupId", g.gid)
            }
            route == "GET /api/groups" -> JSONArray(groups.values.filter { me.uid in it.members }.map { groupJson(it) })
            memberRoute != null -> {
                val g = groups[memberRoute.groupValues[1].toIntOrNull()] ?: throw Fail("群不存在")
                val uid = body.optInt("uid")
                if (uid !in users) throw Fail("用户不存在")
                if (uid !in g.members) g.members.add(uid)
                groupJson(g)
            }
            else -> throw Fail("未知接口")
        }
    }

    private fun session(u: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.uid
        return JSONObject().put("token", token).put("user", userJson(u))
    }

    private fun userJson(u: User) = JSONObject().put("uid", u.uid).put("username", u.username)
        .put("nickname", u.nickname).put("avatar", u.avatar)

    private fun groupJson(g: Group) = JSONObject().put("gid", g.gid).put("name", g.name).put("ownerUid", g.ownerUid)
        .put("members", JSONArray(g.members)).put("avatar", g.avatar).put("createdAt", g.createdAt)

    private fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("chatType", m.chatType).put("targetId", m.targetId)
        .put("fromUid", m.fromUid).put("payload", m.payload).put("createdAt", m.createdAt)

    private fun chats(me: Int): JSONArray {
        val lastByPeer = LinkedHashMap<Int, Long>()
        for (m in messages) {
            if (m.chatType != "private" || (m.fromUid != me && m.targetId != me)) continue
            val peer = if (m.fromUid == me) m.targetId else m.fromUid
            lastByPeer[peer] = maxOf(lastByPeer[peer] ?: 0L, m.createdAt)
        }
        val items = lastByPeer.mapNotNull { (peer, lastAt) ->
            val u = users[peer] ?: return@mapNotNull null
            JSONObject().put("type", "private").put("id", "u$peer").put("title", u.nickname).put("avatar", u.avatar)
                .put("uid", peer).put("gid", 0).put("memberCount", 0).put("lastAt", lastAt)
        } + groups.values.filter { me in it.members }.map { g ->
            val lastAt = messages.filter { it.chatType == "group" && it.targetId == g.gid }.maxOfOrNull { it.createdAt } ?: g.createdAt
            JSONObject().put("type", "group").put("id", "g${g.gid}").put("title", g.name).put("avatar", g.avatar)
                .put("uid", 0).put("gid", g.gid).put("memberCount", g.members.size).put("lastAt", lastAt)
        }
        return JSONArray(items.sortedByDescending { it.getLong("lastAt") })
    }

    private fun toUid(uid: Int, frame: JSONObject) = sockets[uid]?.forEach { it.ws.send(frame.toString()) }

    private inner class Conn : WebSocketListener() {
        lateinit var ws: WebSocket
        var uid = 0
        var freq = ""

        fun reply(frame: JSONObject) { ws.send(frame.toString()) }
        fun sendError(text: String) = reply(JSONObject().put("cmd", "error").put("error", text))
        fun channelPeers() = sockets.values.flatten().filter { it !== this && freq.isNotEmpty() && it.freq == freq }

        fun leaveChannel() {
            if (freq.isEmpty()) return
            val frame = JSONObject().put("cmd", "freq_member_leave").put("uid", uid).toString()
            channelPeers().forEach { it.ws.send(frame) }
            freq = ""
        }

        fun forget() = synchronized(lock) {
            leaveChannel()
            sockets[uid]?.remove(this)
            uid = 0
        }

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            val j = runCatching { JSONObject(text) }.getOrNull() ?: return sendError("无效的消息")
            val cmd = j.optString("cmd")
            if (cmd == "auth") {
                val u = tokens[j.optString("token")] ?: return reply(JSONObject().put("cmd", "auth_fail").put("error", "认证失败"))
                sockets[uid]?.remove(this)
                uid = u
                sockets.getOrPut(u) { LinkedHashSet() }.add(this)
                reply(JSONObject().put("cmd", "auth_ok").put("uid", u))
                return
            }
            if (uid == 0) return sendError("未登录")
            when (cmd) {
                "send" -> send(j)
                "peek", "peek_end" -> {
                    val to = j.optJSONArray("to")
                    val targets = if (to != null) (0 until to.length()).map { to.optInt(it) }
                        else groups[j.optInt("gid")]?.members?.filter { it != uid } ?: emptyList()
                    val frame = JSONObject().put("cmd", cmd).put("from", uid)
                    if (cmd == "peek") {
                        frame.put("scope", j.optString("scope")).put("token", j.optString("token"))
                            .put("expireAt", now() + j.optLong("ms") / 1000)
                        if (j.has("msgIds")) frame.put("msgIds", j.get("msgIds"))
                        if (j.has("plain")) frame.put("plain", j.get("plain"))
                    }
                    targets.distinct().forEach { toUid(it, frame) }
                }
                "freq_join" -> {
                    val f = j.optString("freq")
                    if (f.isEmpty()) return sendError("频道号为空")
                    leaveChannel()
                    freq = f
                    val nick = users[uid]?.nickname ?: ""
                    val peers = channelPeers()
                    val members = JSONArray((peers + this).map { it.uid }.distinct().map {
                        JSONObject().put("uid", it).put("nickname", users[it]?.nickname ?: "")
                    })
                    reply(JSONObject().put("cmd", "freq_joined").put("freq", f).put("members", members))
                    val joined = JSONObject().put("cmd", "freq_member_join").put("uid", uid).put("nickname", nick).toString()
                    peers.forEach { it.ws.send(joined) }
                }
                "freq_leave" -> leaveChannel()
                "freq_ptt", "freq_audio" -> {
                    val frame = JSONObject().put("cmd", cmd).put("from", uid)
                    if (cmd == "freq_ptt") frame.put("talking", j.optBoolean("talking"))
                    else frame.put("data", j.optString("data")).put("seq", j.optInt("seq"))
                    channelPeers().forEach { it.ws.send(frame.toString()) }
                }
                "ping" -> reply(JSONObject().put("cmd", "pong"))
                else -> sendError("未知命令")
            }
        }

        fun send(j: JSONObject) {
            val chatType = j.optString("chatType")
            val targetId = j.optInt("targetId")
            val recipients = when (chatType) {
                "private" -> if (targetId in users) listOf(uid, targetId).distinct() else return sendError("用户不存在")
                "group" -> {
                    val g = groups[targetId] ?: return sendError("群不存在")
                    if (uid !in g.members) return sendError("不是群成员")
                    g.members.toList()
                }
                else -> return sendError("未知会话类型")
            }
            val m = Msg((nextMsgId++).toString(), chatType, targetId, uid, j.optString("payload"), now())
            messages.add(m)
            val frame = msgJson(m).put("cmd", "msg").put("clientId", j.optString("clientId"))
            recipients.forEach { toUid(it, frame) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            forget()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget()
    }
}
