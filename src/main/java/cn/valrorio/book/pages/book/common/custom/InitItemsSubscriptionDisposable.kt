/*
 * When the effect is disposed, unregisters the stored subscription from the "custom.initItems"
 * event through EventUtil.off.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * 事件监听释放
 */
class InitItemsSubscriptionDisposable(private val initSubscription: String) : DisposableEffectResult {
    override fun dispose() {
        EventUtil.off("custom.initItems", initSubscription)
    }
}
