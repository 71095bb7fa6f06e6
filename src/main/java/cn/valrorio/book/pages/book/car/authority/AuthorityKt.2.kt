package cn.valrorio.book.pages.book.car.authority

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.billService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarAuthority")

// Writes the saved authority into the bill data, updates the route state and refreshes the bill.
private suspend fun syncSavedAuthority(
    routeState: MutableState<AuthorityRouteState>,
    authorityMap: Map<String, Any?>,
    fallbackBillData: Map<String, Any?>? = null
) {
    // When fallbackBillData is given it is used in place of the route state's bill data, not
    // merged with it.
    val sourceBillData = fallbackBillData ?: routeState.value.billData
    val updatedBillData = sourceBillData?.toMutableMap()?.apply {
        put("billAuthority", authorityMap)
    }
    // Falls back to the route state's billId when the bill data is absent or has none.
    val billId = asLong(updatedBillData?.get("billId"), routeState.value.billId)
    if (updatedBillData != null) {
        routeState.value = routeState.value.copy(
            carSystem = asString(updatedBillData["carSystem"], routeState.value.carSystem),
            billId = billId,
            billData = updatedBillData
        )
        // Only a "已售" status goes to the sold list; any other or missing status is treated as
        // stock.
        if (asString(updatedBillData["saleStatus"]) == "已售") {
            billRefreshService.uptBillSold(updatedBillData)
        } else {
            billRefreshService.uptBillStock(updatedBillData)
        }
        if (billId > 0) {
            billRefreshService.refreshBill(billId)
        }
    }
    // Without a positive id the route state may still be updated above, but no detail reload or
    // event follows.
    if (billId <= 0) return
    val refreshBillService: BillService = serviceRegistry.getBillService(billId)
        ?: serviceRegistry.getBillService(routeState.value.billId)
        ?: billService
    withContext(Dispatchers.IO) {
        refreshBillService.getBillDetail(billId, userService.getUser().userId, getBookId(routeState))
    }
    // Registered under the resolved billId so later lookups by this id find the same service.
    serviceRegistry.setBillService(billId, refreshBillService)
    // The timestamp token makes each event payload distinct.
    EventUtil.fire("refreshBill", mapOf("billId" to billId, "force" to true, "token" to System.currentTimeMillis()))
}

private fun applyDefaultAndAll(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    routeState: MutableState<AuthorityRouteState>,
    latestOnBack: State<() -> Unit>,
    authority: Map<String, Any?>,
    delta: Int
) {
    scope.launch {
        setSaving(saving, true)
        Uni.showLoading("正在设置...")
        try {
            // The all-bills update runs only after the default is saved; a false result from
            // either step stops the chain.
            if (!updateDefaultAuthority(routeState, authority)) {
                Uni.hideLoading()
                return@launch
            }

            if (!updateAllBillAuthority(routeState, null)) {
                Uni.hideLoading()
                return@launch
            }
            Uni.hideLoading()
            Uni.showSuccessToast("设置成功")
            finishAfterSuccess(scope, latestOnBack, delta)
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[CarAuthority] applyDefaultAndAll error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        } finally {
            // Runs on every exit, including the early returns, so saving never stays true.
            setSaving(saving, false)
        }
    }
}
