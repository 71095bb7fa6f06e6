/*
 * Draws one tab of the left list for a given index. The tab is selected when the index equals
 * activeIndex, and its click handler is built from the index, the coroutine scope, activeIndex and
 * the right list's state. It is typed as a composable lazy-item lambda, so an instance can serve
 * as item content.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class BookCommonFilterLeftItemContent(
    private val items: List<String>,
    private val coroutineScope: CoroutineScope,
    private val rightListState: LazyListState,
    private val activeIndex: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val tab = items[index]
        // Reading intValue during composition makes each tab recompose when the active index
        // changes.
        val isSelected = index == activeIndex.intValue
        LeftSectionTab(
            label = tab,
            selected = isSelected,
            onClick = remember(index, coroutineScope, rightListState) {
                LeftTabClick(index, coroutineScope, activeIndex, rightListState)
            },
        )
    }
}
