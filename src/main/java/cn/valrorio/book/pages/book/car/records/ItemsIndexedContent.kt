/*
 * Draws the lazy list row at an index. It builds a preview callback that passes a tapped position
 * and image list, with the navigation state, to bookCarRecordsRecordsPageOpenPreview, then hands
 * that callback to the record's RecordsRowItem.
 */
package cn.valrorio.book.pages.book.car.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class `ItemsIndexedContent`(
    private val items: List<BillRecordItem>,
    private val latestOnNavigate: State<Function2<String, Map<String, Any>, Unit>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Preview callback is kept across recompositions until the navigation state changes
        val openPreview = remember(latestOnNavigate) {
            { position: Int, imgList: List<String> ->
                bookCarRecordsRecordsPageOpenPreview(latestOnNavigate, position, imgList)
            }
        }
        // The index must lie within items, or this list access throws.
        items[index].RecordsRowItem(openPreview)
    }
}
