/*
 * Builds a no-argument callback bound to one category index. It selects that category, calls
 * hidePosterMenu, and then animates both lists in a coroutine.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SelectCategoryAndScroll(
    private val index: Int,
    private val scope: CoroutineScope,
    private val selectedCategoryIndex: MutableIntState,
    private val menuRequestSerial: MutableIntState,
    private val menuCategoryIndex: MutableIntState,
    private val menuPosterIndex: MutableIntState,
    private val rightListState: LazyListState,
    private val leftListState: LazyListState
) : () -> Unit {
    override fun invoke() {
        selectedCategoryIndex.intValue = index
        hidePosterMenu(
            menuRequestSerial = menuRequestSerial,
            menuCategoryIndex = menuCategoryIndex,
            menuPosterIndex = menuPosterIndex
        )
        scope.launch {
            // The two scrolls run in sequence, so the left list starts moving only after this
            // animation finishes.
            rightListState.animateScrollToItem(index)
            // Index 3 brings left item 2 to the top, while index 0 stays at 0.
            leftListState.animateScrollToItem((index - 1).coerceAtLeast(0))
        }
    }
}
