/*
 * Returns the lazy-list item lambda that draws one SubjectTab per index.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * A tab is selected when its index equals activeTabIndex or pagerStatePage, so two tabs show as
 * selected while those values differ. remember reuses each index's click lambda.
 */
internal fun tabItemContent(
    items: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    SubjectTab(
        title = items[index].name,
        selected = activeTabIndex == index || pagerStatePage == index,
        onClick = remember(onTabClick, index) { tabClickAction(onTabClick, index) }
    )
}
