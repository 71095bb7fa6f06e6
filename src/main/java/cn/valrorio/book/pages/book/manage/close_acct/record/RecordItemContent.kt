/*
 * Renders one row of the record list inside a lazy list item slot and wires its rename, delete and
 * status-toggle callbacks. The class holds the colors and the screen's shared state. Each
 * invocation picks items[index], builds the three action objects inside remember and passes them
 * with the colors to RecordItemView. Because the actions are keyed on the item, a row keeps the
 * same callback instances across recompositions until its item, scope or book id holder changes,
 * or, for delete, its list state.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

private class RecordItemContent(
    private val items: List<RecordItemState>,
    private val redColor: Color,
    private val textColor: Color,
    private val secondaryTextColor: Color,
    private val lightTextColor: Color,
    private val lineColor: Color,
    private val pageBackground: Color,
    private val sectionBackground: Color,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val listState: LazyListState,
    private val dataList: SnapshotStateList<RecordItemState>,
    private val requestGeneration: MutableIntState,
    private val elasticOffsetPx: MutableState<Float>,
    private val isLoading: MutableState<Boolean>,
    private val pendingRefresh: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val isMore: MutableState<Boolean>,
    private val pageSize: Int,
    private val dateType: MutableState<String>,
    private val sdate: MutableState<String>,
    private val edate: MutableState<String>,
    private val keyword: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = this.items[index]
        // Only scope, bookId and item are keys, so dataList is the instance that existed when this
        // action was first remembered.
        val onRename = remember(
            this.scope,
            this.bookId,
            item,
        ) {
            OpenRenameAction(
                item = item,
                scope = this.scope,
                bookId = this.bookId,
                dataList = this.dataList,
            )
        }
        // Delete also keys on listState; the paging, loading and filter holders are not keys, so
        // replacing one of them without changing a key leaves the old reference inside the cached
        // action.
        val onDelete = remember(
            this.scope,
            this.bookId,
            this.listState,
            item,
        ) {
            DeleteAction(
                item = item,
                scope = this.scope,
                bookId = this.bookId,
                dataList = this.dataList,
                requestGeneration = this.requestGeneration,
                elasticOffsetPx = this.elasticOffsetPx,
                listState = this.listState,
                isLoading = this.isLoading,
                pendingRefresh = this.pendingRefresh,
                pageIndex = this.pageIndex,
                isMore = this.isMore,
                pageSize = this.pageSize,
                dateType = this.dateType,
                sdate = this.sdate,
                edate = this.edate,
                keyword = this.keyword,
            )
        }
        val onStatusChange = remember(
            this.scope,
            this.bookId,
            item,
        ) {
            StatusChangeAction(
                item = item,
                scope = this.scope,
                bookId = this.bookId,
                dataList = this.dataList,
            )
        }
        // StatusChangeAction takes a Boolean, which matches the onToggleStatus parameter.
        RecordItemView(
            item = item,
            redColor = redColor,
            textColor = textColor,
            secondaryTextColor = secondaryTextColor,
            lightTextColor = lightTextColor,
            lineColor = lineColor,
            pageBackground = pageBackground,
            sectionBackground = sectionBackground,
            onRename = onRename,
            onDelete = onDelete,
            onToggleStatus = onStatusChange,
        )
    }
}
