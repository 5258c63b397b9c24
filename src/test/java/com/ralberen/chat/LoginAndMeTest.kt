/*
 * Covers sign-up, login, logout and the 我的 page through the UI, with the error texts for empty,
 * wrong and taken input. Nickname edits are checked on screen and through a Peer's findUser
 * lookup, so the saved value is the one the server returns. The last test turns encryption off and
 * sets peek to 30 seconds. It then reads the frames a Peer receives to see both settings used.
 */
package com.ralberen.chat

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralberen.chat.state.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginAndMeTest : AppTest() {
    @Test fun registerSwitchTabsLogOutAndLogInAgain() {
        val username = signUp("小红")
        // Each tab name is paired with a text its page shows for a new account with no chats,
        // groups or channels.
        for ((name, header) in listOf("好友" to "还没有群聊", "对讲" to "还没有加入频道", "我的" to "退出登录", "消息" to "还没有聊天")) {
            tab(name)
            waitFor(header)
        }
        tab("我的")
        waitFor("@$username")
        waitFor("UID ${AppState.myUid.value}")
        tap("退出登录"); tap("退出")
        waitFor("没有账号？去注册")
        type("用户名", username); type("密码", "secret"); tap("登录")
        waitFor("还没有聊天")
    }

    @Test fun loginErrorsShowTheirMessages() {
        val taken = signUp()
        tab("我的")
        tap("退出登录"); tap("退出")
        tap("登录")
        waitFor("请填写用户名和密码")
        type("用户名", taken); type("密码", "wrong"); tap("登录")
        waitFor("用户名或密码错误")
        tap("没有账号？去注册")
        type("用户名", taken); type("密码", "x"); type("昵称", "")
        tap("注册")
        waitFor("请填写用户名、密码和昵称")
        type("昵称", "又一个"); tap("注册")
        waitFor("用户名已存在")
    }

    @Test fun nicknameIsSavedCutAndBlankRefused() {
        signUp()
        val peer = Peer("旁观者")
        tab("我的")
        tap("改昵称")
        type("昵称", "   "); tap("保存")
        compose.onNodeWithText("修改昵称").assertExists()
        // 23 characters go in and the saved name is the first 20. The test checks it on screen and
        // then on the server.
        type("昵称", "一二三四五六七八九十一二三四五六七八九十多出来")
        tap("保存")
        waitFor("一二三四五六七八九十一二三四五六七八九十")
        var seen: String? = null
        peer.api.findUser(AppState.myUid.value) { _, j, _ -> seen = j?.optString("nickname") }
        await("lookup") { seen != null }
        assertEquals("一二三四五六七八九十一二三四五六七八九十", seen)
    }

    @Test fun encryptionSwitchAndPeekDurationTakeEffect() {
        signUp()
        val peer = Peer("对方")
        tab("我的")
        compose.onNode(isToggleable()).assertIsOn().performClick()
        tap("30 秒")
        AppState.openPrivate(peer.uid, peer.nickname)
        awaitKey(peer)
        AppState.sendMessage("明文发送") {}
        val (visible, cipher) = unpack(peer.fromMe())
        assertEquals("明文发送", visible)
        assertNull(cipher)
        AppState.startPeek(listOf(peer.uid), null)
        val expireAt = peer.last("peek").getLong("expireAt")
        // expireAt should be 30 seconds ahead of now. The range 28..31 allows for whole-second
        // truncation and for the time the round trip takes.
        assertTrue(expireAt - System.currentTimeMillis() / 1000 in 28..31)
    }
}
