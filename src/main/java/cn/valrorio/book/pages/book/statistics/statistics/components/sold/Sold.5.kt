package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.SoldStatCondition
import cn.valrorio.book.services.SoldStatQueryParams
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import `j$`.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openDatePickerBothByField(
    queryParams: MutableState<SoldStatQueryParams>,
    pickerDateType: MutableState<String>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    pickerSelectedField: MutableIntState,
    showDatePickerBothDialog: MutableState<Boolean>,
    selectedField: Int
) {
    val dateType = queryParams.value.resolvePickerDateType()
    val now = LocalDate.now()
    val defaultStartDate = if (dateType == "上牌日期") now.withDayOfMonth(1).format(dateFormatter) else now.format(dateFormatter)
    val defaultEndDate = if (dateType == "上牌日期") now.withDayOfMonth(now.lengthOfMonth()).format(dateFormatter) else now.format(dateFormatter)

    pickerDateType.value = dateType

    pickerStartDate.value = resolveDateTextForPicker(
        if (dateType == "上牌日期") queryParams.value.startInuseDate else queryParams.value.startDate,
        false,
        defaultStartDate
    )
    pickerEndDate.value = resolveDateTextForPicker(
        if (dateType == "上牌日期") queryParams.value.endInuseDate else queryParams.value.endDate,
        true,
        defaultEndDate
    )

    pickerSelectedField.intValue = if (selectedField == 1) 1 else 0

    Uni.hideKeyboard()
    showDatePickerBothDialog.value = true
}

private fun onDatePickerBothConfirm(
    scope: CoroutineScope,
    showDatePickerBothDialog: MutableState<Boolean>,
    pickerDateType: MutableState<String>,
    queryParams: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    selection: DatePickerBothResult
) {
    showDatePickerBothDialog.value = false

    val selectedDateType = selection.dateType.ifBlank { pickerDateType.value }
    if (selectedDateType == "上牌日期") {
        val nextStart = selection.startDate.toYearMonthText()
        val nextEnd = selection.endDate.toYearMonthText()
        if (queryParams.value.dateType == selectedDateType &&
            queryParams.value.startInuseDate == nextStart &&
            queryParams.value.endInuseDate == nextEnd
        ) {
            return
        }
        editParams(queryParams) {
            it.dateType = selectedDateType
            it.startInuseDate = nextStart
            it.endInuseDate = nextEnd
            it.pageIndex = 1
        }
    } else {
        if (queryParams.value.dateType == selectedDateType &&
            queryParams.value.startDate == selection.startDate &&
            queryParams.value.endDate == selection.endDate
        ) {
            return
        }
        editParams(queryParams) {
            it.dateType = selectedDateType
            it.startDate = selection.startDate
            it.endDate = selection.endDate
            it.pageIndex = 1
        }
    }

    scope.launch {
        loadFirstPage(
            smoothList, loading, loadingMore, refreshing, pageNum, queryParams,
            condition, summaryData, billList, lastPage, LoadMode.DIALOG
        )
    }
}

private fun onPriceTypeClick(
    bookId: Long,
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    priceTypeTarget: MutableState<SoldPriceTarget>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    callbacks: Map<String, Pair<String, String>>,
    onOpenNewPage: State<(String, Map<String, Any>) -> Unit>
) {
    val callbackId = registerCallback(callbacks, bookId, priceTypeTarget, "price_type", "price_type") { params ->
        val paramsMap = params.asMap().orEmpty()
        val selectedId = asLong(paramsMap["userId"])
        val selectedName = asString(paramsMap["name"])
        val selectedPortrait = asString(paramsMap["portrait"])
        // Ids 1..3 select the built-in price types 0..2; larger ids select a member.
        val selectedPriceType = when {
            selectedId == 1L -> 0
            selectedId == 2L -> 1
            selectedId == 3L -> 2
            selectedId > 0L -> selectedId.toInt()
            else -> queryParams.value.priceType
        }
        if (selectedPriceType == queryParams.value.priceType) {
            return@registerCallback
        }

        priceTypeTarget.value = if (selectedPriceType > 2) {
            SoldPriceTarget(
                selectedPriceType.toLong(),
                selectedName.ifBlank { "成员$selectedPriceType" },
                selectedPortrait
            )
        } else {
            SoldPriceTarget()
        }

        editParams(queryParams) {
            it.priceType = selectedPriceType
            it.pageIndex = 1
        }
        scope.launch {
            loadFirstPage(
                smoothList, loading, loadingMore, refreshing, pageNum, queryParams,
                condition, summaryData, billList, lastPage, LoadMode.DIALOG
            )
        }
    }

    onOpenNewPage.value(
        "pages/book/statistics/statistics/components/sold/components/selector",
        mapOf(
            "bookId" to bookId,
            "priceType" to queryParams.value.priceType,
            "event" to callbackId,
            "callbackId" to callbackId
        )
    )
}

private fun commitPrice(
    scope: CoroutineScope,
    queryParams: MutableState<SoldStatQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<SoldStatCondition>,
    summaryData: MutableState<SoldComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    isStart: Boolean,
    raw: String
) {
    val nextValue = normalizePriceInput(raw)
    if (!isValidPriceInput(nextValue)) {
        Uni.showToast("请输入正确金额")
        return
    }

    var start = if (isStart) nextValue else queryParams.value.startPrice
    var end = if (isStart) queryParams.value.endPrice else nextValue

    val startNum = start.toDoubleOrNull()
    val endNum = end.toDoubleOrNull()
    if (startNum != null && endNum != null && startNum > endNum) {
        val tmp = start
        start = end
        end = tmp
    }

    editParams(queryParams) {
        it.startPrice = start
        it.endPrice = end
        it.pageIndex = 1
    }
    scope.launch {
        loadFirstPage(
            smoothList, loading, loadingMore, refreshing, pageNum, queryParams,
            condition, summaryData, billList, lastPage, LoadMode.DIALOG
        )
    }
}
