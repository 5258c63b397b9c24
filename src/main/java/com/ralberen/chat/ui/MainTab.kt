/*
 * Defines the main navigation tabs in display order. Each tab pairs a label with an outlined icon
 * for its unselected state and a filled icon for its selected state. Declaration order sets each
 * tab's ordinal and its position in entries.
 */
package com.ralberen.chat.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SettingsInputAntenna
import androidx.compose.ui.graphics.vector.ImageVector

/* ─── Tab 枚举 ──────────────────────────────────────── */
enum class MainTab(val label: String, val icon: ImageVector, val iconSelected: ImageVector) {
    Chats   ("消息", Icons.Outlined.ChatBubbleOutline,     Icons.Filled.ChatBubble),
    Friends ("好友", Icons.Outlined.People,                Icons.Filled.People),
    Walkie  ("对讲", Icons.Outlined.SettingsInputAntenna,  Icons.Filled.SettingsInputAntenna),
    Me      ("我的", Icons.Outlined.Person,                Icons.Filled.Person),
}
