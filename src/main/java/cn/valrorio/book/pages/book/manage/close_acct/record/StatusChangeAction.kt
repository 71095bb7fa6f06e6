/*
 * Boolean-taking function object for one record's status toggle; each call forwards the caller's
 * enable flag, chosen at call time, to confirmStatus together with the item, scope, book id holder
 * and list captured at construction.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class StatusChangeAction(
    private val item: RecordItemState,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val dataList: SnapshotStateList<RecordItemState>,
) : (Boolean) -> Unit {
    override fun invoke(enable: Boolean) {
        confirmStatus(
            item = item,
            enable = enable,
            scope = scope,
            bookId = bookId,
            dataList = dataList,
        )
    }
}
