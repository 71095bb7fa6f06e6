/*
 * Renders one tab of the type tab bar. The label is the item's type, the tab is selected when its
 * index equals activeIndex, and a click calls onTabClick with that index.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import cn.valrorio.common.components.StandardTabItem

private class AssistcheckTabBarItemContent(
    private val items: List<AssistcheckTypeItem>,
    private val activeIndex: Int,
    private val onTabClick: (Int) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val type = item.type
        val selected = index == activeIndex
        // Keyed only on the callback and the index, so one action instance is reused while both
        // stay the same.
        val onClick = remember(onTabClick, index) {
            AssistcheckTabClickAction(onTabClick, index)
        }
        // The first tab (index 0) gets height 15.dp and firstItem set; every later tab uses 5.dp.
        StandardTabItem(
            label = type,
            selected = selected,
            onClick = onClick,
            tabWidth = 32.5.dp,
            tabHeight = if (index == 0) 15.dp else 5.dp,
            firstItem = index == 0,
        )
    }
}
