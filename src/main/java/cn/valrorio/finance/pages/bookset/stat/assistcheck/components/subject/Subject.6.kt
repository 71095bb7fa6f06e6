package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loadMore(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
) {
    // The keyboard is closed before loading so it does not stay over the list while more rows come
    // in.
    Uni.hideKeyboard()
    scope.launch {
        loadData(isLoading, pageInfo, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, categoryList, dateList, false)
    }
}

private fun openVoucher(
    function: (String, Map<String, Any>) -> Unit,
    bsId: MutableLongState,
    typeId: MutableState<Any>,
    queryParam: MutableState<SubjectQueryParam>,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    row: SubjectRow,
) {
    Uni.hideKeyboard()
    // A missing or non-positive voucher id stops here with a toast, before any tab state is saved
    // or any page is opened.
    if (row.vid <= 0L) {
        Uni.showToast("参数错误，请稍后重试")
        return
    }

    // Tab state is saved before navigating, so the list, paging and filters can be restored when
    // the user comes back from the voucher page.
    saveTabState(bsId, typeId, queryParam, pageInfo, subjects, categoryList, dateList)
    function.invoke("pages/bookset/voucher/voucher", mapOf("id" to row.vid))
}

internal fun onValueChanged(
    queryParam: MutableState<SubjectQueryParam>,
    bsId: MutableLongState,
    typeId: MutableState<Any>,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    value: String,
) {
    // Only the keyword changes. Other query fields are kept, and no reload starts here.
    val param = queryParamOf(queryParam).copy(keyword = value)
    setQueryParam(queryParam, param)
    // The new param is passed in directly, so the saved state holds this keyword whatever the
    // state read returns at this point.
    saveTabState(
        bsId,
        typeId,
        queryParam,
        pageInfo,
        subjects,
        categoryList,
        dateList,
        param = param,
    )
}

internal fun onStartDateClick(
    controller: LabelPickerController,
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    isLoadingMore: MutableState<Boolean>,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    dateList: MutableState<List<String>>,
) {
    // The start and end pickers share one path and differ only in the field key, "sdate" or
    // "edate".
    openDatePicker(controller, isLoading, pageInfo, isRefreshing, scope, bsId, isLoadingMore, subjects, typeId, queryParam, categoryList, listState, userId, logger, dateList, "sdate")
}


internal fun onEndDateClick(
    controller: LabelPickerController,
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    isLoadingMore: MutableState<Boolean>,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    dateList: MutableState<List<String>>
) {
    openDatePicker(controller, isLoading, pageInfo, isRefreshing, scope, bsId, isLoadingMore, subjects, typeId, queryParam, categoryList, listState, userId, logger, dateList, "edate")
}

internal fun onScrollToTop(
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // The scroll runs in a coroutine launched from the caller's scope.
    scope.launch {
        scrollSubjectListToTop(listState)
    }
}
