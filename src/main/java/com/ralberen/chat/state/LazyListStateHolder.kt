/*
 * Keeps one shared, replaceable callback that callers may invoke at any time.
 */
package com.ralberen.chat.state

/**
 * 持有滚动到底部的回调，默认为空操作。
 */
object LazyListStateHolder {
    var scrollToBottom: () -> Unit = {}
}
