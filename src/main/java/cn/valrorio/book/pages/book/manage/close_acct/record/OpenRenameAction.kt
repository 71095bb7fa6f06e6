/*
 * No-argument function object for one record's rename callback; each call forwards the item,
 * scope, book id holder and shared list to openRename, and no paging or filter state.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class OpenRenameAction(
    private val item: RecordItemState,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val dataList: SnapshotStateList<RecordItemState>,
) : () -> Unit {
    override fun invoke() {
        openRename(
            item = item,
            scope = scope,
            bookId = bookId,
            dataList = dataList,
        )
    }
}
