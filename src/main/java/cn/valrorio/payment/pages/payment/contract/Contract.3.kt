package cn.valrorio.payment.pages.payment.contract

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.components.payfor.PayForOptions
import cn.valrorio.payment.models.CashierOrderInfo
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.ContractOmitSetting
import cn.valrorio.payment.models.PayForType
import cn.valrorio.payment.services.getPaymentService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val logger = Logger("PaymentContract")


/**
 * [交互处理] 未同意协议时抖动协议勾选区域
 */
private fun ContractPage_runAgreeShake(
    scope: CoroutineScope,
    agreeDurationState: MutableIntState,
    agreeXState: MutableFloatState
) {
    // Runs in its own coroutine so the caller returns at once; repeated taps launch overlapping
    // shakes that write the same two states.
    scope.launch {
        val xs = listOf(10f, -10f, 8f, -8f, 6f, -6f, 3f, -3f, 0f)
        val durations = listOf(100, 100, 80, 80, 50, 50, 20, 20, 10)
        // Each step sets the animation duration before the new offset, then waits that long, so
        // one swing finishes before the next starts. The offsets shrink to settle on 0f, and the
        // whole shake takes 510 ms.
        xs.forEachIndexed { index, value ->
            ContractPage_lambda_38(agreeDurationState, durations[index])
            ContractPage_lambda_35(agreeXState, value)
            delay(durations[index].toLong())
        }
    }
}

/**
 * [页面操作] 显示订单获取失败弹窗
 */
private fun ContractPage_showOrderFailedAlert() {
    Uni.showModal(title = "提示", content = "获取订单信息失败", showCancel = false, confirmText = "知道了")
}

/**
 * [网络请求] 创建电子合同支付订单
 */
private fun ContractPage_createContractOrder(
    scope: CoroutineScope,
    payerIdState: MutableLongState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    orderState: MutableState<CashierOrderInfo?>,
    tradeStatusState: MutableState<String>,
    paymentCallbackIdState: MutableState<String?>,
    pendingPaymentState: MutableState<Boolean>,
    target: Long,
    targetId: Long,
    remainingCountState: MutableIntState,
    omitsState: MutableState<List<ContractOmitSetting>>,
    operatorUserId: Long,
    item: ContractItem
) {
    // A payer id that is not positive falls back to the runtime user, so a zero or unset payer
    // state still pays as the signed-in account.
    val currentUserId = ContractPage_lambda_7(payerIdState).takeIf { it > 0L } ?: getUserService().getRuntimeUserId()
    // Both ids must be positive before any request goes out; otherwise the user is only told to
    // sign in again.
    if (currentUserId <= 0L || operatorUserId <= 0L) {
        Uni.showFailToast("账号信息异常，请重新登录后重试")
        return
    }
    scope.launch {
        try {
            Uni.showLoading()
            val order = getPaymentService().unifiedContractOrder(
                currentUserId,
                operatorUserId,
                item
            )
            // Loading is hidden on both the null path and the exception path, so the spinner never
            // stays up after a failed request.
            Uni.hideLoading()
            if (order == null) {
                ContractPage_showOrderFailedAlert()
                return@launch
            }
            // Order and status are stored before the callback is registered, so whatever the
            // callback reads already refers to this order.
            ContractPage_lambda_32(orderState, order)
            ContractPage_lambda_29(tradeStatusState, "待付款")
            // The callback is registered under this id before navigating, and the same id travels
            // to the cashier page in the route map.
            val paymentCallbackId = buildPaymentCallbackId()
            ContractPage_registerPaymentCallback(
                paymentCallbackIdState,
                pendingPaymentState,
                tradeStatusState,
                orderState,
                target,
                scope,
                targetId,
                remainingCountState,
                omitsState,
                paymentCallbackId
            )
            onNavigate(
                "pages/payment/cashier/cashier",
                mapOf(
                    "type" to "CONTRACT",
                    "order" to order.toRouteMap(),
                    "callbackId" to paymentCallbackId
                )
            )
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[PaymentContract] requestH5Payment error", e.message)
            ContractPage_showOrderFailedAlert()
        }
    }
}

/**
 * [交互处理] 发起电子合同支付请求
 */
private fun ContractPage_requestH5Payment(
    target: Long,
    targetId: Long,
    itemsState: MutableState<List<ContractItem>>,
    selectedIndexState: MutableIntState,
    agreedState: MutableState<Boolean>,
    scope: CoroutineScope,
    agreeDurationState: MutableIntState,
    agreeXState: MutableFloatState,
    payerIdState: MutableLongState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    orderState: MutableState<CashierOrderInfo?>,
    tradeStatusState: MutableState<String>,
    paymentCallbackIdState: MutableState<String?>,
    pendingPaymentState: MutableState<Boolean>,
    remainingCountState: MutableIntState,
    omitsState: MutableState<List<ContractOmitSetting>>,
    payForOptionsState: MutableState<PayForOptions?>,
    payForOpenState: MutableState<Boolean>
) {
    // With no selected item nothing happens at all, not even the agreement check.
    val item = ContractPage_selectedItem(itemsState, selectedIndexState) ?: return
    if (!ContractPage_lambda_25(agreedState)) {
        ContractPage_runAgreeShake(scope, agreeDurationState, agreeXState)
        Uni.showToast("请阅读并同意服务协议")
        return
    }
    // The order is not created here. It is created only after a payer is chosen in the pay-for
    // panel, and that selection's user becomes the operator.
    ContractPage_lambda_50(
        payForOptionsState,
        PayForOptions(
            target,
            targetId,
            item.contractId,
            PayForType.CONTRACT,
            { selection ->
                ContractPage_createContractOrder(
                    scope = scope,
                    payerIdState = payerIdState,
                    onNavigate = onNavigate,
                    orderState = orderState,
                    tradeStatusState = tradeStatusState,
                    paymentCallbackIdState = paymentCallbackIdState,
                    pendingPaymentState = pendingPaymentState,
                    target = target,
                    targetId = targetId,
                    remainingCountState = remainingCountState,
                    omitsState = omitsState,
                    operatorUserId = selection.userId,
                    item = item
                )
            }
        )
    )
    ContractPage_lambda_47(payForOpenState, true)
}
