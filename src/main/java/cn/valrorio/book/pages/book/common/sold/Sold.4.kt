package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import cn.valrorio.book.services.bookSoldBillService
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CommonSoldState.loadMore() {
    if (readInitialLoading(isInitialLoading) || readRefreshing(isRefreshing) ||
        readLoadingMore(isLoadingMore) || readNoMore(isNoMore)
    ) {
        return
    }
    val nextPage = readCurrentPage(currentPage) + 1
    // The serial is taken before launching; results and errors from any request that is no longer
    // the latest are dropped.
    val requestId = nextRequestSerial(requestSerial)
    writeLoadingMore(isLoadingMore, true)
    scope.launch {
        try {
            // The service holds the shared sold params, so this page's params are pushed in before
            // every fetch.
            bookSoldBillService.updateSoldParams {
                it.applyCommonSoldParamsFrom(readSoldParams(soldParams))
            }
            val result = withContext(Dispatchers.IO) {
                bookSoldBillService.getSoldBillList(nextPage)
            }
            // A newer request has started; drop this result.
            if (requestId != readRequestSerial(requestSerial)) {
                return@launch
            }
            val list = result.list
            if (list.isNotEmpty()) {
                val merged = readBillList(billList) + list
                writeBillList(billList, merged)
                emitBillsChange(billList, onBillsChange, merged.size)
            }
            // The page advances even when the returned list is empty.
            writeCurrentPage(currentPage, nextPage)
            // A short page also ends paging, e.g. pageSize 20 with 12 rows returned means no more
            // pages.
            writeNoMore(isNoMore, result.lastPage || list.size < result.pageSize)
            writeSoldCondition(soldCondition, result.condition)
        } catch (e: Throwable) {
            if (requestId != readRequestSerial(requestSerial)) {
                return@launch
            }
            logger.error("[CommonSold] loadMore error", e.message ?: "")
        } finally {
            // Only the request that is still current clears the flag, so a stale request never
            // turns off a newer request's loading state.
            if (requestId == readRequestSerial(requestSerial)) {
                writeLoadingMore(isLoadingMore, false)
            }
        }
    }
}

fun CommonSoldState.onBillClick(bill: Bill) {
    if (readSelectMode(isSelectMode)) {
        onSelectedBillClick(bill)
        return
    }
    onNormalBillClick(bill)
}

private fun CommonSoldState.onNormalBillClick(bill: Bill) {
    Uni.hideKeyboard()
    navigateChild(
        route = "pages/book/car/create/create",
        params = mapOf("title" to "修改车辆", "bill" to bill)
    )
}

private fun CommonSoldState.onSelectedBillClick(bill: Bill) {
    Uni.hideKeyboard()
    if (readWholesaleMode(isWholesaleMode)) {
        wholesaleCarPicker(onWholesaleCarPick).invoke(bill)
        EventUtil.fire("wholesale-car", mapOf("car" to bill))
        return
    }
    // In "微店" mode a bill without an external bidding price cannot be selected.
    if (readSaleMode(saleMode) == "微店" && bill.externalBiddingPrice.isBlank()) {
        Uni.showToast("请填写线上店铺标价或线下店铺标价")
        return
    }
    writeSelectedBillIds(
        selectedBillIds,
        if (readRouteBookId(routeBookId) == -1L) {
            if (readSelectedBillIds(selectedBillIds).contains(bill.billId)) {
                readSelectedBillIds(selectedBillIds).filterNot { it == bill.billId }
            } else {
                readSelectedBillIds(selectedBillIds) + bill.billId
            }
        } else {
            if (readSelectedBillIds(selectedBillIds).contains(bill.billId)) {
                emptyList()
            } else {
                listOf(bill.billId)
            }
        }
    )
    emitShareList(billList, selectedBillIds, onShareBills, selectedList = readSelectedBillIds(selectedBillIds))
}

private fun CommonSoldState.selectRouteBookIfNeeded(bookId: Long) {
    // The book is switched only for a positive id that differs from the current one.
    if (bookId > 0 && bookId != bookManagerService.currentBookId) {
        logger.info(
            "[CommonSold] route book changed=${bookManagerService.selectBook(bookId)} bookId=$bookId routeMode=$routeMode"
        )
    }
    writeCurrentBookId(currentBookId, bookManagerService.currentBookId)
    writeBookRole(bookRole, bookManagerService.book.bookRole.ifBlank { "成员" })
    // Scene params saved for this book win; otherwise the service's current params are copied.
    writeSoldParams(soldParams, readSoldSceneParams(sceneKey, readCurrentBookId(currentBookId)) ?: bookSoldBillService.soldParams.commonSoldCopy())
    bookSoldBillService.updateSoldParams {
        it.applyCommonSoldParamsFrom(readSoldParams(soldParams))
    }
    writeSoldCondition(soldCondition, bookSoldBillService.soldCondition)
}

fun CommonSoldState.registerSoldEventListeners(effectScope: DisposableEffectScope): DisposableEffectResult {
    val onBookChange = bookManagerService.onBookChange { nextBookId ->
        writeCurrentBookId(currentBookId, nextBookId)
        writeBookRole(bookRole, bookManagerService.book.bookRole.ifBlank { "成员" })
        writeSoldParams(soldParams, readSoldSceneParams(sceneKey, readCurrentBookId(currentBookId)) ?: bookSoldBillService.soldParams.commonSoldCopy())
        bookSoldBillService.updateSoldParams {
            it.applyCommonSoldParamsFrom(readSoldParams(soldParams))
        }
        writeSoldCondition(soldCondition, bookSoldBillService.soldCondition)
        loadFirstPage()
    }
    val reloadListenerId = EventUtil.on("book.sold.reload") {
        // Only the reload event forces a reload.
        loadFirstPage(forceReload = true)
    }
    val refreshListenerId = EventUtil.on("book.sold.refresh") {
        loadFirstPage()
    }
    val billRefreshListenerId = EventUtil.on("book.sold.bill.refresh") {
        loadFirstPage()
    }
    return effectScope.onDispose {
        // Calling the handle returned by onBookChange unsubscribes it.
        onBookChange()
        reloadListenerId.removeListener()
        refreshListenerId.removeListener()
        billRefreshListenerId.removeListener()
        onBillSelected?.removeListener()
    }
}
