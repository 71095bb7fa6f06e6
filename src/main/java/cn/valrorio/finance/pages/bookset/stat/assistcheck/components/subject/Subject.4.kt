package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun assistcheckSubjectPullRefresh(
    scope: CoroutineScope,
    pageInfo: MutableState<SubjectPageInfo>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long, logger: Logger, bsId: MutableLongState, subjects: MutableState<List<SubjectRow>>, typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>, cateList: MutableState<List<SubjectCategoryItem>>, dateList: MutableState<List<String>>
) {
    Uni.hideKeyboard()
    // The page count is reset to 1 before a full reload.
    pageInfo.value = pageInfo.value.copy(totalPage = 1)
    scope.launch {
        assistcheckSubjectLoadData(isLoading, pageInfo, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, cateList, dateList, true, true)
    }
}

private suspend fun assistcheckSubjectGetCategory(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    cateList: MutableState<List<SubjectCategoryItem>>,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    dateList: MutableState<List<String>>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>
) {
    val resolvedBookId = assistcheckSubjectEnsureContext(bsId)
    // With no valid user or book id, nothing is requested and no toast is shown.
    if (userId <= 0L || resolvedBookId <= 0L) return
    try {
        // Only the request runs on the IO dispatcher; the state writes below run back on the
        // caller's context.
        val resp = withContext(Dispatchers.IO) {
            httpManager.post(
                "finance/stat/assistcheck/subject/cata/get",
                mapOf(
                    "uid" to userId,
                    "bsId" to resolvedBookId,
                    "typeId" to typeId.value,
                    "sdate" to queryParam.value.sdate,
                    "edate" to queryParam.value.edate
                )
            )
        }

        if (resp.responseCode() == 200) {
            val rawList = resp["data"].asMap()?.get("catas").asList()
            // Entries that are not maps, or that fail to map, are dropped instead of failing the
            // whole list.
            val mappedList = rawList.mapNotNull { it.asMap()?.toSubjectCategoryItem() }

            cateList.value = mappedList

            // A first category is picked only when no item is chosen yet, so a user's selection
            // survives a category reload; an empty list leaves itemId empty.
            if (queryParam.value.itemId.isItemIdEmpty()) {
                mappedList.firstOrNull()?.let { first ->
                    queryParam.value = queryParam.value.copy(itemId = first.resolveCategoryValue(typeId.value))
                }
            }

            // The freshly mapped list is passed explicitly, so the saved tab state matches this
            // response even if cateList changes later.
            assistcheckSubjectSaveTabState(
                bsId = bsId,
                typeId = typeId,
                queryParam = queryParam,
                pageInfo = pageInfo,
                subjects = subjects,
                cateList = cateList,
                dateList = dateList,
                queryParamToSave = queryParam.value,
                cateListToSave = mappedList
            )

            assistcheckSubjectRefresh(scope, pageInfo, isLoading, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, cateList, dateList)
        } else {
            Uni.showToast(resp["msg"].asString("加载失败"))
        }
    } catch (e: Exception) {
        // The exception itself is logged when it has no message.
        logger.error("[AssistcheckSubject] getCategory failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后试")
    }
}

private fun assistcheckSubjectShowItemPicker(
    labelPicker: LabelPickerController,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    selectedItemId: MutableState<String>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    cateList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    isLoading: MutableState<Boolean>, listState: LazyListState,
    userId: Long, logger: Logger, isLoadingMore: MutableState<Boolean>,
    cateList2: List<SubjectCategoryItem>
) {
    // The last entry matching the current item becomes the initial selection
    var initial = 0
    val items = cateList2.mapIndexed { index, item ->
        val value = item.resolveCategoryValue(typeId.value).asDisplayText()
        // With no match, initial stays 0 and the picker opens on the first entry.
        if (queryParam.value.itemId.asDisplayText() == value) initial = index
        PickerItem(
            label = item.name,
            value = value
        )
    }
    selectedItemId.value = "itemId"

    labelPicker.open(
        LabelPickerOptions(
            items = items,
            initialValues = listOf(initial),
            onConfirm = { result ->
                Uni.hideKeyboard()
                result.value.firstOrNull()?.let { itemId ->
                    val updatedQueryParam = queryParam.value.copy(itemId = itemId)
                    // The state is updated before saving, and the same copy is saved, so both hold
                    // the same query.
                    queryParam.value = updatedQueryParam
                    assistcheckSubjectSaveTabState(
                        bsId = bsId,
                        typeId = typeId,
                        queryParam = queryParam,
                        pageInfo = pageInfo,
                        subjects = subjects,
                        cateList = cateList,
                        dateList = dateList,
                        queryParamToSave = updatedQueryParam
                    )
                }
                scope.launch {
                    // Scrolling to the top first keeps the list from staying deep in results that
                    // the reload replaces.
                    listState.scrollToItem(0)
                    // A fresh throwaway state is passed as the refreshing flag, so this reload
                    // never touches the shared isRefreshing state used by pull-to-refresh.
                    assistcheckSubjectLoadData(isLoading, pageInfo, mutableStateOf(false), isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, cateList, dateList, true, true)
                }
            }
        )
    )
}
