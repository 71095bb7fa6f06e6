/*
 * Renders one tab of a lazy row as a StandardTabItem, picking the tab from items by index.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.StandardTabItem

private class AcsubjectTabContent(
    private val items: List<AcsubjectTabItem>,
    private val activeTabIndex: Int,
    private val pagerStatePage: Int,
    private val onTabClick: (Int) -> Unit
) : @Composable androidx.compose.foundation.lazy.LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        val tabItem = items[index]
        // Selected when the index matches the active tab or the pager page. Only the first tab
        // gets a left divider and a 15 dp gap, later tabs 5 dp. The click lambda is remembered per
        // callback and index.
        StandardTabItem(
            text = tabItem.type,
            isSelected = (activeTabIndex == index || pagerStatePage == index),
            tabWidth = 32.5f.dp,
            gap = if (index == 0) 15.dp else 5.dp,
            showLeftDivider = index == 0,
            onClick = remember(onTabClick, index) { { onTabClick(index) } }
        )
    }
}
