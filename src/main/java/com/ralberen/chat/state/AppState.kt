/*
 * Holds the app's process-wide session state as Compose-observable values and keeps it up to date
 * from login, the WebSocket and REST callbacks. init must run first; afterLogin then stores the
 * identity, uploads the public key, connects the socket and loads chats and groups. Each socket
 * message goes through handleIncoming, which base64-decodes the payload, splits it into cover text
 * and cipher, and fills realText from a shared key, from cached plaintext of my own sends, or from
 * a peek cache. Private maps hold derived keys, fetched peer keys and plaintext that is waiting
 * for a key or a message, and a finished key fetch replays those queues. Peek and walkie-talkie
 * events update their own observable fields.
 */
package com.ralberen.chat.state

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf

import com.ralberen.chat.crypto.E2E
import com.ralberen.chat.crypto.KeyManager
import com.ralberen.chat.data.ChatItem
import com.ralberen.chat.data.ChatMessage
import com.ralberen.chat.data.Friend
import com.ralberen.chat.data.Group
import com.ralberen.chat.data.Prefs
import com.ralberen.chat.net.ApiClient
import com.ralberen.chat.net.WsClient
import com.ralberen.chat.zwsp.FakeTextGenerator
import com.ralberen.chat.zwsp.ZwCodec

import java.security.KeyPair
import java.util.UUID

import org.json.JSONObject

/** 极简全局状态容器：用 mutableStateListOf / mutableStateOf 让 Compose 自动重组。 */
object AppState {

    /**
     * Only this object assigns api and prefs, in init. Reading either one before init runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var api: ApiClient
        private set
    lateinit var prefs: Prefs
        private set
    /**
     * ws is null before connectWs and after logout. Every use goes through ?., so while it is
     * null, sends and peeks do nothing and sendMessage reports false.
     */
    var ws: WsClient? = null
        private set

    /** 当前登录的本地身份 */
    val myUid = mutableStateOf(0)
    val myNickname = mutableStateOf("")
    val myAvatar = mutableStateOf("")
    val myUsername = mutableStateOf("")

    /** WebSocket 连接状态 */
    val connected = mutableStateOf(false)

    /** 会话列表 */
    val chats = mutableStateListOf<ChatItem>()
    /** 当前会话内的消息（含假文本和解出的明文） */
    val messages = mutableStateListOf<ChatMessage>()
    /** 好友/群缓存 */
    val friends = mutableStateListOf<Friend>()
    val groups = mutableStateListOf<Group>()

    /** 正在透视的对端 uid（收到透视后填，到期清除） */
    val peekingFrom = mutableStateMapOf<Int, Long>()        // peerUid -> expireAt
    val peekingGlobal = mutableStateMapOf<String, Long>()

    /** —— 对讲机 —— */
    val currentFreq = mutableStateOf("")              // 当前加入的频道号
    val freqMembers = mutableStateListOf<Friend>()    // 同频成员
    /**
     * A value of 0 means nobody is talking. The onFreqPtt handler in connectWs sets it and clears
     * it.
     */
    val talkingUid = mutableStateOf(0)                // 当前在说话的 uid
    val isMyTalking = mutableStateOf(false)           // 本机是否在录音发话

    /** 当前打开的会话（私聊为 peerUid，群聊为 gid） */
    var currentChatPeer: Int = 0
    /**
     * openPrivate and openGroup each set one of these two fields and zero the other. sendMessage
     * treats any gid above 0 as a group chat.
     */
    var currentChatGid: Int = 0

    /**
     * The key pair is read from KeyManager on every access and is not cached here. When it is
     * null, sharedKeyWith returns null and nothing gets encrypted or decrypted.
     */
    private val myKeyPair: KeyPair?
        get() = KeyManager.get()

    /**
     * prefs must be created first, because ApiClient needs its serverUrl and the token. The key
     * pair is loaded before the upload check so that publicKeyB64 has something to send.
     */
    fun init(context: Context) {
        appContext = context
        prefs = Prefs(context)
        api = ApiClient(prefs.serverUrl)
        api.token = prefs.token
        myUid.value = prefs.uid
        myNickname.value = prefs.nickname ?: ""
        myAvatar.value = prefs.avatar ?: ""
        myUsername.value = prefs.username ?: ""

        // 初始化本地密钥（首次启动生成并持久化）
        KeyManager.loadOrCreate(prefs)
        // 已登录则确保公钥已上传到服务端
        if (!prefs.token.isNullOrBlank()) ensurePubkeyUploaded()
    }

    /** 把本地公钥上传到服务端（已上传标记已记录就跳过）。force=true 强制重传。 */
    fun ensurePubkeyUploaded(force: Boolean = false) {
        // The uploaded flag short-circuits repeat calls. afterLogin passes force so that the key
        // is sent even when the flag is already set.
        if (!force && KeyManager.uploaded) return
        val pk = KeyManager.publicKeyB64()
        // With no public key or no token the method returns without marking anything, so a later
        // call tries again.
        if (pk.isBlank()) return
        if (api.token.isNullOrBlank()) return
        // Only the key argument is filled in. The flag is set only on a successful reply, so after
        // a failure the next init or login uploads again.
        api.updateProfile(null, null, pk) { ok, _, err ->
            if (ok) {
                KeyManager.markUploaded()
                Log.i("MIYU", "公钥已上传 len=${pk.length}")
            } else {
                Log.w("MIYU", "公钥上传失败: $err")
            }
        }
    }

    fun myPublicKeyB64(): String = KeyManager.publicKeyB64()

    private lateinit var appContext: Context

    /** 短暂提示 */
    fun snack(text: String) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
    }

    /** 把新会话放到会话列表顶部；已在列表中就不动 */
    fun insertChat(chat: JSONObject) {
        val type = chat.optString("type", "private")
        val uid = chat.optInt("id")
        if (chats.any { it.type == type && it.uid == uid }) return
        chats.add(0, ChatItem(type = type, id = chat.optString("id"), title = chat.optString("name"), avatar = "", uid = uid))
    }

    /** 缓存：uid -> 协商出的共享密钥 */
    private val sharedKeys = mutableMapOf<Int, ByteArray>()
    /** uid -> 对方公钥；没有说明还没拉到 */
    private val peerPubKeys = mutableMapOf<Int, String>()
    /** 消息 id -> 我发出去的消息真实文本；仅内存，不入库；用于回显与透视 */
    private val mySentPlaintext = mutableMapOf<String, String>()
    /** 对方消息暂时无法解密（还没拉到对端公钥）的队列，等公钥到了再回溯 */
    private val pendingCipher = mutableMapOf<String, Pair<Int, ByteArray>>()
    /** 收到的透视明文包暂时解不开（还没拉到对端公钥）时按来源 uid 暂存，公钥到了再解 */
    private val pendingPeekPlain = mutableMapOf<Int, JSONObject>()
    /** 透视解出、但本地还没有对应消息的明文：id -> 真实文本，消息到达时命中 */
    private val peekPlainById = mutableMapOf<String, String>()
    /** 透视暂存明文的来源：id -> 发来透视的 uid，仅与消息发送者一致时使用 */
    private val peekPlainFrom = mutableMapOf<String, Int>()
    /** clientId -> 刚发出消息的明文，服务端回显时按消息 id 转存 */
    private val pendingPlaintext = mutableMapOf<String, String>()

    /** 拿到与对端的协商密钥；失败返回 null */
    private fun sharedKeyWith(uid: Int): ByteArray? {
        // A cached key is returned at once. Keys are derived once per uid and then reused for
        // every later message and peek.
        sharedKeys[uid]?.let { return it }
        // Null comes back when the peer key has not been fetched, the local pair is missing,
        // looksValid rejects the key, or derivation throws. Failures are not cached, so a later
        // call retries.
        val peerPub = peerPubKeys[uid] ?: return null
        val kp = myKeyPair ?: return null
        if (!KeyManager.looksValid(peerPub)) return null
        return try {
            E2E.deriveSharedKey(kp, peerPub).also { sharedKeys[uid] = it }
        } catch (_: Exception) { null }
    }

    /** 拉对端公钥，写入 peerPubKeys 缓存（幂等） */
    fun ensurePeerKey(uid: Int, onReady: (() -> Unit)? = null) {
        // If the key is already known, onReady runs synchronously. Otherwise it runs only after
        // findUser returns a non-blank pubKey. On failure or a blank key nothing is stored, the
        // callback never fires, and the next call fetches again.
        if (peerPubKeys.containsKey(uid)) { onReady?.invoke(); return }
        api.findUser(uid) { ok, j, _ ->
            if (ok && j != null) {
                val pk = j.optString("pubKey", "")
                if (pk.isNotBlank()) {
                    peerPubKeys[uid] = pk
                    onReady?.invoke()
                }
            }
        }
    }

    /** 登录/注册成功后调用：写入 prefs 并连上 WS */
    fun afterLogin(token: String, userJson: JSONObject) {
        // The token has to be on api before the upload, because ensurePubkeyUploaded returns early
        // when api.token is blank.
        api.token = token
        prefs.token = token
        // 登录即强制重新上传公钥
        ensurePubkeyUploaded(force = true)
        val uid = userJson.optInt("uid")
        val username = userJson.optString("username")
        val nickname = userJson.optString("nickname")
        val avatar = userJson.optString("avatar")
        prefs.uid = uid
        prefs.username = username
        prefs.nickname = nickname
        prefs.avatar = avatar
        myUid.value = uid
        myUsername.value = username
        myNickname.value = nickname
        myAvatar.value = avatar
        // connectWs reads prefs.token through a lambda, so the token must already be stored in
        // prefs by this point.
        connectWs()
        loadChats()
        loadGroups()
    }

    fun logout(context: Context) {
        // Nulling ws turns later ws?. calls into no-ops until connectWs runs again.
        ws?.close(); ws = null
        prefs.clearLogin()
        myUid.value = 0; myNickname.value = ""
        chats.clear(); messages.clear(); friends.clear(); groups.clear()
        connected.value = false
    }

    /** 连接 WebSocket */
    fun connectWs() {
        // The old client is closed before it is replaced, so this object holds at most one client
        // at a time.
        ws?.close()
        // The token is passed as a lambda, so the client reads whatever prefs.token holds when it
        // needs it rather than a copy taken now.
        ws = WsClient(prefs.serverUrl, { prefs.token }).also { client ->
            client.onAuthOk = { connected.value = true }
            client.onDisconnected = { connected.value = false }
            client.onMessage = { payload -> handleIncoming(payload) }
            client.onPeek = { p -> handlePeek(p) }
            client.onPeekEnd = { p -> handlePeekEnd(p) }
            client.onFreqJoined = { p -> handleFreqJoined(p) }
            client.onFreqMemberJoin = { p -> handleFreqMemberJoin(p) }
            client.onFreqMemberLeave = { p -> handleFreqMemberLeave(p) }
            // A start sets the speaker. A stop clears it only if that same uid is still recorded.
            // For example: A starts, then B starts (talkingUid is B), then A's stop arrives and
            // talkingUid stays B.
            client.onFreqPtt = { p ->
                if (p.optBoolean("talking", false)) talkingUid.value = p.optInt("from")
                else if (talkingUid.value == p.optInt("from")) talkingUid.value = 0
            }
            client.onFreqAudio = { p -> FreqPlayer.onAudio(p) }
            client.connect()
        }
    }

    /** 处理收到的消息：zwsp 拆包 + 私聊尝试 E2E 解密，属于当前会话则追加 */
    private fun handleIncoming(p: JSONObject) {
        // Missing fields come back from opt* as an empty string or 0 rather than throwing.
        val id = p.optString("id")
        val clientId = p.optString("clientId")
        val chatType = p.optString("chatType")
        val targetId = p.optInt("targetId")
        val fromUid = p.optInt("fromUid")
        var payload = p.optString("payload")
        val createdAt = p.optLong("createdAt")
        // Messages from myself are never decrypted. Their text can only come from plaintext cached
        // when they were sent.
        val mine = fromUid == myUid.value

        // payload 为 base64(UTF-8)；解不开就按原文处理
        try { payload = String(E2E.unb64(payload), Charsets.UTF_8) } catch (_: Exception) { }

        // 拆包：假文本 + 密文
        val (fake, cipher) = ZwCodec.unpack(payload)
        var realText: String? = null

        // A message with no cipher keeps realText null unless the peek cache below supplies it.
        if (cipher != null && !mine) {
            // 对端消息：密钥已对齐就立刻解；否则进队列等公钥拉到再解
            val key = sharedKeyWith(fromUid)
            // A missing key parks the cipher under the message id and starts a key fetch. When the
            // fetch succeeds, retryDecryptPending fills in the text. Delivering the same id again
            // overwrites the queued entry.
            if (key != null) {
                try { realText = E2E.decrypt(key, cipher) } catch (_: Exception) { }
            } else {
                pendingCipher[id] = fromUid to cipher
                ensurePeerKey(fromUid) { retryDecryptPending() }
            }
        } else if (mine) {
            // 我自己发的：优先用 sendMessage 时缓存的明文并按消息 id 转存，否则查已转存的明文
            realText = pendingPlaintext.remove(clientId)
            // The server echo is the first point where the message id is known. Example:
            // sendMessage stores pendingPlaintext[c1]="hi"; the echo arrives with id m9 and
            // clientId c1; the text moves to mySentPlaintext[m9].
            if (realText != null) mySentPlaintext[id] = realText
            else realText = mySentPlaintext[id]
        }
        // 还没有明文：查透视缓存
        if (realText == null) {
            // Both peek entries are removed even when they don't match, so a cached text is
            // consumed once. It is used only if the peek came from this message's sender.
            val peekFrom = peekPlainFrom.remove(id)
            val peekText = peekPlainById.remove(id)
            if (peekFrom == fromUid) realText = peekText
        }

        val msg = ChatMessage(
            id = id, chatType = chatType,
            targetId = targetId, fromUid = fromUid,
            displayText = fake, realText = realText,
            createdAt = createdAt, isMine = mine,
        )
        // 当前正在看这个会话才追加进 messages 列表
        val inCurrent = (chatType == "private" && (mine && targetId == currentChatPeer || !mine && fromUid == currentChatPeer)) ||
                (chatType == "group" && targetId == currentChatGid)
        // A private message counts as current when it is mine to currentChatPeer or it comes from
        // currentChatPeer. A group message counts when targetId equals currentChatGid. Other
        // messages only trigger the chat-list refresh.
        if (inCurrent) {
            // The id check keeps a message out if it is already in the list from the history load
            // in openPrivate or openGroup.
            if (messages.none { it.id == id }) {
                messages.add(msg)
                LazyListStateHolder.scrollToBottom()
            }
        }
        // 同步刷新会话列表
        loadChats()
    }

    /** 公钥到了 → 把 pendingCipher 中对得上 uid 的解出来，回填到 messages */
    private fun retryDecryptPending() {
        if (pendingCipher.isEmpty()) return
        // Ids are collected and removed after the loop rather than during it, which avoids
        // ConcurrentModificationException on the map.
        val toRemove = mutableListOf<String>()
        for ((id, pair) in pendingCipher) {
            val (fromUid, cipher) = pair
            // Entries whose key is still missing, or whose decryption fails, stay queued for a
            // later retry.
            val key = sharedKeyWith(fromUid) ?: continue
            val plain = try { E2E.decrypt(key, cipher) } catch (_: Exception) { null }
            if (plain != null) {
                val i = messages.indexOfFirst { it.id == id }
                // The entry leaves the queue even when its message is not in the current list, so
                // that text is not kept.
                if (i >= 0) messages[i] = messages[i].copy(realText = plain)
                toRemove.add(id)
            }
        }
        toRemove.forEach { pendingCipher.remove(it) }
    }

    private fun handlePeek(p: JSONObject) {
        val from = p.optInt("from")
        val scope = p.optString("scope")
        // expireAt is in seconds and is multiplied by 1000 below. Example: 1000 becomes 1000000
        // ms.
        val expireAt = p.optLong("expireAt")
        val plain = p.optJSONObject("plain")
        // 记录透视到期时间（秒 → 毫秒）
        if (scope == "all" || scope == "msg") {
            // Other scopes still get an expiry timer but never set peekingFrom.
            peekingFrom[from] = expireAt * 1000
        }
        Log.i("MIYU", "[peek in] from=$from plain=${plain != null} keys=${plain?.length() ?: 0}")
        // 透视来包：
        // 1. 直接对得上密钥的，立即解出写回 messages
        // 2. 现在对不上（对端公钥还没到），挂进 pendingPeekPlain 暂存，
        //    并主动拉对端公钥；公钥一到 retryPeekPlain 就把它解出来
        if (plain != null) {
            val key = sharedKeyWith(from)
            if (key == null) {
                // Only one waiting package is kept per source uid, so a newer peek replaces an
                // older one that is still waiting.
                pendingPeekPlain[from] = plain
                ensurePeerKey(from) { retryPeekPlain() }
            } else {
                applyPeekPlain(from, plain, key)
            }
        }
        // The timer is scheduled for every peek, whether or not it carries plain.
        schedulePeekExpire("u" to from, expireAt * 1000)
    }

    /** 把 plain JSON 里的条目逐个解密写回 messages（按 id 找）；找不到的存进 peekPlainById。 */
    private fun applyPeekPlain(fromUid: Int, plain: JSONObject, key: ByteArray) {
        val keys = plain.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            // Entries with a blank value, or that fail to decode or decrypt, are skipped without
            // any error.
            val raw = plain.optString(id, "")
            if (raw.isBlank()) continue
            val text = try { E2E.decrypt(key, E2E.unb64(raw)) } catch (_: Exception) { null } ?: continue
            val i = messages.indexOfFirst { it.id == id }
            if (i >= 0) {
                // A peer may only supply text for its own messages. In a group list, entries that
                // point at other senders' ids are ignored.
                if (messages[i].fromUid != fromUid) continue
                // The list element is replaced only when the text actually changes, so an
                // identical text does not cause a state write.
                if (messages[i].realText != text) messages[i] = messages[i].copy(realText = text)
            } else {
                // 暂时没这条消息：先存真文本，等消息到达时再命中
                peekPlainById[id] = text
                // The source is recorded so that handleIncoming uses this text only when the
                // message's sender matches.
                peekPlainFrom[id] = fromUid
            }
        }
    }

    /** 公钥到了 → 把 pendingPeekPlain 中能解的回填到 messages */
    private fun retryPeekPlain() {
        if (pendingPeekPlain.isEmpty()) return
        val done = mutableListOf<Int>()
        for ((fromUid, plain) in pendingPeekPlain) {
            // Packages whose key is still missing stay in pendingPeekPlain. A package that has
            // been applied is removed even if some of its entries were skipped.
            val key = sharedKeyWith(fromUid) ?: continue
            applyPeekPlain(fromUid, plain, key)
            done.add(fromUid)
        }
        done.forEach { pendingPeekPlain.remove(it) }
    }

    private fun handlePeekEnd(p: JSONObject) {
        val from = p.optInt("from")
        peekingFrom.remove(from)
        // Ending a peek drops the flag and any package that is still waiting. Texts already moved
        // into peekPlainById stay there.
        pendingPeekPlain.remove(from)
    }

    /**
     * Only "u" keys are acted on, and only while the peek still ends at expireMs, so a renewed peek
     * outlives the earlier timer. The delay is clamped to 0 for times already past, and 300 ms is
     * added. Example: expireMs = now + 5000 fires after 5300 ms.
     */
    private fun schedulePeekExpire(key: Pair<String, Int>, expireMs: Long) {
        val now = System.currentTimeMillis()
        val delay = (expireMs - now).coerceAtLeast(0)
        Handler(Looper.getMainLooper()).postDelayed({
            if (key.first == "u" && peekingFrom[key.second] == expireMs) peekingFrom.remove(key.second)
        }, delay + 300)
    }

    // —— 对讲机处理 ————————————

    private fun handleFreqJoined(p: JSONObject) {
        // The list is cleared before the members are read, so a reply without a members array
        // leaves it empty.
        freqMembers.clear()
        val arr = p.optJSONArray("members") ?: return
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            freqMembers.add(Friend(m.optInt("uid"), m.optString("nickname")))
        }
    }

    private fun handleFreqMemberJoin(p: JSONObject) {
        val uid = p.optInt("uid")
        // A join for a uid that is already listed is ignored, so repeated events don't create
        // duplicates.
        if (freqMembers.any { it.uid == uid }) return
        freqMembers.add(Friend(uid, p.optString("nickname")))
    }

    private fun handleFreqMemberLeave(p: JSONObject) {
        val uid = p.optInt("uid")
        freqMembers.removeAll { it.uid == uid }
    }

    /** 加入指定频道 */
    fun joinFreq(freq: String) {
        // The channel is saved to prefs and local state even when ws is null, in which case no
        // join is sent.
        currentFreq.value = freq
        prefs.freq = freq
        ws?.joinFreq(freq)
    }

    /**
     * The leave is sent first, then the local channel, member list and saved channel are cleared.
     */
    fun leaveFreq() {
        ws?.leaveFreq()
        currentFreq.value = ""
        freqMembers.clear()
        prefs.freq = null
    }

    // —— 拉数据 ————————————

    fun loadChats() {
        // On success the list is replaced as a whole. On failure the old list stays.
        api.chats { ok, arr, _ ->
            if (ok && arr != null) {
                chats.clear()
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    chats.add(ChatItem(
                        type = j.optString("type"),
                        id = j.optString("id"),
                        title = j.optString("title"),
                        avatar = j.optString("avatar"),
                        uid = j.optInt("uid"),
                        gid = j.optInt("gid"),
                        memberCount = j.optInt("memberCount"),
                        lastAt = j.optLong("lastAt"),
                    ))
                }
            }
        }
    }

    fun loadGroups() {
        api.groups { ok, arr, _ ->
            if (ok && arr != null) {
                groups.clear()
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    val mArr = j.optJSONArray("members")
                    val mem = mutableListOf<Int>()
                    // A group without a members array gets an empty member list.
                    if (mArr != null) for (k in 0 until mArr.length()) mem.add(mArr.getInt(k))
                    groups.add(Group(
                        gid = j.optInt("gid"),
                        name = j.optString("name"),
                        ownerUid = j.optInt("ownerUid"),
                        members = mem,
                        avatar = j.optString("avatar"),
                        createdAt = j.optLong("createdAt"),
                    ))
                }
            }
        }
    }

    /** 打开/切换到某个私聊会话 */
    fun openPrivate(uid: Int, nickname: String) {
        // The current peer is set before the fetch so that handleIncoming routes live messages
        // here during loading. The list is cleared now, and again when the history arrives, which
        // drops anything appended in between.
        currentChatPeer = uid; currentChatGid = 0
        messages.clear()
        // parseMessage does not queue anything, so history parsed before this key fetch completes
        // keeps realText null.
        ensurePeerKey(uid)
        api.messages("private", uid, 0, Long.MAX_VALUE) { ok, arr, _ ->
            // A reply for a chat that is no longer open is dropped.
            if (ok && arr != null && currentChatPeer == uid) {
                messages.clear()
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    messages.add(parseMessage(j))
                }
                LazyListStateHolder.scrollToBottom()
            }
        }
    }

    /**
     * Mirrors openPrivate, but no key is fetched, since group messages are never decrypted.
     */
    fun openGroup(gid: Int) {
        currentChatGid = gid; currentChatPeer = 0
        messages.clear()
        api.messages("group", 0, gid, Long.MAX_VALUE) { ok, arr, _ ->
            if (ok && arr != null && currentChatGid == gid) {
                messages.clear()
                for (i in 0 until arr.length()) messages.add(parseMessage(arr.getJSONObject(i)))
                LazyListStateHolder.scrollToBottom()
            }
        }
    }

    /** 把服务端返回的单条消息解包 + 私聊解密 */
    private fun parseMessage(j: JSONObject): ChatMessage {
        val id = j.optString("id")
        val fromUid = j.optInt("fromUid")
        var payload = j.optString("payload")
        val mine = fromUid == myUid.value
        // payload 为 base64(UTF-8)；解不开就按原文处理
        try { payload = String(E2E.unb64(payload), Charsets.UTF_8) } catch (_: Exception) { }
        val (fake, cipher) = ZwCodec.unpack(payload)
        var real: String? = null
        // Unlike handleIncoming, a missing key here leaves realText null for good. Own messages
        // only recover text sent since the process started, because mySentPlaintext lives only in
        // memory.
        if (cipher != null && !mine) {
            val key = sharedKeyWith(fromUid)
            if (key != null) {
                try { real = E2E.decrypt(key, cipher) } catch (_: Exception) { }
            }
        } else if (mine) {
            real = mySentPlaintext[id]
        }
        return ChatMessage(
            id = id,
            chatType = j.optString("chatType"),
            targetId = j.optInt("targetId"),
            fromUid = fromUid,
            displayText = fake, realText = real,
            createdAt = j.optLong("createdAt"),
            isMine = mine,
        )
    }

    /** 发消息：开启加密时用假文本伪装，私聊且有共享密钥则把密文用 zwsp 打包进去。 */
    fun sendMessage(text: String, onDone: (Boolean) -> Unit) {
        // A gid above 0 wins, so the message goes to the group even if currentChatPeer is also
        // set.
        val chatType = if (currentChatGid > 0) "group" else "private"
        val target = if (currentChatGid > 0) currentChatGid else currentChatPeer
        // With no open chat, onDone(false) is reported and nothing is sent.
        if (target == 0) { onDone(false); return }

        // When encryption is on, the visible text is the camouflage output instead of the real
        // text.
        val fakeText = if (prefs.encryptEnabled) {
            FakeTextGenerator.camouflage(text)
        } else text

        // 加密时拿与对端的共享密钥；拿不到就只发假文本
        val encryptKey = if (prefs.encryptEnabled && chatType == "private") {
            // ensurePeerKey only starts the fetch when the key is uncached. If the key has not
            // been stored by the next line, this message goes out with cover text only, and later
            // sends use the key.
            ensurePeerKey(target)
            sharedKeyWith(target)
        } else null
        val cipher = if (encryptKey != null) E2E.encrypt(encryptKey, text) else null

        // Group messages and unencrypted messages contain only the visible text, with no cipher
        // packed in.
        val pkgRaw = if (cipher != null) ZwCodec.pack(fakeText, cipher) else fakeText
        // 轻编码：base64(UTF-8)
        val payloadRaw = E2E.b64(pkgRaw.toByteArray(Charsets.UTF_8))

        val clientId = UUID.randomUUID().toString()
        // The plaintext is stored under clientId before sending so that handleIncoming can attach
        // it to the server echo. The entry stays if the send fails.
        pendingPlaintext[clientId] = text
        val sent = ws?.sendMessage(chatType, target, payloadRaw, clientId) ?: false
        onDone(sent)
    }

    /** 发起临时透视：向对端（或群内已有密钥的成员）推送我最近消息的加密明文；公钥没拉到时先拉再补。 */
    fun startPeek(toUids: List<Int>?, gid: Int?, scope: String = "all") {
        val durMs = prefs.peekDurationMs
        val rid = UUID.randomUUID().toString()
        // With exactly one recipient, that peer gets the encrypted package. Any other list size
        // falls through to the group or plain paths below.
        if (toUids != null && toUids.size == 1) {
            val targetUid = toUids[0]
            // When the key is missing, an empty peek goes out immediately and the full package
            // follows once the key arrives. If the fetch fails, only the empty peek is ever sent.
            if (sharedKeyWith(targetUid) == null) {
                // 公钥未就绪：拉到公钥后用 pushPeekNow 补打包
                ensurePeerKey(targetUid) {
                    pushPeekNow(listOf(targetUid), null, scope, rid, durMs)
                }
                // 同时先发空 plain 让对端进入透视模式
                ws?.peek(toUids, gid, scope, rid, null, durMs)
                return
            }
            pushPeekNow(listOf(targetUid), null, scope, rid, durMs)
            return
        }
        if (gid != null) {
            // 群聊：逐成员推送
            val grp = groups.firstOrNull { it.gid == gid }
            val members = grp?.members ?: emptyList()
            val recipients = members.filter { it != myUid.value }
            if (recipients.isEmpty()) {
                ws?.peek(null, gid, scope, rid, null, durMs); return
            }
            for (uid in recipients) {
                // Members without a derived key are skipped, and no fetch is started for them.
                if (sharedKeyWith(uid) != null) {
                    pushPeekNow(listOf(uid), null, scope, rid, durMs)
                }
            }
            // After the per-member pushes, one group-wide peek without plain is still sent.
            ws?.peek(null, gid, scope, rid, null, durMs)
            return
        }
        ws?.peek(toUids, gid, scope, rid, null, durMs)
    }

    /** 对指定 peer 立刻打包最近 50 条我的消息（用 plain map 形式）。对端会用 key 逐条解。 */
    private fun pushPeekNow(toUids: List<Int>, gid: Int?, scope: String, rid: String, durMs: Int) {
        // Only the first uid is used for the key, even though the whole list is passed on to ws.
        val peer = toUids.firstOrNull() ?: run { Log.w("MIYU", "[peek] no peer"); return }
        val key = sharedKeyWith(peer)
        if (key == null) {
            Log.w("MIYU", "[peek] 密钥未就绪 peer=$peer，改走拉公钥")
            ws?.peek(toUids, gid, scope, rid, null, durMs)
            // The retry runs only if the key was not fetched yet and the fetch succeeds, and it
            // re-enters with the same arguments, including the same rid. A fetched key that gives
            // no shared key leaves the empty peek above.
            if (!peerPubKeys.containsKey(peer)) ensurePeerKey(peer) { pushPeekNow(toUids, gid, scope, rid, durMs) }
            return
        }
        // 我发出去的消息：取已有的明文，逐条加密
        val myMsgs = messages.filter { it.isMine }
        // Only my messages in the currently open list are considered, not the full history.
        val totalMine = myMsgs.size
        val withText = myMsgs.count { it.realText != null }
        Log.i("MIYU", "[peek] peer=$peer 我的消息=$totalMine 有明文=$withText")
        if (myMsgs.isEmpty()) {
            ws?.peek(toUids, gid, scope, rid, null, durMs)
            return
        }
        val plain = JSONObject()
        // Messages without realText are skipped in plain but still listed in ids. Example: 60 own
        // messages, 3 of the last 50 without text, gives 50 ids and 47 plain entries.
        for (m in myMsgs.takeLast(50)) {
            val real = m.realText ?: continue
            val cipher = E2E.encrypt(key, real)
            plain.put(m.id, E2E.b64(cipher))
        }
        Log.i("MIYU", "[peek] 打包条数=${plain.length()}")
        val ids = myMsgs.takeLast(50).map { it.id }
        // When no message had text, plain is passed as null rather than as an empty object.
        ws?.peek(toUids, gid, scope, rid, ids, durMs, if (plain.length() > 0) plain else null)
    }

    fun stopPeek(toUids: List<Int>?, gid: Int?) {
        ws?.peekEnd(toUids, gid)
    }

    /** 该用户的透视是否仍有效（已过期则清掉） */
    fun shouldShowReal(fromUid: Int): Boolean {
        // Expiry is checked lazily here as well as by the timer. An expired entry is removed on
        // the first query after its time passes.
        val exp = peekingFrom[fromUid] ?: return false
        if (exp < System.currentTimeMillis()) { peekingFrom.remove(fromUid); return false }
        return true
    }
}
