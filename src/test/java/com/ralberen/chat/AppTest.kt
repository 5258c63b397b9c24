package com.ralberen.chat

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralberen.chat.crypto.E2E
import com.ralberen.chat.data.Prefs
import com.ralberen.chat.net.ApiClient
import com.ralberen.chat.net.WsClient
import com.ralberen.chat.state.AppState
import com.ralberen.chat.zwsp.ZwCodec
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer

/** One stand-in server for the whole run. */
object Stub {
    val server = ChatServer()
    val url: String by lazy { server.start() }
    private var n = 0
    fun unique(prefix: String) = "$prefix${System.nanoTime() % 100_000_000}${n++}"
}

/** Idles the main looper, where ApiClient and WsClient post their callbacks, until cond holds. */
fun await(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
    }
}

/** The other user: its own ApiClient and WsClient, and its own key pair. */
class Peer(val nickname: String, uploadKey: Boolean = true) {
    val api = ApiClient(Stub.url)
    val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val username = Stub.unique("peer")
    var uid = 0
    val frames = mutableListOf<JSONObject>()
    val ws: WsClient

    init {
        api.register(username, "pw", nickname) { ok, d, err ->
            check(ok) { "register: $err" }; uid = d!!.getJSONObject("user").getInt("uid"); api.token = d.getString("token")
        }
        await("peer registered") { uid > 0 }
        if (uploadKey) uploadKey()
        ws = WsClient(Stub.url) { api.token }
        var authed = false
        ws.onAuthOk = { authed = true }
        val keep: (JSONObject) -> Unit = { frames += it }
        ws.onMessage = keep; ws.onPeek = keep; ws.onPeekEnd = keep; ws.onFreqAudio = keep
        ws.onFreqPtt = keep; ws.onFreqJoined = keep; ws.onFreqMemberJoin = keep; ws.onFreqMemberLeave = keep
        ws.connect()
        await("peer socket") { authed }
    }

    fun uploadKey(key: String = E2E.b64(keys.public.encoded)) {
        var done = false
        api.updateProfile(null, null, key) { ok, _, _ -> done = ok }
        await("peer key") { done }
    }

    fun last(cmd: String, cond: (JSONObject) -> Boolean = { true }): JSONObject {
        await(cmd) { frames.any { it.optString("cmd") == cmd && cond(it) } }
        return frames.last { it.optString("cmd") == cmd && cond(it) }
    }

    /** The newest message from the app's user. */
    fun fromMe() = last("msg") { it.getInt("fromUid") == AppState.myUid.value }

    /** The key that this user and the app's user share. */
    fun keyWithMe(): ByteArray = E2E.deriveSharedKey(keys, AppState.myPublicKeyB64())

    /** Sends a private message as the app would: cover text with the cipher packed in, in base64. */
    fun sendPrivate(to: Int, cover: String, secret: String?, key: ByteArray? = null) {
        val pkg = if (secret == null) cover else ZwCodec.pack(cover, E2E.encrypt(key ?: keyWithMe(), secret))
        ws.sendMessage("private", to, E2E.b64(pkg.toByteArray()), Stub.unique("c"))
    }
}

/** Unpacks a msg frame's payload into its visible text and its hidden bytes. */
fun unpack(frame: JSONObject): Pair<String, ByteArray?> =
    ZwCodec.unpack(String(E2E.unb64(frame.getString("payload"))))

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    fun launch() {
        Prefs(context).serverUrl = Stub.url
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Logs out while the screens still compose: a write to AppState after they close left Compose never idle. */
    @After fun closeApp() {
        if (AppState.ws != null) AppState.logout(context)
        if (::scenario.isInitialized) scenario.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /** Waits for app state that a screen changes: Compose's waitUntil alone does not run the main looper. */
    fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); cond() }
    fun tab(name: String) = compose.onNode(hasText(name) and hasClickAction()).performClick()
    fun back() {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("返回").performClick()
    }
    fun tap(text: String) = waitFor(text).let { compose.onNode(hasText(text) and hasClickAction()).performClick() }
    fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /**
     * Opens the private chat in AppState once the peer has written "嗨" and waits for the history,
     * since a history reply clears what arrived before it.
     */
    fun openChatWith(peer: Peer) {
        peer.sendPrivate(AppState.myUid.value, "嗨", null)
        await("chat listed") { AppState.chats.any { it.uid == peer.uid } }
        AppState.openPrivate(peer.uid, peer.nickname)
        await("history") { AppState.messages.any { it.fromUid == peer.uid } }
    }

    /** Waits until the app holds the peer's public key, so that the next send is encrypted. */
    fun awaitKey(peer: Peer) {
        var ready = false
        AppState.ensurePeerKey(peer.uid) { ready = true }
        await("peer key") { ready }
    }

    /** Launches the app and registers a new account through the login screen; returns its username. */
    fun signUp(nickname: String = "我自己"): String {
        launch()
        val username = Stub.unique("me")
        tap("没有账号？去注册")
        type("用户名", username); type("密码", "secret"); type("昵称", nickname)
        tap("注册")
        waitFor("还没有聊天")
        await("socket") { AppState.connected.value }
        return username
    }
}
