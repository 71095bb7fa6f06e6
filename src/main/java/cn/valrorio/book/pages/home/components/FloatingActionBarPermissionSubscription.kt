/*
 * Ends the "book.permission.reload" subscription when its Compose DisposableEffect leaves, by
 * passing the stored subscription id to EventUtil.off.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * 首页 FloatingActionBar 的权限刷新事件订阅句柄。
 *
 * @param subscriptionId 权限刷新事件订阅 ID。
 */
private class FloatingActionBarPermissionSubscription(
    private val subscriptionId: String
) : DisposableEffectResult {
    // 卸载时取消权限刷新事件订阅
    override fun dispose() {
        EventUtil.off(
            "book.permission.reload",
            subscriptionId
        )
    }
}
