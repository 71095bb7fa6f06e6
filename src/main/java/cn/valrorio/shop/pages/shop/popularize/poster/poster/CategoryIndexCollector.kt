/*
 * Feeds positions from an Int flow into the selected-category state, clamping each one and
 * scrolling the left list only on a real change.
 */
package cn.valrorio.shop.pages.shop.popularize.poster.poster

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.ShopPosterCategory
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryIndexCollector(
    private val leftListState: LazyListState,
    private val categoryList: MutableState<List<ShopPosterCategory>>,
    private val selectedCategoryIndex: MutableIntState
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        // This check must come first: an empty list has lastIndex -1, and coerceIn(0, -1) throws.
        if (categoryList.value.isEmpty()) return
        // With five categories, 9 becomes 4 and -2 becomes 0.
        val clampedIndex = index.coerceIn(0, categoryList.value.lastIndex)
        // A repeated position ends here, so no scroll restarts.
        if (clampedIndex == selectedCategoryIndex.intValue) return
        selectedCategoryIndex.intValue = clampedIndex
        // Scroll the left list so the category before the selected one is at the top
        leftListState.animateScrollToItem((clampedIndex - 1).coerceAtLeast(0))
    }
}
