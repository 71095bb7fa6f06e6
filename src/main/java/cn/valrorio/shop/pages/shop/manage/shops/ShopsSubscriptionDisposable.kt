/*
 * Effect cleanup that, when disposed, removes the given subscription id from the shop.data.reload
 * event through EventUtil.off.
 */
package cn.valrorio.shop.pages.shop.manage.shops

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.utils.EventUtil

/**
 * 销毁
 */
class ShopsSubscriptionDisposable(private val subscriptionId: String) : DisposableEffectResult {

    override fun dispose() {
        EventUtil.off("shop.data.reload",subscriptionId)
    }
}
