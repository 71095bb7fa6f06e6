package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each state is passed as MutableState so loadData can write its results back into the caller's
 * state holders.
 */
private fun refresh(
    scope: CoroutineScope,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    list: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    retryCount: MutableState<Int>,
    goTop: Boolean = true,
) {
    // 刷新：按需滚动到顶部后重新加载
    scope.launch {
        // With goTop false the current scroll position is kept.
        if (goTop) {
            // scrollToItem suspends, so the jump to the top finishes before loadData starts in the
            // same coroutine.
            listState.scrollToItem(0)
        }

        // The trailing true selects refresh mode, while loadMore passes false to the same call.
        loadData(
            refreshing, loadingMore, condition, list, loading, param,
            isManager, startButtonText, endButtonText, allSelected, retryCount,
            true
        )
    }
}

private fun loadMore(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    list: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    retryCount: MutableState<Int>,
) {
        // 加载更多：以非刷新方式加载
        scope.launch {
            loadData(
                refreshing, loadingMore, condition, list, loading, param,
                isManager, startButtonText, endButtonText, allSelected, retryCount,
                false
            )
        }
}
private fun emitWaitingRefresh() {
    // The payload sets both "force" and "refresh" to true for listeners of
    // "churu-waiting.refresh".
    EventUtil.fireSticky("churu-waiting.refresh", mapOf(
        "force" to true,
        "refresh" to true
    ))
}
