package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Result of the item selector: stores the picked items and reloads when they changed
private fun investmentPageContentOnItemsPickResult(
    scope: CoroutineScope,
    items: MutableState<List<String>>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    checked: MutableState<String>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    logger: Logger,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageIndex: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    list: MutableState<List<InvestmentListItem>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    isLastPage: MutableState<Boolean>,
    value: Any?
) {
    // Kotlin list equality compares elements in order. The same items picked in a different order
    // therefore count as a change and trigger a reload.
    val picked = value.asStringList()
    // An unchanged pick returns early. No tags are rebuilt and no request is made.
    if (picked == items.value) {
        return
    }
    // items is assigned before the rebuild so the selected tags reflect the new pick.
    items.value = picked
    investmentPageContentRebuildSelectedList(persons, payPersons, items, checked, selectedList)
    // The reload is tagged "dialog" as its reason, the same as the checked-filter path.
    scope.launch {
        investmentPageContentReload(
            source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
            startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items,
            list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
        )
    }
}

// Applies the value chosen in the "checked" selector; the last option asks to mark every record as checked
private fun investmentPageContentApplyCheckedResult(
    scope: CoroutineScope,
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    list: MutableState<List<InvestmentListItem>>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    total: MutableIntState,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    value: String
) {
    // This option is an action, not a filter value. It must match the last entry of the list
    // passed to the selector character for character, or it would be stored as a filter instead.
    if (value == "所有流水全部改成已核对") {
        Uni.showModal(
            title = "提示",
            content = "确定全部改成已核对吗？",
            cancelText = "取消",
            confirmText = "确定"
        ) { result: UniShowModalResult ->
            if (result.confirm) {
                // The mark-all work starts only on confirm. Cancelling the modal changes no state
                // and triggers no request.
                scope.launch {
                    investmentPageContentMarkAllChecked(
                        logger, showMore, book, billType, dateType, startDate, endDate, account,
                        selectedPayTypeAccountId, checked, persons, payPersons, items, summary, summaryVersion,
                        list, source, total, pageIndex, isLastPage
                    )
                }
            }
        }
        // Returning here keeps the action text out of checked.value. The current filter stays as
        // it was, whether the user confirms or cancels.
        return
    }
    // Blank results and re-picking the current value are ignored, so neither causes a rebuild or a
    // reload.
    if (value.isNotBlank() && value != checked.value) {
        // checked must be updated before the tags are rebuilt, since the rebuild receives this
        // state and the tags should show the new value.
        checked.value = value
        investmentPageContentRebuildSelectedList(persons, payPersons, items, checked, selectedList)
        scope.launch {
            investmentPageContentReload(
                source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType,
                startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items,
                list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList, "dialog"
            )
        }
    }
}

// Opens the search selector for the "checked" filter and registers the callback for its result
private fun investmentPageContentOnCheckedPick(
    checkedCallbackId: MutableState<String>,
    scope: CoroutineScope,
    logger: Logger,
    showMore: MutableState<Boolean>,
    book: MutableState<InvestmentBook>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    selectedPayTypeAccountId: MutableState<Long>,
    checked: MutableState<String>,
    persons: MutableState<List<InvestmentPerson>>,
    payPersons: MutableState<List<InvestmentPerson>>,
    items: MutableState<List<String>>,
    summary: MutableState<InvestmentStatSummaryData>,
    summaryVersion: MutableIntState,
    list: MutableState<List<InvestmentListItem>>,
    source: SmoothPagedListDataSource<InvestmentListItem>,
    total: MutableIntState,
    pageIndex: MutableIntState,
    isLastPage: MutableState<Boolean>,
    selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    payTypes: MutableState<List<String>>,
    payTypeOptions: MutableState<List<InvestmentPayTypeOption>>,
    restoreKey: String,
    listState: LazyListState,
    pendingRestoreKey: MutableState<String>,
    pendingRestoreReason: MutableState<String>,
    navigating: MutableState<Boolean>,
    navigateTo: State<(String, Map<String, Any>) -> Unit>
) {
    // The previous callback id is passed in with the "checked" key, and the returned id replaces
    // it. Each opening of the selector therefore works with the latest registration.
    val eventId = investmentPageContentRegisterCallback(book, account, checkedCallbackId.value, "checked") { value ->
        investmentPageContentApplyCheckedResult(
            scope, logger, showMore, book, billType, dateType, startDate, endDate, account,
            selectedPayTypeAccountId, checked, persons, payPersons, items, summary, summaryVersion, list,
            source, total, pageIndex, isLastPage, selectedList, loading, refreshing, payTypes, payTypeOptions,
            value.asString()
        )
    }
    // The id is stored before navigating, because the same eventId is sent as "event" below and
    // links the selector's result back to this callback.
    checkedCallbackId.value = eventId
    // "value" preselects the current filter in the selector. The list's last entry is the action
    // handled in investmentPageContentApplyCheckedResult.
    investmentPageContentNavigateChild(
        source, restoreKey, listState, list, pageIndex, isLastPage, total, pendingRestoreKey,
        pendingRestoreReason, account, book, navigating, dateType, billType, startDate, endDate, persons,
        payPersons, items, checked, payTypes, payTypeOptions, selectedPayTypeAccountId, selectedList, summary,
        summaryVersion, showMore, navigateTo,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "核对流水",
            "list" to listOf("全部", "只显示未核对流水", "只显示已核对流水", "所有流水全部改成已核对"),
            "value" to checked.value,
            "event" to eventId
        )
    )
}
