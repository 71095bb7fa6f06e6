package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.pages.book.car.create.components.applyCarCostLocalUpdateToBillService
import cn.valrorio.book.pages.book.car.create.components.applyCarSaleLocalUpdateToBillService
import cn.valrorio.book.pages.book.car.create.components.applyCarCreateOcrPayload
import cn.valrorio.book.pages.book.car.create.components.checkDuplicateVinForCarCreate
import cn.valrorio.book.pages.book.car.create.components.consumePendingCarCostLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.consumePendingCarSaleLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.extractCarCreateOcrVin
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

fun currentBookId(params: Map<String, Any>): Long {
    val bill = params["bill"].asCreateMap() ?: emptyMap()
    // The bookId parameter comes first, then the bill map's bookId, then the current book of
    // bookService.
    return params["bookId"].asCreateLong(bill["bookId"].asCreateLong(bookService.bookId))
}

private fun openCustomerSendBooks(service: BillService, params: Map<String, Any>, navigator: State<(String, Map<String, Any>) -> Unit>, assess: Int) {
    // Without overview permission, only the readonly tip is shown and no navigation happens.
    if (!service.overviewAuth()) {
        service.showReadonlyTip()
        return
    }
    val bill = service.bill
    // A bill that has not been saved has no positive id, so there is nothing to send yet.
    if (bill.billId <= 0L) {
        Uni.showFailToast("\u8bf7\u5148\u4fdd\u5b58\u8f66\u8f86")
        return
    }
    val bookId = currentBookId(params)
    if (bookId <= 0L) {
        Uni.showFailToast("\u8d26\u672c\u53c2\u6570\u5f02\u5e38")
        return
    }
    // assess is clamped to 0 or 1, so 5 becomes 1 and -2 becomes 0.
    currentNavigator(navigator).invoke(
        "pages/book/customer/books/books",
        mapOf(
            "showShop" to false,
            "sendBillId" to bill.billId,
            "bookId" to bookId,
            "vin" to bill.carVIN,
            "assess" to assess.coerceIn(0, 1),
            "backDelta" to 2
        )
    )
}

private fun currentRouteBillId(service: BillService, fallbackBillId: Long, billIdState: MutableLongState): Long {
    var id = fallbackBillId
    // A positive id on the service's bill replaces the fallback, and that id is both stored and
    // used as the registry key.
    if (service.bill.billId > 0) {
        id = service.bill.billId
    }
    writeBillIdState(billIdState, id)
    serviceRegistry.setBillService(id, service)
    return id
}

fun applyPendingCostSaleUpdates(preferredBillId: Long, service: BillService, billIdParam: Long, billIdState: MutableLongState, modified: MutableState<Boolean>): Boolean {
    var applied = false
    // The first non-zero id wins: explicit id, the service's bill, the remembered id, then the parameter.
    val finalBillId = preferredBillId.takeIf { it != 0L }
        ?: service.bill.billId.takeIf { it != 0L }
        ?: readBillIdState(billIdState).takeIf { it != 0L }
        ?: billIdParam
    consumePendingCarCostLocalUpdate(finalBillId)?.let { payload ->
        // Payloads already applied locally to this bill are not applied again.
        val payloadBillId = payload.asCreateMap()?.get("localAppliedBillId").asCreateLong()
        if (payloadBillId != finalBillId) {
            applyCarCostLocalUpdateToBillService(service, payload = payload)
        }
        // A consumed payload counts as applied even when it was skipped because it already targets
        // this bill.
        applied = true
    }
    consumePendingCarSaleLocalUpdate(finalBillId)?.let { payload ->
        val payloadBillId = payload.asCreateMap()?.get("localAppliedBillId").asCreateLong()
        if (payloadBillId != finalBillId) {
            applyCarSaleLocalUpdateToBillService(service, payload = payload)
        }
        applied = true
    }
    if (applied) {
        // Only a bill without a saved id is flagged as modified here, so a saved bill keeps its
        // current modified state.
        if (service.bill.billId <= 0) {
            service.markModified()
            setBillModified(modified, true)
        }
        registerBillService(service, billIdParam, billIdState)
    }
    return applied
}

suspend fun applyPendingOcrResult(ocrBusy: MutableState<Boolean>, service: BillService, childOpen: MutableState<Boolean>, billIdState: MutableLongState, bookId: Long, modified: MutableState<Boolean>, scrollState: ScrollState, masterScrollIndex: MutableIntState, saveEnabled: MutableState<Boolean>, vinText: MutableState<String>, vinSource: MutableState<String>, dirty: MutableState<Boolean>, menuSections: MutableState<List<List<BillMenuItem>>>, selectedTab: MutableIntState, selectedSub: MutableIntState, hasChild: MutableState<Boolean>, cursorA: MutableIntState, cursorB: MutableIntState, cursorC: MutableIntState, cursorD: MutableIntState, navigator: State<(String, Map<String, Any>) -> Unit>): Boolean {
    // The sticky event is consumed once, and false means no OCR result was waiting.
    EventUtil.consumeSticky("car-create.ocr")?.let { payload ->
        val ocrVin = extractCarCreateOcrVin(payload)
        // The busy flag is cleared before the duplicate check and set again only when onJump
        // navigates to a child page.
        ocrBusy.value = false
        val proceed = checkDuplicateVinForCarCreate(
            service = service,
            vin = ocrVin,
            onJump = { routeName, routeParams ->
                ocrBusy.value = true
                navigateToChild(
                    service = service,
                    childOpen = childOpen,
                    billIdState = billIdState,
                    bookId = bookId,
                    modified = modified,
                    scrollState = scrollState,
                    scrollIndex = masterScrollIndex,
                    saveEnabled = saveEnabled,
                    vinText = vinText,
                    vinSource = vinSource,
                    dirty = dirty,
                    menuSections = menuSections,
                    selectedTab = selectedTab,
                    selectedSub = selectedSub,
                    hasChild = hasChild,
                    cursorA = cursorA,
                    cursorB = cursorB,
                    cursorC = cursorC,
                    cursorD = cursorD,
                    navigator = navigator,
                    routeName = routeName,
                    routeParams = routeParams
                )
            }
        )
        // The result is handled even when the duplicate check stops it from being applied.
        if (!proceed) return true
        // This runs only after the duplicate check lets the payload through, and then the bill and
        // the page cache are both flagged as changed locally.
        applyCarCreateOcrPayload(service, payload)
        service.markModified()
        setBillModified(modified, true)
        CreatePageStateCache.markLocalChildUpdated()
        return true
    }
    return false
}
