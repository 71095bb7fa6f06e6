package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.car.create.components.BillMenuItem
import cn.valrorio.book.services.BillService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Flows of the create-bill page that reload the bill from the server, and the handlers that apply
// detection report updates to the bill form.
private fun refreshBillFromServer(
    service: BillService,
    scope: CoroutineScope,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshingPage: MutableState<Boolean>,
    routeIsSellCar: Boolean,
    params: Map<String, Any?>,
    isModifyBill: MutableState<Boolean>,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    forceReload: Boolean = false,
) {
    registerBillService(service, tempRouteBillId, routeBillId)
    val billId = service.bill.billId
    // Skips the reload while the bill has unsaved edits (unless forceReload), has no server id
    // yet, or another load or refresh is running. This keeps a reload from overwriting local
    // changes or running twice.
    if (billId <= 0 || (!forceReload && service.isModifyBill) || readLoadingFlag(isLoading) || readRefreshingFlag(isRefreshingPage)) {
        return
    }
    scope.launch {
        setRefreshingFlag(isRefreshingPage, true)
        try {
            withContext(Dispatchers.IO) {
                loadBill(service, billId, params)
            }
            // The baseline is taken from the freshly loaded bill before the modified flag is
            // cleared, so later edits are compared against server data.
            service.captureCurrentBillBaseline()
            setModifyBillFlag(isModifyBill, false)
            if (service.bill.noAuthority && !routeIsSellCar) {
                setModifyBillFlag(isModifyBill, false)
                Uni.showModal(
                    content = "您暂无权限查看该车辆信息！如需查看请联系账本管理员给您开通查看权限。",
                    showCancel = false,
                    onConfirm = {
                        leavePage(isLeavingPage, navigatingToChild, latestOnBack)
                    }
                )
            } else {
                // Registered again after the load because the load replaced the bill contents.
                registerBillService(service, tempRouteBillId, routeBillId)
                refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
            }
        } catch (e: Throwable) {
            // Failures are ignored; the refreshing flag is cleared below either way.
        }
        // Runs after success and after a swallowed failure alike, so a failed load never leaves
        // the page stuck in the refreshing state.
        setRefreshingFlag(isRefreshingPage, false)
    }
}

private fun handleDetectionReportUpdated(
    service: BillService,
    scope: CoroutineScope,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    isLoading: MutableState<Boolean>,
    isRefreshingPage: MutableState<Boolean>,
    routeIsSellCar: Boolean,
    params: Map<String, Any?>,
    isModifyBill: MutableState<Boolean>,
    isLeavingPage: MutableState<Boolean>,
    navigatingToChild: MutableState<Boolean>,
    latestOnBack: State<() -> Unit>,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    event: Any,
) {
    val currentBillId = service.bill.billId
    if (currentBillId <= 0) return
    // An event with no positive bill id is treated as belonging to the current bill. An event for
    // another bill is ignored.
    val eventBillId = event.parseCreateEventBillId().takeIf { it > 0L } ?: currentBillId
    if (eventBillId != currentBillId) return
    val reportId = event.parseCreateEventReportId()
    scope.launch {
        // A report id of 0 keeps the report already on the bill.
        if (reportId != 0L) {
            service.bill.detectionReportId = reportId
        }
        try {
            withContext(Dispatchers.IO) {
                loadDetectionReport(service, currentBillId, reportId)
            }
        } catch (e: Throwable) {
            // A failed report load still triggers the bill reload below.
        }
        // Called without forceReload, so the server reload is skipped if the bill has unsaved
        // edits.
        refreshBillFromServer(
            service,
            scope,
            tempRouteBillId,
            routeBillId,
            isLoading,
            isRefreshingPage,
            routeIsSellCar,
            params,
            isModifyBill,
            isLeavingPage,
            navigatingToChild,
            latestOnBack,
            carSystemTagCarSystem,
            carSystemTagTip,
            carSystemTagClosed,
            topMenuData,
            renderVersion,
        )
    }
}

private fun applyDetectionReportFieldUpdate(
    service: BillService,
    isModifyBill: MutableState<Boolean>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    event: Any,
    fieldKey: String,
    currentValue: () -> String,
    onUpdate: (String) -> Unit,
) {
    val currentBillId = service.bill.billId
    if (currentBillId <= 0) return
    val eventBillId = event.parseCreateEventBillId()
    // An event without a positive bill id is applied to the current bill.
    if (eventBillId > 0 && eventBillId != currentBillId) return
    val map = event.asCreateEventMap()
    val nextValue = map[fieldKey].asCreateString(map["value"].asCreateString())
    // An unchanged value returns early, so the bill is not marked modified and no re-render
    // happens.
    if (currentValue() == nextValue) return
    onUpdate(nextValue)
    service.markModified()
    setModifyBillFlag(isModifyBill, true)
    registerBillService(service, tempRouteBillId, routeBillId)
    refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
}

private fun applyDetectionReportIntFieldUpdate(
    service: BillService,
    isModifyBill: MutableState<Boolean>,
    tempRouteBillId: Long,
    routeBillId: MutableLongState,
    carSystemTagCarSystem: MutableState<String>,
    carSystemTagTip: MutableState<String>,
    carSystemTagClosed: MutableState<Boolean>,
    topMenuData: MutableState<List<List<BillMenuItem>>>,
    renderVersion: MutableIntState,
    event: Any,
    fieldKey: String,
    currentValue: () -> Int,
    onUpdate: (Int) -> Unit,
) {
    val currentBillId = service.bill.billId
    if (currentBillId <= 0) return
    val eventBillId = event.parseCreateEventBillId()
    if (eventBillId > 0 && eventBillId != currentBillId) return
    val map = event.asCreateEventMap()
    val rawValue = map[fieldKey].asCreateString(map["value"].asCreateString()).trim()
    // Decimal text is truncated toward zero, for example "12.7" becomes 12. Empty or non-numeric
    // text becomes 0 and replaces any nonzero current value.
    val nextValue = rawValue.toIntOrNull()
        ?: rawValue.toDoubleOrNull()?.toInt()
        ?: 0
    if (currentValue() == nextValue) return
    onUpdate(nextValue)
    service.markModified()
    setModifyBillFlag(isModifyBill, true)
    registerBillService(service, tempRouteBillId, routeBillId)
    refreshRender(service, carSystemTagCarSystem, carSystemTagTip, carSystemTagClosed, topMenuData, renderVersion)
}
