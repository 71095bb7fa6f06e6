package cn.valrorio.book.pages.book.car.create

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.pages.book.car.create.components.buildCarSystemTagTip
import cn.valrorio.book.pages.book.car.create.components.resolveBillMenus
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.BillDetail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun noOpAction() = Unit

fun noOpMapAction(action: String, data: Map<String, Any?>) = Unit

fun refreshRender(
    service: BillService,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    renderTickState: MutableIntState,
) {
    val nextCarSystem = service.bill.carSystem
    val nextTip = buildCarSystemTagTip(service.bill)
    val nextClosed = service.bill.closed
    // Each value is written only when it differs, which leaves unchanged state untouched.
    if (carSystemState.value != nextCarSystem) {
        carSystemState.value = nextCarSystem
    }
    if (tipTextState.value != nextTip) {
        tipTextState.value = nextTip
    }
    if (isClosedState.value != nextClosed) {
        isClosedState.value = nextClosed
    }
    // A bill without a server id is still being created.
    val nextMenus = resolveBillMenus(service.bill, service.bill.billId <= 0L, service)
    if (menusState.value != nextMenus) {
        menusState.value = nextMenus
    }
    // Always bumped, even when no field changed, so readers of the tick run again after every
    // refresh.
    renderTickState.intValue = renderTickState.intValue + 1
}

fun markBillModified(
    service: BillService,
    modifiedStateSet: (Boolean) -> Unit,
) {
    service.markModified()
    modifiedStateSet(true)
}

private fun resetPagePosition(
    params: Map<String, Any?>,
    service: BillService,
    carId: Long,
    stepIndexState: MutableIntState,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
    resetCountState: MutableIntState,
) {
    stepIndexState.intValue = 1
    pageIndexAState.intValue = 0
    pageIndexBState.intValue = 0
    showMoreState.value =
        params["isShowMore"].asCreateBoolean(
            defaultValue = service.bill.billId > 0L || carId > 0L || params["recognizeData"].asCreateMap() != null,
        )
    pageIndexCState.intValue = 0
    pageIndexDState.intValue = 0
    pageIndexEState.intValue = 0
    pageIndexFState.intValue = 0
    // Bumped on every reset, so observers see a second reset even when all indexes were already 0.
    resetCountState.intValue = resetCountState.intValue + 1
}

suspend fun initializeCreateBillParameters(
    service: BillService,
    autoClipboardVinAttemptState: MutableIntState,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    renderTickState: MutableIntState,
    maxAttempts: Int,
): Boolean {
    // An existing bill keeps its loaded values; initialization runs only for a new bill, and false
    // is returned without calling the service.
    if (service.bill.billId > 0L) {
        return false
    }
    // The service call runs on the IO dispatcher; the state writes below run after it returns to
    // the caller's context.
    val result = withContext(Dispatchers.IO) {
        service.initializeCreateBillParameters(maxAttempts)
    }
    if (result.applied) {
        if (result.autoClipboardVinApplied) {
            // Counts applied clipboard VINs so observers can react to each one.
            autoClipboardVinAttemptState.intValue = autoClipboardVinAttemptState.intValue + 1
        }
        refreshRender(
            service = service,
            carSystemState = carSystemState,
            tipTextState = tipTextState,
            isClosedState = isClosedState,
            menusState = menusState,
            renderTickState = renderTickState,
        )
    }
    return result.applied
}

// Registers the service under the bill's id and drops the entry kept under a previous id.
private fun registerBillService(
    service: BillService,
    fallbackBillId: Long,
    billIdState: MutableLongState,
    bill: BillDetail = service.bill,
) {
    // Read before the overwrite; 0 means nothing was registered earlier, so there is nothing to
    // remove.
    val oldBillId = billIdState.longValue
    // Before the bill has a server id it is keyed by the fallback. Example: billId 0 and fallback
    // 7 registers under 7; once billId becomes 42 it registers under 42 and removes 7.
    val resolvedBillId = if (bill.billId > 0L) bill.billId else fallbackBillId
    billIdState.longValue = resolvedBillId
    serviceRegistry.setBillService(resolvedBillId, service)
    // The new entry is added before the old one is dropped, so a lookup never finds neither.
    if (oldBillId != 0L && oldBillId != resolvedBillId) {
        serviceRegistry.removeBillService(oldBillId)
    }
}

private fun savePageSnapshot(
    carId: Long,
    service: BillService,
    scrollState: ScrollState,
    stepIndexState: MutableIntState,
    modifiedFlagState: MutableState<Boolean>,
    billIdState: MutableLongState,
    modifiedState: MutableState<Boolean>,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
) {
    val target = service.target
    CreatePageStateCache.save(
        CreatePageSnapshot(
            stepIndexState.intValue,
            modifiedFlagState.value,
            billIdState.longValue.takeIf { it != 0L } ?: carId,
            target?.userId ?: 0L,
            modifiedState.value || service.isModifyBill(),
            carSystemState.value,
            tipTextState.value,
            isClosedState.value,
            menusState.value,
            scrollState.value,
            pageIndexAState.intValue,
            pageIndexBState.intValue,
            showMoreState.value,
            pageIndexCState.intValue,
            pageIndexDState.intValue,
            pageIndexEState.intValue,
            pageIndexFState.intValue,
        ),
    )
}

fun navigateToChild(
    service: BillService,
    pageReadyState: MutableState<Boolean>,
    billIdState: MutableLongState,
    carId: Long,
    modifiedState: MutableState<Boolean>,
    scrollState: ScrollState,
    stepIndexState: MutableIntState,
    modifiedFlagState: MutableState<Boolean>,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
    navigateAction: (String, Map<String, Any?>) -> Unit,
    route: String,
    params: Map<String, Any?>,
) {
    // Computed before registerBillService overwrites billIdState; afterwards the old id is gone.
    // True only when the page held no id and the bill has just received one from the server.
    val serviceJustInitialized = billIdState.longValue <= 0L && service.bill.billId > 0L
    CreatePageStateCache.markChildNavigating()
    pageReadyState.value = true
    // Registration runs before the snapshot so the snapshot stores the resolved id, not the stale
    // one.
    registerBillService(service, carId, billIdState)
    if (serviceJustInitialized && !service.isModifyBill()) {
        modifiedState.value = false
    }
    savePageSnapshot(
        carId = carId,
        service = service,
        scrollState = scrollState,
        stepIndexState = stepIndexState,
        modifiedFlagState = modifiedFlagState,
        billIdState = billIdState,
        modifiedState = modifiedState,
        carSystemState = carSystemState,
        tipTextState = tipTextState,
        isClosedState = isClosedState,
        menusState = menusState,
        pageIndexAState = pageIndexAState,
        pageIndexBState = pageIndexBState,
        showMoreState = showMoreState,
        pageIndexCState = pageIndexCState,
        pageIndexDState = pageIndexDState,
        pageIndexEState = pageIndexEState,
        pageIndexFState = pageIndexFState,
    )
    // Runs last so the registry and the snapshot are already written when the child route opens.
    navigateAction(route, params)
}

fun navigateFromBasic(
    service: BillService,
    pageReadyState: MutableState<Boolean>,
    billIdState: MutableLongState,
    carId: Long,
    modifiedState: MutableState<Boolean>,
    scrollState: ScrollState,
    stepIndexState: MutableIntState,
    modifiedFlagState: MutableState<Boolean>,
    carSystemState: MutableState<String>,
    tipTextState: MutableState<String>,
    isClosedState: MutableState<Boolean>,
    menusState: MutableState<List<List<BillMenuItem>>>,
    pageIndexAState: MutableIntState,
    pageIndexBState: MutableIntState,
    showMoreState: MutableState<Boolean>,
    pageIndexCState: MutableIntState,
    pageIndexDState: MutableIntState,
    pageIndexEState: MutableIntState,
    pageIndexFState: MutableIntState,
    navigateAction: (String, Map<String, Any?>) -> Unit,
    route: String,
    params: Map<String, Any?>,
) {
    val localChildRoute = when (route) {
        "pages/book/car/procedure/procedure",
        "pages/book/car/kaipiao/kaipiao",
        "pages/book/car/customer/customer/customer",
        "pages/book/car/getcar/getcar",
        "pages/book/car/carport/carport",
        "pages/common/location/location",
        -> true
        else -> false
    }
    // These routes edit this bill locally; the cache is marked before the shared navigation path
    // runs.
    if (localChildRoute) {
        CreatePageStateCache.markLocalChildUpdated()
    }
    navigateToChild(
        service = service,
        pageReadyState = pageReadyState,
        billIdState = billIdState,
        carId = carId,
        modifiedState = modifiedState,
        scrollState = scrollState,
        stepIndexState = stepIndexState,
        modifiedFlagState = modifiedFlagState,
        carSystemState = carSystemState,
        tipTextState = tipTextState,
        isClosedState = isClosedState,
        menusState = menusState,
        pageIndexAState = pageIndexAState,
        pageIndexBState = pageIndexBState,
        showMoreState = showMoreState,
        pageIndexCState = pageIndexCState,
        pageIndexDState = pageIndexDState,
        pageIndexEState = pageIndexEState,
        pageIndexFState = pageIndexFState,
        navigateAction = navigateAction,
        route = route,
        params = params,
    )
}

fun leavePage(
    leaveInProgressStateGet: () -> Boolean,
    leaveInProgressStateSet: (Boolean) -> Unit,
    pageVisibleStateSet: (Boolean) -> Unit,
    leaveAction: () -> Unit,
) {
    // Repeated calls return at once while a leave is in progress; this function never clears the
    // flag.
    if (leaveInProgressStateGet()) {
        return
    }
    // The flag is set before leaveAction so a call made from inside it is ignored.
    leaveInProgressStateSet(true)
    pageVisibleStateSet(false)
    leaveAction()
}
