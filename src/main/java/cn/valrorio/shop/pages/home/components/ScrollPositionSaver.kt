/*
 * Saves the list's scroll position into ShopCarsState when the owning disposable effect ends, so
 * the position is kept after the list leaves composition.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

internal class ScrollPositionSaver(
    private val state: ShopCarsState,
    private val listState: LazyListState
) : DisposableEffectResult {
    // 离开页面时保存滚动位置
    override fun dispose() {
        state.saveScrollPosition(listState)
    }
}
