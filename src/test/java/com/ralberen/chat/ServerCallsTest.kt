/*
 * Exercises ApiClient and the Peers' WebSocket clients directly, with no screen, and then the
 * app's reconnect behaviour. The first test gathers five REST replies into one map before
 * comparing, since each callback arrives on its own. It then checks group message delivery and a
 * channel's join, member-join and audio relay. The second test drops the server's sockets twice:
 * the first time the app recovers by back-off, the second time by moving the activity back to
 * RESUMED. It ends by closing and reopening a Peer connection.
 */
package com.ralberen.chat

import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.ralberen.chat.crypto.E2E
import com.ralberen.chat.net.ApiClient
import com.ralberen.chat.state.AppState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServerCallsTest : AppTest() {
    @Test fun callsWithoutAScreenWork() {
        val owner = Peer("群主")
        val member = Peer("新成员")
        val results = mutableMapOf<String, Any?>()
        owner.api.me { _, j, _ -> results["me"] = j?.getInt("uid") }
        owner.api.health { ok, _ -> results["health"] = ok }
        ApiClient(Stub.url).me { _, _, err -> results["anonymous"] = err }
        owner.api.addGroupMember(424242, member.uid) { _, _, err -> results["no group"] = err }
        var gid = 0
        owner.api.createGroup("新群", emptyList()) { _, d, _ -> gid = d!!.getInt("gid") }
        await("group") { gid > 0 }
        owner.api.addGroupMember(gid, member.uid) { ok, _, _ -> results["added"] = ok }
        // There are five keys, one for each call above that records a result, so the wait ends
        // only when every reply, error or not, has come in.
        await("replies") { results.size == 5 }
        assertEquals(mapOf("me" to owner.uid, "health" to true, "anonymous" to "未登录", "no group" to "群不存在", "added" to true), results)
        owner.ws.sendMessage("group", gid, E2E.b64("欢迎".toByteArray()), "c")
        member.last("msg") { it.getInt("targetId") == gid }

        owner.ws.joinFreq("7")
        owner.last("freq_joined")
        member.ws.joinFreq("7")
        owner.last("freq_member_join")
        member.ws.sendAudio("AAEC", 3)
        assertEquals("AAEC", owner.last("freq_audio").getString("data"))
    }

    @Test fun aDroppedSocketComesBackByBackOffAndOnStart() {
        signUp()
        Stub.server.dropSockets()
        await("dropped") { !AppState.connected.value }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        await("back-off reconnect") { AppState.connected.value }

        Stub.server.dropSockets()
        await("dropped again") { !AppState.connected.value }
        // Going to CREATED and back to RESUMED runs onStart again, which must reconnect without
        // waiting for back-off.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        await("onStart reconnect") { AppState.connected.value }

        val peer = Peer("重连者")
        var again = false
        peer.ws.onAuthOk = { again = true }
        peer.ws.close(); peer.ws.connect()
        await("connect after close") { again }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        peer.sendPrivate(peer.uid, "自言自语", null)
        peer.last("msg"); Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        // A message to myself must arrive as a single frame. A second frame would mean the closed
        // connection was still receiving.
        assertEquals(1, peer.frames.count { it.optString("cmd") == "msg" })
    }
}
