/*
 * Chooses the first screen from the stored login state and switches between login, main and chat
 * screens using a remembered route string, passing the selected chat's type, peer, group id and
 * title into the chat screen. Leaving a chat clears the current chat ids in AppState, and each
 * start connects a missing or dropped socket while logged in.
 */
package com.ralberen.chat

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.ralberen.chat.state.AppState
import com.ralberen.chat.ui.ChatScreen
import com.ralberen.chat.ui.LoginScreen
import com.ralberen.chat.ui.MainScreen
import com.ralberen.chat.ui.theme.MiyuTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must run before setContent because the initial route reads AppState.prefs during
        // composition.
        AppState.init(applicationContext)
        setContent {
            MiyuTheme {
                // Screen currently shown: "login", "main" or "chat"
                var route by rememberSaveable { mutableStateOf(if (AppState.prefs.isLoggedIn()) "main" else "login") }
                // These hold the chat picked on the main screen until the chat route reads them;
                // logout resets them to empty and zero.
                var chatType by rememberSaveable { mutableStateOf("") }
                var chatPeer by rememberSaveable { mutableStateOf(0) }
                var chatGid by rememberSaveable { mutableStateOf(0) }
                var chatTitle by rememberSaveable { mutableStateOf("") }
                when (route) {
                    "login" -> LoginScreen(onLoginSuccess = { route = "main" })
                    "main" -> MainScreen(
                        onOpenChat = { title, peer, gid, type ->
                            chatType = type; chatPeer = peer; chatGid = gid; chatTitle = title; route = "chat"
                        },
                        onLogout = { route = "login"; chatType = ""; chatPeer = 0; chatGid = 0 }
                    )
                    "chat" -> ChatScreen(
                        chatType, chatPeer, chatGid, chatTitle,
                        onBack = { AppState.currentChatPeer = 0; AppState.currentChatGid = 0; route = "main" }
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // With a stored login, a missing or disconnected client triggers connectWs. A new start has
        // no client at all, so the chats and groups are loaded too, as afterLogin does.
        if (AppState.prefs.isLoggedIn() && AppState.ws?.isConnected != true) {
            if (AppState.ws == null) { AppState.loadChats(); AppState.loadGroups() }
            AppState.connectWs()
        }
    }
}
