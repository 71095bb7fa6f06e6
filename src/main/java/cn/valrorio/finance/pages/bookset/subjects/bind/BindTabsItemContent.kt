/*
 * Draws one tab of a lazy list by index, marks whether it is selected, and passes its click back
 * with that index.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BindTabsItemContent(
    private val items: List<BindTabItem>,
    private val activeTabIndex:Int,
    private val pagerStatePage:Int,
    private val onTabClick: (index:Int) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A tab counts as selected when the clicked index or the pager's current page matches it,
        // so two tabs can both show as selected when those values differ.
        val isSelected = activeTabIndex == index || pagerStatePage == index
        // Remembering on the callback and index keeps the same click lambda across recompositions
        // until either one changes.
        BindTab(item,isSelected,remember(onTabClick, index) {
            {
                onTabClick(index)
            }
        })
    }
}
