/*
 * Drives the app's screens against the shared test server, with a Peer acting as the other user
 * through its own ApiClient and socket. Each test starts either from signUp through the login
 * screen or from a login stored in Prefs. It then acts on screen while the peer sends frames, and
 * checks what the peer's socket received, decrypting with the key the two sides share. Peek expiry
 * is tested by idling the main looper ahead in time rather than by real waiting.
 */
package com.ralberen.chat

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ralberen.chat.crypto.E2E
import com.ralberen.chat.data.Prefs
import com.ralberen.chat.state.AppState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatScreenTest : AppTest() {
    /**
     * Targets the one node with a set-text action, so this only works while the screen shows a
     * single text field.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }
    /**
     * The peer sends a peek frame naming only the app's user, with ms as the length of the grant;
     * the other arguments are fixed values.
     */
    private fun grant(peer: Peer, ms: Int) = peer.ws.peek(listOf(AppState.myUid.value), null, "all", "t", null, ms)

    @Test fun privateChatSendsReceivesAndPeeks() {
        signUp()
        val peer = Peer("阿梅")
        peer.sendPrivate(AppState.myUid.value, "早上好", null)
        tap("阿梅")
        waitFor("早上好")
        awaitKey(peer)
        // A whitespace-only send comes before the real one, so the count of one message below
        // shows that blank input sends nothing.
        send("   ")
        send("我到了")
        waitFor("我到了")
        val mine = peer.fromMe()
        assertEquals(1, peer.frames.count { it.optInt("fromUid") == AppState.myUid.value })
        // Decrypting on the peer's side, with the key from the peer's private key and my public
        // key, shows that the hidden bytes were encrypted for this peer.
        assertEquals("我到了", E2E.decrypt(peer.keyWithMe(), unpack(mine).second!!))

        peer.sendPrivate(AppState.myUid.value, "晚安", "真正的晚安")
        waitFor("晚安")
        grant(peer, 15_000)
        compose.onNodeWithContentDescription("透视").performClick()
        waitFor("真正的晚安")
        waitFor("已解密")
        val plain = peer.last("peek").getJSONObject("plain")
        // The app's peek reply maps each of my message ids to that message's cipher in base64,
        // which the peer can decrypt with the same shared key.
        assertEquals("我到了", E2E.decrypt(peer.keyWithMe(), E2E.unb64(plain.getString(mine.getString("id")))))

        peer.ws.peekEnd(listOf(AppState.myUid.value), null)
        gone("真正的晚安")
        // A 5-second grant must expire by itself: idling the looper 10 seconds ahead hides the
        // secret text again.
        grant(peer, 5_000)
        waitFor("真正的晚安")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        gone("真正的晚安")
        // A 2-second grant followed by a 60-second one must leave the later expiry in peekingFrom,
        // which holds an end time in ms. The text still shows after 5 seconds, past the first
        // grant's end.
        grant(peer, 2_000); grant(peer, 60_000)
        await("renewed") { (AppState.peekingFrom[peer.uid] ?: 0) > System.currentTimeMillis() + 30_000 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("真正的晚安")
        compose.onNodeWithContentDescription("结束透视").performClick()
        peer.last("peek_end")
        back()
        // Back on the list, the chat row shows this fixed line instead of any message text.
        waitFor("点击查看对话")
    }

    @Test fun groupChatKeepsHistoryAcrossARestart() {
        signUp()
        val peer = Peer("群主")
        var gid = 0
        peer.api.createGroup("家人群", listOf(AppState.myUid.value)) { _, d, _ -> gid = d!!.getInt("gid") }
        await("group") { gid > 0 }
        peer.ws.sendMessage("group", gid, E2E.b64("吃了吗".toByteArray()), "c")
        tap("家人群")
        waitFor("吃了吗")
        send("大家好")
        val (cover, cipher) = unpack(peer.fromMe())
        // In a group the message goes out as cover text only: the visible text differs from what
        // was typed and there are no hidden bytes.
        assertTrue(cover != "大家好" && cipher == null)
        waitFor("大家好")
        val key = AppState.myPublicKeyB64()
        // The same public key after recreate shows that the stored key pair is read back rather
        // than replaced; the group history must then load again.
        scenario.recreate()
        assertEquals(key, AppState.myPublicKeyB64())
        back()
        tap("家人群")
        waitFor("吃了吗")
        waitFor("大家好")
    }

    @Test fun aNewStartWithAStoredLoginConnectsAndLoadsTheLists() {
        // This peer creates the account without uploading a key; putting its token and uid into
        // Prefs makes launch skip the login screen.
        val me = Peer("我自己", uploadKey = false)
        val uid = me.uid
        val peer = Peer("老友")
        var made = false
        peer.api.createGroup("老同学", listOf(uid)) { ok, _, _ -> made = ok }
        await("group") { made }
        peer.sendPrivate(uid, "在吗", null)
        peer.last("msg")
        Prefs(context).apply { token = me.api.token; this.uid = uid; nickname = "我自己" }
        launch()
        tap("老友")
        waitFor("在吗")
        await("socket") { AppState.connected.value }
        send("到了")
        peer.fromMe()
        peer.sendPrivate(uid, "好的", null)
        waitFor("好的")
        back()
        tab("好友")
        waitFor("老同学")
    }

    @Test fun walkieTalkieShowsMembersTalkingAndLeaving() {
        signUp("老王")
        val peer = Peer("老李")
        tab("对讲")
        type("频道号", "8848"); tap("加入")
        waitFor("老王")
        peer.ws.joinFreq("8848")
        // Two members in the peer's freq_joined reply means the app's user was already in channel
        // 8848.
        assertEquals(2, peer.last("freq_joined").getJSONArray("members").length())
        waitFor("老李")
        peer.ws.ptt(true)
        waitFor("正在说话")
        peer.ws.ptt(false)
        gone("正在说话")
        // Only a down event is sent, so the press stays held until the matching up below.
        compose.onNodeWithText("按住说话").performTouchInput { down(center) }
        waitFor("松开结束")
        assertTrue(peer.last("freq_ptt").getBoolean("talking"))
        compose.onNodeWithText("松开结束").performTouchInput { up() }
        waitFor("按住说话")
        peer.last("freq_ptt") { !it.getBoolean("talking") }
        peer.ws.leaveFreq()
        gone("老李")
        tab("消息")
        tab("对讲")
        // The channel number survives switching tabs because the field is seeded from Prefs.freq.
        compose.onNode(hasText("8848") and hasSetTextAction()).assertExists()
        tap("离开")
        waitFor("还没有加入频道")
        // Leaving the channel clears the stored channel number.
        assertNull(AppState.prefs.freq)
    }
}
