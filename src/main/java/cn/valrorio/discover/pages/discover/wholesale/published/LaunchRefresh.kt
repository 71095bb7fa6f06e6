/*
 * Reloads the list from its first page by calling loadData in "refresh" mode with a copy of the
 * current parameters.
 */
package cn.valrorio.discover.pages.discover.wholesale.published

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private suspend fun launchRefresh(
    param: MutableState<PublishedParam>,
    loadingMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLastPage: MutableState<Boolean>,
    pendingReloadParam: MutableState<PublishedParam?>,
    lastReachEndIndex: MutableIntState,
    list: MutableState<List<PublishedCarRow>>,
    condition: MutableState<PublishedCondition>,
    scope: CoroutineScope,
    listState: LazyListState
) {
    // 刷新固定回到第一页。
    val currentParam = param.value.copy(currentPage = 1)
    // The param state is passed unchanged, and only the copy carries page 1 as requestParam.
    // loadData is called directly in the caller's coroutine, unlike the end-of-list collector,
    // which launches it on the scope.
    loadData(
        param = param,
        loadingMore = loadingMore,
        isLoading = isLoading,
        isRefreshing = isRefreshing,
        isLastPage = isLastPage,
        pendingReloadParam = pendingReloadParam,
        lastReachEndIndex = lastReachEndIndex,
        list = list,
        condition = condition,
        scope = scope,
        listState = listState,
        mode = "refresh",
        requestParam = currentParam
    )
}
