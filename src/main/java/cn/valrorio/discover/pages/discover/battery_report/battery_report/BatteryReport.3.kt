package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Background work for reloading report data, cancelling a pending order, and checking
// whether a payment is needed before navigating on.
val logger = Logger("DiscoverBatteryReport")

private fun CoroutineScope.reloadData(
    config: MutableState<BatterySystemConfig>,
    batteryItems: MutableState<List<BatteryPayItem>>,
    scanFee: MutableState<Double>,
    currentPkg: MutableState<DiscoverBatteryPkg>
) {
    launch {
        refreshConfig(config)
        // A config load failure is only logged, so items, price and package still load; errors
        // from those fetches are not caught here.
        try {
            withContext(Dispatchers.IO) { loadConfigInBackground() }
        } catch (error: Exception) {
            logger.warn("[BatteryReport] initConfig error", error.message)
        }
        val bookId = getBookService().bookId
        val items = fetchBatteryItems()
        setBatteryItems(batteryItems, items)
        // Uses the second item when there is one, else the first; with no items this is null and
        // the fee stays at its current value.
        val scanItem = items.getOrNull(1) ?: items.firstOrNull()
        setPrice(scanFee, fetchBatteryPrice(scanItem?.money ?: priceOf(scanFee)))
        setPkg(currentPkg, fetchBatteryPkg(bookId))
    }
}


fun CoroutineScope.checkIfNeedPay(
    currentPkg: MutableState<DiscoverBatteryPkg>,
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    onNavigate: (String, Map<String, Any>) -> Unit,
    rotate: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVirtualDrawerKeyboard: MutableState<Boolean>,
    isHideDrawerCursor: MutableState<Boolean>,
    isQueryStatus: MutableState<Boolean>,
    batteryItems: MutableState<List<BatteryPayItem>>,
    scanFee: MutableState<Double>,
    payment: MutableState<DiscoverBatteryOrder>,
    isToBuy: MutableState<Boolean>,
    tradeStatus: MutableState<String>,
    paymentCallbackId: MutableState<String>
) {
    launch {
        try {
            Uni.showLoading()
            // With no packages the book id is 0; the same rule is applied again for the report
            // query.
            val bookId = if (pkgOf(currentPkg).count == 0) 0L else activeBookId(currentPkg)
            val isBuy = fetchIfBuy(bookId)
            Uni.hideLoading()

            if (isBuy) {
                queryBatteryReport(
                    vinOf(vin),
                    drivingLicenseOf(drivingLicense),
                    if (pkgOf(currentPkg).count == 0) 0L else activeBookId(currentPkg),
                    { payload -> openDetails(onNavigate, payload) },
                    { resetForm(vin, drivingLicense, rotate, isVinVerify, showVirtualDrawerKeyboard, isHideDrawerCursor) },
                    { setQuery(isQueryStatus, it) }
                )
            } else {
                val items = batteryItemsOf(batteryItems)
                // Same item choice as in reloadData, so the order uses the price shown on screen.
                val item = items.getOrNull(1) ?: items.firstOrNull()
                val fallbackPrice = priceOf(scanFee)
                requestUnifiedBatteryOrder(item, fallbackPrice) { order, callbackId ->
                    setOrder(payment, order)
                    setToBuy(isToBuy, true)
                    setTradeStatus(tradeStatus, "待付款")
                    // The callback runs in the caller's scope, not in the launched coroutine.
                    registerPaymentCallback(
                        paymentCallbackId, this@checkIfNeedPay, tradeStatus, payment, isToBuy, vin,
                        drivingLicense, currentPkg, onNavigate, rotate, isVinVerify,
                        showVirtualDrawerKeyboard, isHideDrawerCursor, isQueryStatus, callbackId
                    )
                    onNavigate("pages/payment/cashier/cashier", mapOf(
                        "type" to "BATTERY",
                        "order" to order.toRouteMap(),
                        "callbackId" to callbackId
                    ))
                }
            }
        } catch (e: Exception) {
            // If fetchIfBuy throws, the hideLoading call above is skipped, so the loading
            // indicator is hidden here.
            Uni.hideLoading()
            logger.error("[BatteryReport] checkIfNeedPay error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}


fun CoroutineScope.cancelPendingOrder(payment: MutableState<DiscoverBatteryOrder>) {
    // The order is read before launching, so a later change to payment does not affect which id is
    // cancelled.
    val order = orderOf(payment)
    // An id of zero or less means there is no pending order, so nothing is launched.
    if (order.id <= 0L) return
    launch {
        cancelBatteryOrder(order.id)
        // Cleared only after the cancel call returns; if it throws, the order is kept.
        setOrder(payment, DiscoverBatteryOrder())
    }
}
