package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Routes a tapped list row by its itemType. Balance-change rows ask to be deleted, "投资款" rows open
 * through openInvestEdit, "日常记账" rows through openDailyEdit, and every other type opens the car
 * edit page. Each navigating branch passes the full page state to
 * investmentPageContentNavigateChild.
 */
private fun investmentPageContentOnItemClick(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDelete: MutableState<PendingDeleteRecord>,
    logger: Logger,
    book: MutableState<InvestmentBook>,
    itemData: SmoothPagedListDataSource<InvestmentListItem>,
    loadingLocked: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    page: MutableIntState,
    total: MutableIntState,
    showMore: MutableState<Boolean>,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<InvestmentAccount>,
    refundAccountId: MutableState<Long>,
    types: MutableState<String>,
    partners: MutableState<List<InvestmentPerson>>,
    handlers: MutableState<List<InvestmentPerson>>,
    bookPicker: MutableState<List<String>>,
    billTimes: MutableState<List<InvestmentListItem>>,
    assetsStat: MutableState<InvestmentStatSummaryData>,
    assetsSeq: MutableIntState,
    pickPayType: MutableState<List<String>>,
    pickPayAccountOptions: MutableState<List<InvestmentPayTypeOption>>,
    noMoreLock: MutableState<Boolean>,
    optionsData: MutableState<List<InvestmentFilterSelectedTagItem>>,
    restoreStateKey: String,
    scrollState: LazyListState,
    navTitle: MutableState<String>,
    rightButtonText: MutableState<String>,
    statDaily: MutableState<Boolean>,
    navRef: State<(String, Map<String, Any>?) -> Unit>,
    item: InvestmentListItem
) {
    // Balance-change rows are not editable; clicking one offers to delete it instead.
    if (item.itemType == "余额变动") {
        // Store the row before the modal opens, because the confirm step receives only the
        // pendingDelete state, not the item.
        pendingDelete.value = PendingDeleteRecord(item.id, item.itemMoneyStr, item.saleStatus)
        Uni.showModal(
            title = "提示",
            message = "需要删除此余额变动吗？",
            cancelText = "取消",
            confirmText = "确定"
        ) { result: UniShowModalResult ->
            if (result.confirm) {
                // Deletion reads the record from pendingDelete, so it must still hold the row
                // stored above when the user confirms.
                investmentPageContentShowDeleteBalanceStep2(
                    pendingDelete,
                    scope,
                    logger,
                    book,
                    itemData,
                    loadingLocked,
                    loadingMore,
                    page,
                    total,
                    showMore,
                    billType,
                    dateType,
                    startDate,
                    endDate,
                    account,
                    refundAccountId,
                    types,
                    partners,
                    handlers,
                    bookPicker,
                    billTimes,
                    assetsStat,
                    assetsSeq,
                    pickPayType,
                    pickPayAccountOptions,
                    noMoreLock,
                    optionsData
                )
            } else {
                // On cancel, reset to an empty record so a stale row is not left in pendingDelete.
                pendingDelete.value = PendingDeleteRecord()
            }
        }
    } else {
        // All non-balance branches run inside the coroutine scope, so navigation happens from the
        // launched coroutine rather than directly in the click handler.
        scope.launch {
            if (item.itemType == "投资款") {
                // Read book and account once, so openInvestEdit gets the pair as it stood when the
                // coroutine ran, even if either state changes during the call.
                val currentBook = book.value
                val currentAccount = account.value
                openInvestEdit(
                    item,
                    currentBook,
                    currentAccount,
                    logger
                ) { route, params ->
                    investmentPageContentNavigateChild(
                        itemData,
                        restoreStateKey,
                        scrollState,
                        billTimes,
                        page,
                        noMoreLock,
                        total,
                        navTitle,
                        rightButtonText,
                        account,
                        book,
                        statDaily,
                        dateType,
                        billType,
                        startDate,
                        endDate,
                        partners,
                        handlers,
                        bookPicker,
                        types,
                        pickPayType,
                        pickPayAccountOptions,
                        refundAccountId,
                        optionsData,
                        assetsStat,
                        assetsSeq,
                        showMore,
                        navRef,
                        route,
                        params,
                        true
                    )
                }
            } else if (item.itemType == "日常记账") {
                openDailyEdit(
                    item,
                    logger
                ) { route, params ->
                    investmentPageContentNavigateChild(
                        itemData,
                        restoreStateKey,
                        scrollState,
                        billTimes,
                        page,
                        noMoreLock,
                        total,
                        navTitle,
                        rightButtonText,
                        account,
                        book,
                        statDaily,
                        dateType,
                        billType,
                        startDate,
                        endDate,
                        partners,
                        handlers,
                        bookPicker,
                        types,
                        pickPayType,
                        pickPayAccountOptions,
                        refundAccountId,
                        optionsData,
                        assetsStat,
                        assetsSeq,
                        showMore,
                        navRef,
                        route,
                        params,
                        true
                    )
                }
            } else {
                // Temporary merge types go to the merge section and suppress the cost and sale
                // flags. For example, "合车利润" with saleStatus "收入" gives toSale false and toHeche
                // true. A non-merge row whose saleStatus is neither "支出" nor "收入" sets all three
                // flags to false.
                val isTempMerge = item.itemType == "临时合车设置" || item.itemType == "合车利润" || item.itemType == "合车退还金额"
                investmentPageContentNavigateChild(
                    itemData,
                    restoreStateKey,
                    scrollState,
                    billTimes,
                    page,
                    noMoreLock,
                    total,
                    navTitle,
                    rightButtonText,
                    account,
                    book,
                    statDaily,
                    dateType,
                    billType,
                    startDate,
                    endDate,
                    partners,
                    handlers,
                    bookPicker,
                    types,
                    pickPayType,
                    pickPayAccountOptions,
                    refundAccountId,
                    optionsData,
                    assetsStat,
                    assetsSeq,
                    showMore,
                    navRef,
                    "pages/book/car/create/create",
                    mapOf(
                        "title" to "修改车辆",
                        "bill" to item.toRouteMap(),
                        "goHome" to false,
                        "toCost" to (item.saleStatus == "支出" && !isTempMerge),
                        "toSale" to (item.saleStatus == "收入" && !isTempMerge),
                        "toHeche" to isTempMerge
                    ),
                    true
                )
            }
        }
    }
}

/**
 * Fires the event with an empty payload; any listener must not expect parameters.
 */
private fun investmentPageContentOnShowTip() {
    EventUtil.fire("statistics-showTip", emptyMap<String, Any>())
}

/**
 * Opens the details page for the current account and book. It passes the same page state as a row
 * click, so investmentPageContentNavigateChild is called the same way from both entry points.
 */
private fun investmentPageContentOpenRightPage(
    account: MutableState<InvestmentAccount>,
    book: MutableState<InvestmentBook>,
    itemData: SmoothPagedListDataSource<InvestmentListItem>,
    restoreStateKey: String,
    scrollState: LazyListState,
    billTimes: MutableState<List<InvestmentListItem>>,
    page: MutableIntState,
    noMoreLock: MutableState<Boolean>,
    total: MutableIntState,
    navTitle: MutableState<String>,
    rightButtonText: MutableState<String>,
    statDaily: MutableState<Boolean>,
    dateType: MutableState<String>,
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    partners: MutableState<List<InvestmentPerson>>,
    handlers: MutableState<List<InvestmentPerson>>,
    bookPicker: MutableState<List<String>>,
    types: MutableState<String>,
    pickPayType: MutableState<List<String>>,
    pickPayAccountOptions: MutableState<List<InvestmentPayTypeOption>>,
    refundAccountId: MutableState<Long>,
    optionsData: MutableState<List<InvestmentFilterSelectedTagItem>>,
    assetsStat: MutableState<InvestmentStatSummaryData>,
    assetsSeq: MutableIntState,
    showMore: MutableState<Boolean>,
    navRef: State<(String, Map<String, Any>?) -> Unit>
) {
    // account and book are converted to route maps when this runs, so later changes to either
    // state do not reach the opened page's parameters.
    investmentPageContentNavigateChild(
        itemData,
        restoreStateKey,
        scrollState,
        billTimes,
        page,
        noMoreLock,
        total,
        navTitle,
        rightButtonText,
        account,
        book,
        statDaily,
        dateType,
        billType,
        startDate,
        endDate,
        partners,
        handlers,
        bookPicker,
        types,
        pickPayType,
        pickPayAccountOptions,
        refundAccountId,
        optionsData,
        assetsStat,
        assetsSeq,
        showMore,
        navRef,
        "pages/book/statistics/investment/details/details",
        mapOf(
            "account" to account.value.toRouteMap(),
            "book" to book.value.toRouteMap()
        ),
        true
    )
}
