package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the item picker. If no categories are loaded yet, they are fetched first.
 */
private fun openItemPicker(
  scope: CoroutineScope,
  categoryList: MutableState<List<SubjectCategoryItem>>,
  userId: Long,
  logger: Logger,
  bsId: MutableLongState,
  typeId: MutableState<Any?>,
  queryParam: MutableState<SubjectQueryParam>,
  pageInfo: MutableState<SubjectPageInfo>,
  subjects: MutableState<List<SubjectRow>>,
  dateList: MutableState<List<String>>,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  isLoadingMore: MutableState<Boolean>,
  controller: LabelPickerController,
  pickType: MutableState<String>,
  listState: LazyListState,
) {
  Uni.hideKeyboard()
  // Categories are fetched on demand before the picker can be shown.
  if (categoryListValue(categoryList).isEmpty()) {
    scope.launch {
      getCategory(userId, logger, bsId, typeId, queryParam, categoryList, pageInfo, subjects, dateList, scope, isLoading, isRefreshing, isLoadingMore)
      // getCategory may still leave the list empty, for example on a failed request, so this is
      // checked again and a toast is shown instead of an empty picker.
      if (categoryListValue(categoryList).isEmpty()) {
        Uni.showToast("暂无项目")
        return@launch
      }
      showItemPicker(
        controller,
        typeId,
        queryParam,
        pickType,
        scope,
        bsId,
        pageInfo,
        subjects,
        categoryList,
        dateList,
        isLoading,
        listState,
        userId,
        logger,
        isLoadingMore,
        categoryListValue(categoryList),
      )
    }
    // Without this return the picker would also open at once, before the fetch finishes, with an
    // empty option list.
    return
  }
  showItemPicker(
    controller,
    typeId,
    queryParam,
    pickType,
    scope,
    bsId,
    pageInfo,
    subjects,
    categoryList,
    dateList,
    isLoading,
    listState,
    userId,
    logger,
    isLoadingMore,
    categoryListValue(categoryList),
  )
}

/**
 * Opens the month picker for the start bound ("sdate") or the end bound.
 */
private fun openDatePicker(
  controller: LabelPickerController,
  pickType: MutableState<String>,
  dateList: MutableState<List<String>>,
  queryParam: MutableState<SubjectQueryParam>,
  scope: CoroutineScope,
  bsId: MutableLongState,
  typeId: MutableState<Any?>,
  pageInfo: MutableState<SubjectPageInfo>,
  subjects: MutableState<List<SubjectRow>>,
  categoryList: MutableState<List<SubjectCategoryItem>>,
  isLoading: MutableState<Boolean>,
  listState: LazyListState,
  userId: Long,
  logger: Logger,
  isLoadingMore: MutableState<Boolean>,
  type: String,
) {
  Uni.hideKeyboard()
  // onOk reads the bound from pickType rather than from type, so this must be set before the
  // picker opens.
  setPickTypeValue(pickType, type)
  val options = toDateOptions(dateListValue(dateList))
  if (options.isEmpty()) {
    Uni.showToast("暂无可筛选期数")
    return
  }
  // Any type other than "sdate" preselects the end month. A blank bound preselects the current
  // month.
  val selected =
    if (type == "sdate") {
      queryParamValue(queryParam).sdate.ifBlank { currentYearMonth() }
    } else {
      queryParamValue(queryParam).edate.ifBlank { currentYearMonth() }
    }
  controller.open(
    LabelPickerOptions(
      options = options,
      selectedIndexes = resolvePickerIndexes(selected, options),
      onOk = { result ->
        Uni.hideKeyboard()
        val picked = toPickedYearMonth(result, options) ?: return@LabelPickerOptions
        val value = "${picked.first}-${padMonth(picked.second)}"
        // The start month is clamped to the end month and the end month to the start month.
        val newQueryParam =
          when (pickTypeValue(pickType)) {
            "sdate" ->
              queryParamValue(queryParam).copy(
                sdate = if (compareYearMonth(value, queryParamValue(queryParam).edate) > 0) queryParamValue(queryParam).edate else value,
              )
            "edate" ->
              queryParamValue(queryParam).copy(
                edate = if (compareYearMonth(queryParamValue(queryParam).sdate, value) > 0) queryParamValue(queryParam).sdate else value,
              )

            else -> queryParamValue(queryParam)
          }
        queryParam.value = newQueryParam
        saveTabState(
          bsId,
          typeId,
          queryParam,
          pageInfo,
          subjects,
          categoryList,
          dateList,
          queryParams = newQueryParam,
        )
        scope.launch { reload(isLoading, subjects, listState, userId, logger, bsId, pageInfo, typeId, queryParam, categoryList, dateList, isLoadingMore) }
      },
    ),
  )
}

private fun search(
  scope: CoroutineScope,
  bsId: MutableLongState,
  typeId: MutableState<Any?>,
  queryParam: MutableState<SubjectQueryParam>,
  pageInfo: MutableState<SubjectPageInfo>,
  subjects: MutableState<List<SubjectRow>>,
  categoryList: MutableState<List<SubjectCategoryItem>>,
  dateList: MutableState<List<String>>,
  isLoading: MutableState<Boolean>,
  listState: LazyListState,
  userId: Long,
  logger: Logger,
  isLoadingMore: MutableState<Boolean>,
) {
  Uni.hideKeyboard()
  saveTabState(
    bsId,
    typeId,
    queryParam,
    pageInfo,
    subjects,
    categoryList,
    dateList,
  )
  scope.launch { reload(isLoading, subjects, listState, userId, logger, bsId, pageInfo, typeId, queryParam, categoryList, dateList, isLoadingMore, true) }
}
