package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun initialize(
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    balanceParam: MutableState<BalanceParam>,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger
) {
    val contextBsId = ensureContext(bsId)
    // Restore the cached page state for this book set, if there is one
    val snapshot = BalancePageStateCache.get(contextBsId)
    if (snapshot != null) {
        setBsId(bsId, snapshot.bsId)
        setDates(dates, snapshot.dates)
        setBalanceParam(balanceParam, snapshot.balanceParam)
        setSubjectItems(subjectItems, snapshot.subjectItems)
        setSelectedList(selectedList, snapshot.selectedList)
        setBalances(balances, snapshot.balances)
        setLoading(isLoading, false)
        setRefreshing(isRefreshing, false)
        // A cached snapshot restores every field and clears both loading flags, so no dates or
        // list are fetched on this path.
        return
    }
    val month = currentYearMonth()
    // Both ends default to the current month so the range is never blank while dates are loading.
    setBalanceParam(balanceParam, BalanceParam(month, month))
    loadDates(
        userId,
        logger,
        bsId,
        isLoading,
        dates,
        isRefreshing,
        balances,
        balanceParam,
        subjectItems,
        selectedList
    ) { latestDate ->
        if (latestDate.isNotBlank()) {
            // A blank latest date leaves the current-month range in place.
            setBalanceParam(
                balanceParam,
                balanceParamOf(balanceParam).copy(sdate = latestDate, edate = latestDate)
            )
        }
        // This runs whether or not the latest date was blank, so the first load always leaves a
        // snapshot for this book set.
        savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    }
}

private fun openDatePicker(
    controller: LabelPickerController,
    dates: MutableState<List<String>>,
    editingField: MutableState<String>,
    balanceParam: MutableState<BalanceParam>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    field: String
) {
    Uni.hideKeyboard()
    val options = toDateOptions(dateListOf(dates))
    // With no dates there is nothing to pick, so the picker stays closed and the editing field is
    // left unchanged.
    if (options.isEmpty()) return
    // The confirm callback reads the editing field rather than the captured field, so it must be
    // set before opening.
    setEditingField(editingField, field)
    // A blank month falls back to the current month for the picker's initial position.
    val value = if (field == "sdate") {
        balanceParamOf(balanceParam).sdate.ifBlank { currentYearMonth() }
    } else {
        balanceParamOf(balanceParam).edate.ifBlank { currentYearMonth() }
    }
    // The range is clamped on confirm: picking a start of 2024-05 against an end of 2024-03 stores
    // 2024-03 as the start.
    controller.open(
        LabelPickerOptions(
            options = options,
            initialIndexes = resolvePickerIndexes(value, options),
            onConfirm = { result ->
                Uni.hideKeyboard()
                val picked = toPickedYearMonth(result, options) ?: return@LabelPickerOptions
                val next = "${picked.first}-${padMonth(picked.second)}"
                val current = balanceParamOf(balanceParam)
                // Keep the start month not after the end month
                val nextParam = when (editingFieldOf(editingField)) {
                    "sdate" -> current.copy(sdate = if (compareYearMonth(next, current.edate) > 0) current.edate else next)
                    "edate" -> current.copy(edate = if (compareYearMonth(current.sdate, next) > 0) current.sdate else next)
                    else -> current
                }
                setBalanceParam(balanceParam, nextParam)
                savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
                scope.launch {
                    // The list reloads only after the new range has been written to the page state
                    // cache.
                    loadList(
                        userId,
                        logger,
                        bsId,
                        isLoading,
                        isRefreshing,
                        balances,
                        balanceParam,
                        subjectItems,
                        dates,
                        selectedList,
                        false
                    )
                }
            }
        )
    )
}

private fun openSubjectSelector(
    navigateTo: (String, Map<String, Any>) -> Unit,
    subjectItems: MutableState<List<SubjectOption>>,
    balanceParam: MutableState<BalanceParam>
) {
    Uni.hideKeyboard()
    // The "全部" entry is always first, even when there are no subject items.
    val subjectOptions = listOf(SubjectOption("全部", "")) + subjectItemsOf(subjectItems)
    navigateTo(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择明细科目",
            "event" to "bookset.stat.balance.subject",
            "callbackId" to "bookset.stat.balance.subject",
            "value" to balanceParamOf(balanceParam).subject.toRouteMap(),
            "list" to subjectOptions.map { it.toRouteMap() },
            "key" to mapOf("name" to "name", "value" to "code")
        )
    )
}

private fun onSearch(
    scope: CoroutineScope,
    balanceParam: MutableState<BalanceParam>,
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    keyword: String
) {
    Uni.hideKeyboard()
    val current = balanceParamOf(balanceParam)
    // Only the keyword changes; the date range and subject stay as they were.
    setBalanceParam(
        balanceParam,
        current.copy(
            search = keyword
        )
    )
    // The cache holds the new keyword before the list request starts.
    savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    scope.launch {
        loadList(
            userId,
            logger,
            bsId,
            isLoading,
            isRefreshing,
            balances,
            balanceParam,
            subjectItems,
            dates,
            selectedList,
            true
        )
    }
}
