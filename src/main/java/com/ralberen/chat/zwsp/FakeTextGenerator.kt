/*
 * Picks an everyday chat line to show in place of a message, so the cover says nothing of the
 * real text.
 */
package com.ralberen.chat.zwsp

object FakeTextGenerator {
    private val phrases = listOf(
        "今天天气不错", "吃饭了吗？", "哈哈哈", "好的，收到", "晚点再聊",
        "在忙吗？", "周末有空吗", "刚下班", "这个挺有意思的", "嗯嗯",
        "明天见", "路上注意安全",
    )

    fun camouflage(text: String): String = phrases.random()
}
