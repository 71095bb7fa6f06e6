package cn.valrorio.book.pages.book.statistics.investment.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * 投资款页面 DisposableEffect 回调实现
 * @param focusManager 焦点管理器
 * @param personSubscriptionDelegate 成员选择订阅 key
 * @param itemSubscriptionDelegate 项目选择订阅 key
 * @param preservingForChildDelegate 子页面保状态标记
 * @param pageStateKey 当前页面缓存 key
 */
internal class InvestmentCreateDisposableEffect(
    private val focusManager: FocusManager,
    private val personSubscriptionDelegate: MutableState<EventSubscription>,
    private val itemSubscriptionDelegate: MutableState<EventSubscription>,
    private val preservingForChildDelegate: MutableState<Boolean>,
    private val pageStateKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        hideKeyboard(focusManager)
        unregisterCallbacks(personSubscriptionDelegate, itemSubscriptionDelegate)
        // Cached state survives while a child page is open, so returning restores the form.
        if (!readPreserving(preservingForChildDelegate)) {
            clearPageState(pageStateKey)
        }
    }
}
