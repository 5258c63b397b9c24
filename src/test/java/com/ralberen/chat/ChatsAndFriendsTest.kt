/*
 * Drives the chat list, the new-chat dialog and the add-friend screen through the Compose UI, with
 * a signed-up user and a Peer made by the test. Each test mixes screen steps (tap, type, waitFor,
 * back, tab) with checks on AppState, so a pass means the screen text and the ids of the opened
 * chat agree.
 */
package com.ralberen.chat

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.ralberen.chat.state.AppState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ChatsAndFriendsTest : AppTest() {
    @Test fun chatListOpensEachChatWithItsTitleAndType() {
        signUp()
        val peer = Peer("小明")
        var made = false
        // The peer creates the group with my uid as a member, so the group must show in my list
        // without any step on my side.
        peer.api.createGroup("周末爬山", listOf(AppState.myUid.value)) { ok, _, _ -> made = ok }
        await("group") { made }
        peer.sendPrivate(AppState.myUid.value, "在吗", null)
        waitFor("周末爬山")
        tap("小明")
        waitFor("私聊 · 端到端加密")
        waitFor("在吗")
        assertEquals(peer.uid, AppState.currentChatPeer)
        back()
        tap("周末爬山")
        // Opening a group must set the group id and clear the private peer, so a group chat is not
        // mistaken for a private one.
        until { AppState.currentChatGid > 0 && AppState.currentChatPeer == 0 }
        waitFor("群聊")
    }

    @Test fun newChatDialogFindsUserAndCreatesGroup() {
        signUp()
        val peer = Peer("小刚")
        compose.onNodeWithContentDescription("发起对话").performClick()
        // The first click opens the menu. Tapping its entry with an empty UID field must give the
        // prompt, not a lookup.
        tap("发起对话")
        waitFor("请输入 UID")
        type("对方 UID", "999"); tap("发起对话")
        waitFor("用户不存在")
        type("对方 UID", "${peer.uid}"); tap("发起对话")
        waitFor(peer.username)
        assertEquals(peer.uid, AppState.currentChatPeer)
        back()
        compose.onNodeWithContentDescription("发起对话").performClick()
        tap("建群"); tap("创建群聊")
        waitFor("请输入群名称")
        type("群名称", "读书会"); tap("创建群聊")
        until { AppState.currentChatGid > 0 }
        back()
        tab("好友")
        waitFor("群聊 (1)")
        tap("读书会")
        until { AppState.currentChatGid == AppState.groups.singleOrNull()?.gid }
    }

    @Test fun addFriendFindsUserAddsTheChatAndOpensIt() {
        signUp()
        val peer = Peer("小丽")
        tab("好友")
        compose.onNodeWithContentDescription("添加好友").performClick()
        type("输入 UID 搜索", "999"); tap("搜索")
        waitFor("未找到用户")
        type("输入 UID 搜索", "${peer.uid}"); tap("搜索")
        waitFor("号码 ${peer.uid}")
        tap("添加好友")
        waitFor("私聊 · 端到端加密")
        assertEquals("已添加 小丽", ShadowToast.getTextOfLatestToast())
        assertEquals(peer.uid, AppState.currentChatPeer)
        back()
        tab("消息")
        waitFor("小丽")
    }
}
