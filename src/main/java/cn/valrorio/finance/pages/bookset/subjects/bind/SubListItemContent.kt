/*
 * Draws one row of a lazy list by index. It pairs each entry with its bound subject through
 * linkSub and passes clicks back with the entry itself.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SubListItemContent(
    private val items: List<BindSubItem>,
    private val tabType:Int,
    private val linkSub:(item:BindSubItem) -> SubjectBindItem,
    private val onItemClick: (item:BindSubItem) -> Unit,
): @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // linkSub is called again each time this row composes, because its result is not
        // remembered.
        val bindItem = linkSub(item)
        // The click lambda is remembered per callback and item, whereas the tab list remembers per
        // callback and index.
        BindSubRow(item,tabType,index,bindItem,remember(onItemClick, item) {
            {
                onItemClick(item)
            }
        })
    }
}
