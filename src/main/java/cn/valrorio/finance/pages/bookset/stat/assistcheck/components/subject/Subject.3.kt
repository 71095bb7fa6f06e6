package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun loadData(
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    isRefresh: Boolean,
    resetRefreshing: Boolean = false
) {
    // A fetch already in flight wins, and this call is dropped rather than queued.
    if (isLoading.value) return

    // Loading more stops after the last page, but a refresh always goes through.
    if (pageInfo.value.lastPage && !isRefresh) {
        return
    }

    isLoading.value = true

    if (isRefresh) {
        // Without a resetRefreshing argument this sets the flag false, which is what refresh()
        // relies on.
        isRefreshing.value = resetRefreshing
    } else {
        isLoadingMore.value = true
    }

    val s = if (isRefresh) {
        "refresh"
    } else {
        "load"
    }

    getList(userId, logger, bsId, subjects, pageInfo, typeId, queryParam, categoryList, dateList, s)
    isLoading.value = false
    isRefreshing.value = false

    isLoadingMore.value = false
}

suspend fun reload(
    isLoading: MutableState<Boolean>,
    subjects: MutableState<List<SubjectRow>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    pageInfo: MutableState<SubjectPageInfo>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    isLoadingMore: MutableState<Boolean>,
    isRefresh: Boolean
) {
    if (isLoading.value) return

    isLoading.value = true
    if (subjects.value.isNotEmpty() && isRefresh) {
        // A failed scroll to the top is ignored so the reload still runs.
        runCatching {
            listState.animateScrollToItem(0)
        }
        Uni.showLoading()
    }
    // Unlike loadData, this skips the lastPage check and never touches isRefreshing.
    getList(userId, logger, bsId, subjects, pageInfo, typeId, queryParam, categoryList, dateList, "reload")
    isLoading.value = false
    isLoadingMore.value = false
    if (isRefresh) {
        Uni.hideLoading()
    }
}

private fun refresh(
    scope: CoroutineScope,
    pageInfo: MutableState<SubjectPageInfo>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>
) {
    Uni.hideKeyboard()

    // pageInfo is handed to getList, so it must hold pageNum 1 before the launch.
    pageInfo.value = pageInfo.value.copy(pageNum = 1)
    scope.launch {
        loadData(
            isLoading,
            pageInfo,
            isRefreshing,
            isLoadingMore,
            userId,
            logger,
            bsId,
            subjects,
            typeId,
            queryParam,
            categoryList,
            dateList,
            true
        )
    }
}
