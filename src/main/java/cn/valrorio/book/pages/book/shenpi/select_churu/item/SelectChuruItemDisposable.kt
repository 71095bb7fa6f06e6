/*
 * Removes the "show-selected-shenpi" event listener when a Compose disposable effect is disposed,
 * unsubscribing by the id passed at construction.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu.item

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

/**
 * SelectChuruItem Disposable Effect Result
 * 用于管理 SelectChuruItem 的事件订阅生命周期
 */
class SelectChuruItemDisposable(
    private val subscriptionId: String
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, so the listener
     * registered under subscriptionId stops receiving events.
     */
    override fun dispose() {
        EventUtil.off("show-selected-shenpi", subscriptionId)
    }
}
