package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onDatePicked(
    options: List<PickerItem>,
    scope: CoroutineScope,
    pickField: MutableState<String>,
    param: MutableState<SubledgerParam>,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    result: PickerResult
) {
    Uni.hideKeyboard()
    // If the picker result can't be turned into a year and month, nothing is written, saved or
    // reloaded.
    val (year, month) = toPickedYearMonth(result, options) ?: return
    val picked = "$year-${padMonth(month)}"
    // The start month never goes past the end month and the end month never goes before the start month
    val next = when (readPickField(pickField)) {
        "sdate" -> {
            // Clamping means a start month picked after the end month becomes the end month, so
            // the range shrinks to that single month rather than flipping.
            val sdate = if (compareYearMonth(picked, readParam(param).edate) > 0) readParam(param).edate else picked
            readParam(param).copy(sdate = sdate)
        }
        "edate" -> {
            val edate = if (compareYearMonth(readParam(param).sdate, picked) > 0) readParam(param).sdate else picked
            readParam(param).copy(edate = edate)
        }
        else -> readParam(param)
    }
    // The new range is written before the state is saved and the list reloads, so both see it.
    writeParam(param, next)
    savePageState(bsId, param, subledgers, dates)
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, subledgers, param, dates, true)
    }
}

private fun onSearch(
    scope: CoroutineScope,
    param: MutableState<SubledgerParam>,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    keyword: String
) {
    Uni.hideKeyboard()
    writeParam(param, readParam(param).copy(keyword = keyword))
    savePageState(bsId, param, subledgers, dates)
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, subledgers, param, dates, true)
    }
}

private fun onRefresh(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    subledgers: MutableState<List<SubledgerItemData>>,
    param: MutableState<SubledgerParam>,
    dates: MutableState<List<String>>
) {
    // The flag is set before the coroutine starts, so a second pull while the first is running
    // returns here. It is handed to loadList along with the other state.
    if (refreshInFlight(isRefreshing)) {
        return
    }
    setRefreshInFlight(isRefreshing, true)
    scope.launch {
        // Refresh passes false where search and date picks pass true.
        loadList(userId, logger, bsId, isLoading, isRefreshing, subledgers, param, dates, false)
    }
}

private fun openSubledgerDetail(
    navigate: (String, Map<String, Any?>) -> Unit,
    bsId: MutableLongState,
    param: MutableState<SubledgerParam>,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    data: SubledgerItemData
) {
    // The state is saved before navigating so it can be restored on return.
    savePageState(bsId, param, subledgers, dates)
    navigate(
        "pages/bookset/stat/subjects/components/propertydetail",
        mapOf(
            "code" to data.code,
            "subject" to data.subject,
            "sdate" to readParam(param).sdate,
            "edate" to readParam(param).edate
        )
    )
}

private fun leavePage(onBack: () -> Unit) {
    // The cache is cleared only when leaving the page, so a saved state lasts while the detail
    // page is open and is dropped on back.
    SubledgerPageStateCache.clear()
    onBack()
}

private fun onKeywordChange(
    param: MutableState<SubledgerParam>,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    value: String
) {
    // Typing only stores the keyword. The list reloads in onSearch.
    writeParam(param, readParam(param).copy(keyword = value))
    savePageState(bsId, param, subledgers, dates)
}

private fun openStartDatePicker(
    controller: LabelPickerController,
    param: MutableState<SubledgerParam>,
    pickField: MutableState<String>,
    dates: MutableState<List<String>>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    // "sdate" must match the branch key in onDatePicked.
    openDatePicker(
        controller, param, pickField, dates, scope, bsId, subledgers, userId, logger, isLoading, isRefreshing,
        "sdate"
    )
}

private fun openEndDatePicker(
    controller: LabelPickerController,
    param: MutableState<SubledgerParam>,
    pickField: MutableState<String>,
    dates: MutableState<List<String>>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    openDatePicker(
        controller, param, pickField, dates, scope, bsId, subledgers, userId, logger, isLoading, isRefreshing,
        "edate"
    )
}
