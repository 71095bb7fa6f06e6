/*
 * Holds a single owner and its background content as Compose state, so anything reading them
 * recomposes when either changes.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 记录当前持有键盘背景浮层的所有者及其背景内容。
 */
internal class KeyboardBackgroundOverlayHost {
    var activeOwner by mutableStateOf<Any?>(null)
        private set
    var activeContent by mutableStateOf<(@Composable BoxScope.() -> Unit)?>(null)
        private set

    fun update(owner: Any, activate: Boolean, content: @Composable BoxScope.() -> Unit) {
        // 激活时接管浮层；已持有时仅在内容变化时刷新
        if (activate && activeOwner !== owner) {
            activeOwner = owner
            activeContent = content
            return
        }
        // A call without activate from a different owner changes nothing, so it cannot replace the
        // current owner's content.
        if (activeOwner === owner && activeContent !== content) {
            activeContent = content
        }
    }

    fun remove(owner: Any) {
        // The identity check means a stale owner removing itself after another took over leaves
        // the new owner in place.
        if (activeOwner === owner) {
            activeOwner = null
            activeContent = null
        }
    }
}
