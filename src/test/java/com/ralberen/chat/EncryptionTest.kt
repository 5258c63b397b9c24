/*
 * Checks end-to-end encryption of private chats from both ends. A Peer reads the frames my app
 * sends and sends its own, and each test compares the cover text, the cipher and the decrypted
 * text. awaitKey comes before sending so that the app holds the peer's key. A peer made with
 * uploadKey = false lets the key arrive late. Group messages and wrong or unreadable keys must
 * fall back to showing no real text.
 */
package com.ralberen.chat

import android.os.Looper
import com.ralberen.chat.crypto.E2E
import com.ralberen.chat.state.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EncryptionTest : AppTest() {
    @Test fun privateMessagesAreEncryptedBothWays() {
        signUp()
        val peer = Peer("阿杰")
        openChatWith(peer)
        awaitKey(peer)
        AppState.sendMessage("今晚八点老地方") {}
        val frame = peer.fromMe()
        assertFalse(String(E2E.unb64(frame.getString("payload"))).contains("今晚八点老地方"))
        val (cover, cipher) = unpack(frame)
        // The visible cover must differ from the real text, while the peer's shared key turns the
        // cipher back into it.
        assertNotEquals("今晚八点老地方", cover)
        assertEquals("今晚八点老地方", E2E.decrypt(peer.keyWithMe(), cipher!!))
        await("my own text") { AppState.messages.any { it.isMine && it.realText == "今晚八点老地方" } }
        peer.sendPrivate(AppState.myUid.value, "哈哈", "收到")
        await("decrypted") { AppState.messages.any { it.displayText == "哈哈" && it.realText == "收到" } }
    }

    @Test fun messageDecryptsOnceTheSendersKeyArrivesAfterIt() {
        signUp()
        // The chat is opened while the peer has no key, and the key is uploaded only afterwards.
        // The message must still be decrypted.
        val peer = Peer("后来者", uploadKey = false)
        openChatWith(peer)
        peer.uploadKey()
        peer.sendPrivate(AppState.myUid.value, "天气真好", "其实是暗号")
        await("decrypted later") { AppState.messages.any { it.realText == "其实是暗号" } }
    }

    @Test fun groupMessagesCarryNoCipherAndAWrongKeyDecryptsNothing() {
        signUp()
        val peer = Peer("群友")
        var gid = 0
        AppState.api.createGroup("书友", listOf(peer.uid)) { _, d, _ -> gid = d!!.getInt("gid") }
        await("group") { gid > 0 }
        AppState.openGroup(gid)
        AppState.sendMessage("群里的真话") {}
        val (cover, cipher) = unpack(peer.fromMe())
        assertNull(cipher)
        assertNotEquals("群里的真话", cover)
        // The group is reopened and the private chat opened before the looper idles. The last
        // check shows that group messages still loading are not left in the private chat's list.
        AppState.openGroup(gid); Thread.sleep(500)
        AppState.openPrivate(peer.uid, peer.nickname)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppState.messages.none { it.chatType == "group" })

        openChatWith(peer)
        awaitKey(peer)
        peer.sendPrivate(AppState.myUid.value, "你好呀", "秘密", key = ByteArray(32))
        await("message") { AppState.messages.any { it.displayText == "你好呀" } }
        assertNull(AppState.messages.single { it.displayText == "你好呀" }.realText)
        peer.ws.sendMessage("private", AppState.myUid.value, "不是 base64 的原文!", "c")
        await("kept as it is") { AppState.messages.any { it.displayText == "不是 base64 的原文!" } }

        val bad = Peer("坏钥匙", uploadKey = false)
        bad.uploadKey("bad")
        awaitKey(bad)
        AppState.startPeek(listOf(bad.uid), null)
        bad.last("peek")
    }
}
