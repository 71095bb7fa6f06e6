/*
 * Provides the cleanup for a Compose DisposableEffect: it holds the callback and subscription ID
 * states and passes both to unregisterShareSelectorCallback when the effect is disposed.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ShareSelectorDisposer(
    private val shareSelectorCallbackIdDelegate: MutableState<String>,
    private val shareSelectorSubscriptionIdDelegate: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // 出口1：页面销毁时释放选择器回调和订阅。
        unregisterShareSelectorCallback(shareSelectorCallbackIdDelegate, shareSelectorSubscriptionIdDelegate)
    }
}
