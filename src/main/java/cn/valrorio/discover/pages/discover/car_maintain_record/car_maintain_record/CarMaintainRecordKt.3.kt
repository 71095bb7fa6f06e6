package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("CarMaintainRecord")

// Creates the payment order for the selected maintenance package and opens the cashier page.
private fun requestPaymentForQuery(
    scope: CoroutineScope,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    vin: MutableState<String>,
    pkg: MutableState<MaintainRecordPkg>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    board: MutableState<String>,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    isQuery: MutableState<Boolean>,
    index: Int,
) {
    scope.launch {
        // A non-positive userId counts as user data not yet loaded, so no order is requested until
        // it is.
        if (userService.user.userId <= 0L) {
            Uni.showFailToast("用户信息未加载完成，请稍后再试")
            return@launch
        }
        // Package items are fetched only when none are cached; otherwise the cached list is
        // reused.
        if (payItemsValue(payItems).isEmpty()) {
            val bookId = bookService.bookId
            setPayItems(payItems, fetchMaintainRecordItems(bookId))
        }
        // The index is clamped into the list's range, e.g. size 3 with index 5 gives 2, and index
        // -1 gives 0. An empty list gives 0 here, and every lookup below then yields null.
        val itemIndex = index.coerceIn(0, (payItemsValue(payItems).size - 1).coerceAtLeast(0))
        val selected = payItemsValue(payItems).getOrNull(itemIndex)
            ?: payItemsValue(payItems).getOrNull(1)
            ?: payItemsValue(payItems).firstOrNull()
        val maintainItemId = selected?.maintainId ?: ""
        // Without a selected item, the amount falls back to the current price.
        val maintainAmount = if (selected != null) selected.money else priceValue(price).toDouble()
        // A blank item id or a non-positive amount stops here, before any order request is sent.
        if (maintainItemId.isBlank() || maintainAmount <= 0.0) {
            Uni.showModal(
                message = "暂未获取到可购买套餐，请稍后重试",
                showCancel = false,
                confirmText = "确定",
            )
            return@launch
        }
        try {
            Uni.showLoading()
            // The order request runs on the IO dispatcher. The rest of this coroutine stays on the
            // scope's own context.
            val orderResponse: Map<String, Any?> = withContext(Dispatchers.IO) {
                requestOrderResponse(maintainItemId, maintainAmount)
            }
            // Loading is hidden here on success and in the catch block on failure, so the spinner
            // never stays up.
            Uni.hideLoading()
            val orderData = orderResponse["data"].asMap()
            // A code other than 200, or a missing data map, shows the server's msg, or a default
            // message when msg is absent.
            if (orderResponse.responseCode() != 200 || orderData == null) {
                Uni.showModal(
                    message = orderResponse["msg"].asText("获取订单信息失败"),
                    showCancel = false,
                    confirmText = "确定",
                )
                return@launch
            }
            // The order carries the amount of the selected item, not the server's figure.
            val maintainOrder = MaintainRecordOrder(orderData, maintainAmount)
            val callbackId = buildPaymentCallbackId()
            setOrder(order, maintainOrder)
            setTradeStatus(tradeStatus, "待付款")
            setToBuy(toBuy, true)
            // The callback is registered before navigating, so the callbackId passed to the
            // cashier page already has a handler.
            registerPaymentCallback(
                paymentCallbackId = paymentCallbackId,
                tradeStatus = tradeStatus,
                order = order,
                toBuy = toBuy,
                vin = vin,
                pkg = pkg,
                carOwner = carOwner,
                carOwnerId = carOwnerId,
                licensePlate = licensePlate,
                drivingLicense = drivingLicense,
                licenseInfo = licenseInfo,
                eventName = eventName,
                onNavigate = onNavigate,
                returnStateKey = returnStateKey,
                scrollState = scrollState,
                recordStatus = recordStatus,
                price = price,
                board = board,
                licenseVin = licenseVin,
                userIsAgree = userIsAgree,
                rotateAngle = rotateAngle,
                isVinVerify = isVinVerify,
                showVinKeyboard = showVinKeyboard,
                isCursor = isCursor,
                payItems = payItems,
                hasVipDiscount = hasVipDiscount,
                privilegeLoaded = privilegeLoaded,
                vinHistory = vinHistory,
                isQuery = isQuery,
                callbackId = callbackId,
            )
            navigateToChild(
                onNavigate = onNavigate,
                route = "pages/payment/cashier/cashier",
                params = mapOf(
                    "order" to maintainOrder.toRouteMap(),
                    "type" to "MAINTAIN_RECORD",
                    "callbackId" to callbackId,
                ),
                returnStateKey = returnStateKey,
                scrollState = scrollState,
                recordStatus = recordStatus,
                pkg = pkg,
                carOwner = carOwner,
                carOwnerId = carOwnerId,
                price = price,
                board = board,
                drivingLicense = drivingLicense,
                vin = vin,
                licenseVin = licenseVin,
                licensePlate = licensePlate,
                licenseInfo = licenseInfo,
                eventName = eventName,
                userIsAgree = userIsAgree,
                rotateAngle = rotateAngle,
                isVinVerify = isVinVerify,
                showVinKeyboard = showVinKeyboard,
                isCursor = isCursor,
                payItems = payItems,
                hasVipDiscount = hasVipDiscount,
                privilegeLoaded = privilegeLoaded,
                vinHistory = vinHistory,
            )
        } catch (e: Exception) {
            Uni.hideLoading()
            // Only the message is logged, not the full exception.
            logger.error("[CarMaintainRecord] requestPaymentForQuery error", e.message)
            Uni.showModal(
                message = "获取订单信息失败",
                showCancel = false,
                confirmText = "确定",
            )
        }
    }
}
