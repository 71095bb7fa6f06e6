/*
 * Wraps one record's delete callback as a no-argument function object. Each call forwards the
 * stored item and the screen's shared state (book id, list, request counter, offset, scroll state,
 * loading flags, paging counters and filter fields) to confirmDelete. These are the same state
 * objects the screen holds, so any writes confirmDelete makes to them reach the screen.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * The mutable holders are stored as references, not as their current values, so each call sees the
 * values as they stand at that moment rather than when the action was built; pageSize is the only
 * plain value fixed at construction.
 */
internal class DeleteAction(
    private val item: RecordItemState,
    private val scope: CoroutineScope,
    private val bookId: MutableLongState,
    private val dataList: SnapshotStateList<RecordItemState>,
    private val requestGeneration: MutableIntState,
    private val elasticOffsetPx: MutableState<Float>,
    private val listState: LazyListState,
    private val isLoading: MutableState<Boolean>,
    private val pendingRefresh: MutableState<Boolean>,
    private val pageIndex: MutableIntState,
    private val isMore: MutableState<Boolean>,
    private val pageSize: Int,
    private val dateType: MutableState<String>,
    private val sdate: MutableState<String>,
    private val edate: MutableState<String>,
    private val keyword: MutableState<String>,
) : () -> Unit {
    /**
     * Takes no arguments; everything confirmDelete needs was captured when this object was
     * created.
     */
    override fun invoke() {
        confirmDelete(
            item = item,
            scope = scope,
            bookId = bookId,
            dataList = dataList,
            requestGeneration = requestGeneration,
            elasticOffsetPx = elasticOffsetPx,
            listState = listState,
            isLoading = isLoading,
            pendingRefresh = pendingRefresh,
            pageIndex = pageIndex,
            isMore = isMore,
            pageSize = pageSize,
            dateType = dateType,
            sdate = sdate,
            edate = edate,
            keyword = keyword,
        )
    }
}
