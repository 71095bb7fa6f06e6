/*
 * Renders one lazy-list row for a record file. It picks the item by index and passes RecordFileRow
 * that item, the look flag, and two lambdas: one binds the open callback to the item, the other
 * binds the delete callback to the index.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class LazyRecordFileContent(
    private val items: List<RecordFileItem>,
    private val look: Boolean,
    private val onFile: (RecordFileItem) -> Unit,
    private val onDelete: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be inside items, so the list captured here has to match the one the lazy
        // list was sized from.
        val item = items[index]
        RecordFileRow(
            item,
            look,
            { onFile(item) },
            { onDelete(index) },
        )
    }
}
