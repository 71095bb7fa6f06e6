/*
 * Renders one list entry as a LinkbooksetCard, binding the card's click and bind-subject actions
 * to the item at the given index.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.LinkbooksetItemContent(
    index: Int,
    items: List<LinkbooksetItem>,
    onItemClick: (LinkbooksetItem) -> Unit,
    onSubjectBind: (LinkbooksetItem) -> Unit,
) {
    // index must lie within items; each callback receives the looked-up item rather than the
    // index.
    val item = items[index]
    LinkbooksetCard(item = item, onClick = {
        onItemClick(item)
    }, onBindSubject = {
        onSubjectBind(item)
    })
}
