/*
 * Fills the sale page's shared Compose state when the page opens, either reusing a restored
 * snapshot or loading support and detail data fresh. The run method first applies any pay-type
 * choice left as a sticky event for this cache key. It then takes one of two paths: a snapshot
 * already marked loaded only refreshes the balance and any missing lookups, while a fresh start
 * sets defaults, loads support data and, for a saved sale, the bill detail. Both paths then sync
 * the default sale person outside price-adjust mode and set isLoaded. Results go into the
 * MutableState holders passed in, not into return values.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.sale.components.SaleImageItem
import cn.valrorio.book.services.BookCustomItem
import cn.valrorio.common.components.ApprTimelineFlow
import cn.valrorio.common.models.BillItemPerson
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.SaleType
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import cn.valrorio.book.services.responseCode

/**
 * Holds the page inputs and the state holders it writes; payTypeIndexRef is read only at slot 0,
 * as the fallback index when the sticky pay-type result carries no "index".
 */
private class BookCarSaleInitializer(
    private val cacheKey: String,
    private val cachedSnapshot: SalePageSnapshot?,
    private val bookDetails: Boolean,
    private val isAdjustPriceMode: Boolean,
    private val routeSaleStatus: String,
    private val payTypeIndexRef: IntArray,
    private val currentSale: MutableState<CommonSaleItem>,
    private val isRefundRoute: Boolean,
    private val billSaleList: MutableState<List<CommonSaleItem>>,
    private val refundSaleCache: MutableState<CommonSaleItem>,
    private val isUpt: MutableState<Boolean>,
    private val lastPayType: MutableState<String>,
    private val scrollState: ScrollState,
    private val billId: MutableState<Long>,
    private val bookId: MutableState<Long>,
    private val title: MutableState<String>,
    private val isAdd: MutableState<Boolean>,
    private val canModifyInfo: MutableState<Boolean>,
    private val canDelSale: MutableState<Boolean>,
    private val isLoaded: MutableState<Boolean>,
    private val activeAmountIndex: MutableIntState,
    private val imgList: MutableState<List<SaleImageItem>>,
    private val flowRecords: MutableState<List<ApprTimelineFlow>>,
    private val approvalRecords: MutableState<List<SaleApprovalRecord>>,
    private val saleDate: MutableState<String>,
    private val salePerson: MutableState<BillItemPerson>,
    private val salePersonPortrait: MutableState<String>,
    private val saleType: MutableState<SaleType>,
    private val payTypeItems: MutableState<List<SalePayAccountItem>>,
    private val showBalance: MutableState<Boolean>,
    private val defaultBooksetName: MutableState<String>,
    private val defaultBooksetId: MutableState<Long>,
    private val customSaleItems: MutableState<List<BookCustomItem>>,
    private val billType: String,
    private val approvalFlows: MutableState<List<SaleApprovalFlowOption>>,
    private val defaultSubjects: MutableState<List<SaleSubjectItem>>,
    private val currentBookMemberPayee: MutableState<BillItemPerson>,
    private val currentBookMemberBookId: MutableState<Long>,
    private val currentUser: UserInfo?
) {
    suspend fun run(scope: CoroutineScope) {
        // The sticky event is consumed, so a pay-type result is applied at most once; when no
        // event is waiting or mapValue yields null, the safe calls skip the step, and
        // onlyWriteBack = true asks only for a write-back into the current state.
        EventUtil.consumeSticky(saleCallbackKey(cacheKey, "pay_type"))
            ?.let { mapValue(it) }
            ?.let { map ->
                applySalePayTypeSelection(
                    currentSale = currentSale,
                    isRefundRoute = isRefundRoute,
                    billSaleList = billSaleList,
                    refundSaleCache = refundSaleCache,
                    isUpt = isUpt,
                    lastPayType = lastPayType,
                    cacheKey = cacheKey,
                    scrollState = scrollState,
                    billId = billId,
                    bookId = bookId,
                    title = title,
                    isAdd = isAdd,
                    canModifyInfo = canModifyInfo,
                    canDelSale = canDelSale,
                    isLoaded = isLoaded,
                    activeAmountIndex = activeAmountIndex,
                    imgList = imgList,
                    flowRecords = flowRecords,
                    approvalRecords = approvalRecords,
                    saleDate = saleDate,
                    salePerson = salePerson,
                    salePersonPortrait = salePersonPortrait,
                    saleType = saleType,
                    payTypeItems = payTypeItems,
                    showBalance = showBalance,
                    defaultBooksetName = defaultBooksetName,
                    defaultBooksetId = defaultBooksetId,
                    customSaleItems = customSaleItems,
                    index = asInt(map["index"], payTypeIndexRef[0]),
                    payTypeResult = map,
                    onlyWriteBack = true
                )
            }

        // A null snapshot, or one not marked loaded, takes the full path below; a loaded one keeps
        // its restored state and refreshes only around it.
        if (cachedSnapshot?.isLoaded == true) {
            if (bookId.value > 0L) {
                // loadBalanceSupport gives a pair of pay-type items and a balance flag,
                // destructured here; coroutineScope makes run wait for any child work started
                // inside before the values are written.
                coroutineScope { loadBalanceSupport(bookId.value, bookDetails, showBalance) }.let { (items, balance) ->
                    payTypeItems.value = items
                    showBalance.value = balance
                }
            } else if (!bookDetails) {
                // With no book and outside book details there is nothing to show a balance for.
                showBalance.value = false
            }
            // Runs even with no book id: its loads are guarded by bookId, but item-id matching,
            // voucher names and approval flows are still re-resolved.
            loadCommonSupport()
        } else {
            // Falls back to the globally current book when the route gave no positive id, so the
            // loads below can still run.
            if (bookId.value <= 0L) bookId.value = bookManagerService.currentBookId
            // Price-adjust mode always overwrites person, date, portrait and sale type from the
            // sale, ignoring values already in state; the date is the receipt date, or now when
            // that is blank.
            if (isAdjustPriceMode) {
                salePerson.value = currentSale.value.payee
                saleDate.value = currentSale.value.receiptDate.ifBlank { nowDateTime() }
                salePersonPortrait.value = ""
                saleType.value = SaleType(name = "全款销售")
            } else {
                // Outside that mode existing values are kept and only blanks are filled, except
                // that a route status of "库存" forces the current time even when a date is set.
                if (salePerson.value.name.isBlank()) salePerson.value = currentSale.value.payee
                if (saleDate.value.isBlank() || routeSaleStatus == "库存") saleDate.value = nowDateTime()
            }
            // Done after the person is settled so the portrait matches the final payee.
            syncSalePersonPortraitFromPayee(salePersonPortrait, salePerson, currentSale)
            // Support data needs a book, so with no id even after the fallback it is skipped and
            // the lists keep their values.
            if (bookId.value > 0L) loadSupportData()
            // Edits get the generic title unless the route already set one of the two
            // price-related titles.
            if (!isAdd.value && title.value != "销售价" && title.value != "成交信息") {
                title.value = "修改收入项"
            }
            // Detail is loaded only for a saved bill and sale; failures are logged and the page
            // still opens, while cancellation is rethrown so leaving the page stops the work.
            if (billId.value > 0L && currentSale.value.saleId > 0L) {
                try {
                    loadSaleDetail()
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    saleLogger.error("[SalePage] init failed", e.message)
                }
            }
        }
        // Runs after both paths so the default person can depend on the book id settled above.
        if (!isAdjustPriceMode) {
            syncDefaultSalePersonByBookRemark(
                currentUser = currentUser,
                bookId = bookId,
                currentBookMemberBookId = currentBookMemberBookId,
                currentBookMemberPayee = currentBookMemberPayee,
                salePerson = salePerson,
                currentSale = currentSale,
                salePersonPortrait = salePersonPortrait,
                billSaleList = billSaleList,
                refundSaleCache = refundSaleCache
            )
        }
        // Set last, after every load, so the UI sees filled state; it is set even when a load
        // failed and was only logged.
        isLoaded.value = true
    }

    // Fills only the lookups a restored snapshot still lacks, so cached lists are not fetched
    // again; each load runs on Dispatchers.IO.
    private suspend fun loadCommonSupport() {
        if (bookId.value > 0L && customSaleItems.value.isEmpty()) {
            customSaleItems.value = withContext(Dispatchers.IO) { loadCustomSaleItems(billType, bookId.value) }
        }
        // Called after the custom items are loaded so the sale's item id can be matched against
        // them.
        ensureCurrentSaleItemIdFromCustomItems(currentSale, customSaleItems)
        if (bookId.value > 0L && approvalFlows.value.isEmpty()) {
            approvalFlows.value = withContext(Dispatchers.IO) { loadApprovalFlows(bookId.value) }
        }
        // A bookset id of zero or less counts as unset; subjects load only for a positive linked
        // id, so bsId 0 leaves defaultSubjects unchanged.
        if (bookId.value > 0L && defaultBooksetId.value <= 0L) {
            val bookset = withContext(Dispatchers.IO) { loadLinkedBookset(bookId.value) }
            defaultBooksetId.value = bookset.bsId
            defaultBooksetName.value = bookset.name
            if (defaultBooksetId.value > 0L) {
                defaultSubjects.value = withContext(Dispatchers.IO) { loadDefaultSubjects(defaultBooksetId.value) }
            }
        }
        // Resolved after the bookset name is known, since that name is passed in.
        resolveVoucherBooksetNames(
            currentSale = currentSale,
            defaultBooksetName = defaultBooksetName,
            isRefundRoute = isRefundRoute,
            lastPayType = lastPayType,
            currentBookMemberPayee = currentBookMemberPayee,
            currentBookMemberBookId = currentBookMemberBookId,
            bookId = bookId,
            imgList = imgList,
            billSaleList = billSaleList,
            refundSaleCache = refundSaleCache
        )
        refreshApprovalRecordFlows(isAdjustPriceMode, bookId, currentSale, approvalRecords, flowRecords)
    }

    // Loads every lookup in one call and overwrites each holder, unlike loadCommonSupport, which
    // only fills gaps; any failure is logged and leaves the state as it was before the call.
    private suspend fun loadSupportData() {
        val currentBookId = bookId.value
        runCatching {
            val support = loadSaleInitialSupportData(
                bookId = currentBookId,
                billType = billType,
                lastPayType = lastPayType.value,
                bookDetails = bookDetails,
                showBalance = showBalance.value
            )
            lastPayType.value = support.lastPayType
            customSaleItems.value = support.customItems
            payTypeItems.value = support.payTypeItems
            showBalance.value = support.showBalance
            approvalFlows.value = support.approvalFlows
            defaultBooksetId.value = support.linkedBookset.bsId
            defaultBooksetName.value = support.linkedBookset.name
            defaultSubjects.value = support.subjects
            val currentItem = currentSale.value
            // The item id is looked up by name among the fresh custom items, with the current id
            // passed as fallback.
            val selectedItemId = saleItemIdByName(customSaleItems.value, currentItem.name, currentItem.itemId)
            currentSale.value = currentItem.copy(
                itemId = selectedItemId,
                items = currentItem.items.mapIndexed { index, item ->
                    // A new, non-refund sale takes the last used pay type for its first "其他" line
                    val autoPayType = if (isAdd.value && currentSale.value.refund.toInt() == 0 && index == 0 && item.payType == "其他" && support.lastPayType.isNotBlank()) {
                        support.lastPayType
                    } else {
                        // Any other blank pay type becomes the last used one, or "其他" when none is
                        // known; a set pay type is kept. With last pay type X, lines ["其他", ""]
                        // become [X, X] on a new sale and ["其他", X] on an edit.
                        item.payType.ifBlank { support.lastPayType.ifBlank { "其他" } }
                    }
                    item.copy(payType = autoPayType)
                }
            ).ensureSaleDefaults(isRefundRoute)
            // Refund history is rebuilt from the updated sale and the bill's list, so it must
            // follow the sale update.
            refundSaleCache.value = refundHistoryFrom(currentSale.value, billSaleList.value)
        }.onFailure {
            saleLogger.error("[SalePage] load support data failed", it.message)
        }
    }

    // Fetches the whole bill, stores every sale in it, and picks the one whose id matches the
    // current sale.
    private suspend fun loadSaleDetail() {
        val res = withContext(Dispatchers.IO) { loadSaleDetail(billId, bookId) }
        // On a non-200 response the bill list and sale keep their values, but voucher names and
        // approval flows below are still refreshed.
        if (responseCode(res) == 200) {
            // Missing data or saleList gives an empty list, so no sale matches and the outer else
            // branch runs.
            val list = mapValue(res["data"])?.let { listValue(it, "saleList") } ?: emptyList()
            val allSales = list.map { it.toCommonSaleItem(false) }
            billSaleList.value = allSales
            val detailSale = allSales.find { it.saleId == currentSale.value.saleId }
            if (detailSale != null) {
                // When isUpt is false the fetched sale replaces the current one, its item id
                // re-matched by name; when true the in-memory sale is kept and only its item id
                // and refund history are refreshed.
                if (!isUpt.value) {
                    updateSale(
                        isRefundRoute = isRefundRoute,
                        lastPayType = lastPayType,
                        currentBookMemberPayee = currentBookMemberPayee,
                        currentBookMemberBookId = currentBookMemberBookId,
                        bookId = bookId,
                        currentSale = currentSale,
                        imgList = imgList,
                        billSaleList = billSaleList,
                        refundSaleCache = refundSaleCache,
                        sale = detailSale.copy(
                            itemId = saleItemIdByName(customSaleItems.value, detailSale.name, detailSale.itemId)
                        )
                    )
                } else {
                    ensureCurrentSaleItemIdFromCustomItems(currentSale, customSaleItems)
                    refundSaleCache.value = refundHistoryFrom(currentSale.value, billSaleList.value)
                }
            } else {
                // A sale id not found in the bill keeps the current sale and only refreshes its
                // item id and refund history.
                ensureCurrentSaleItemIdFromCustomItems(currentSale, customSaleItems)
                refundSaleCache.value = refundHistoryFrom(currentSale.value, billSaleList.value)
            }
        }
        resolveVoucherBooksetNames(
            currentSale = currentSale,
            defaultBooksetName = defaultBooksetName,
            isRefundRoute = isRefundRoute,
            lastPayType = lastPayType,
            currentBookMemberPayee = currentBookMemberPayee,
            currentBookMemberBookId = currentBookMemberBookId,
            bookId = bookId,
            imgList = imgList,
            billSaleList = billSaleList,
            refundSaleCache = refundSaleCache
        )
        // Approval flows are refreshed last so they read the sale as finally set.
        refreshApprovalRecordFlows(isAdjustPriceMode, bookId, currentSale, approvalRecords, flowRecords)
    }
}
