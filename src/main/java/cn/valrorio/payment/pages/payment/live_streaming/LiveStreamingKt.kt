/*
 * Handles the actions of the live-streaming payment page: it orders a payment, tracks the
 * cashier's result, starts identity authorization and shows dialogs about the status of linked Dy
 * and Ks accounts. The Compose state holders are passed in by the caller and read or written only
 * through the small accessor functions here. The callbackKey and callbackSubscription pair,
 * isPayProcessing and refreshTick form shared state. requestPayment fills that state by
 * registering a one-shot EventUtil listener before it opens the cashier. When the event arrives,
 * the listener clears the state again and bumps refreshTick after a successful payment.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.payment.models.DyAccount
import cn.valrorio.payment.models.KsAccount
import cn.valrorio.payment.models.KsParam
import cn.valrorio.payment.models.PaymentZhiboParam
import cn.valrorio.payment.models.asBool
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun noopAction() = Unit

private fun ignoreEvent(key: String, extra: Map<String, Any?>) {
}

private fun readPageLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writePageLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readButtonConfig(state: MutableState<LiveButtonConfig>): LiveButtonConfig = state.value

internal fun readZhiboParam(state: MutableState<PaymentZhiboParam>): PaymentZhiboParam = state.value

internal fun readKsParam(state: MutableState<KsParam>): KsParam = state.value

internal fun readDyAccounts(state: MutableState<List<DyAccount>>): List<DyAccount> = state.value

internal fun readKsAccounts(state: MutableState<List<KsAccount>>): List<KsAccount> = state.value

private fun readPayTypeLabel(state: MutableState<String>): String = state.value

private fun readCallbackKey(state: MutableState<String>): String = state.value

private fun readCallbackSubscription(state: MutableState<String>): String = state.value

private fun writeCallbackKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCallbackSubscription(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPayProcessing(state: MutableState<Boolean>): Boolean = state.value

private fun writePayProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefreshTick(state: MutableIntState): Int = state.intValue

private fun writeRefreshTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Returns early when no key is stored, so calling this again after a cleanup does nothing. A blank
 * subscription is passed to EventUtil.off as null rather than as an empty string. Both values are
 * then cleared, so the next registration starts from an empty pair.
 */
internal fun unregisterPaymentCallback(
    callbackKey: MutableState<String>,
    callbackSubscription: MutableState<String>
) {
    if (readCallbackKey(callbackKey).isBlank()) return
    EventUtil.off(readCallbackKey(callbackKey), readCallbackSubscription(callbackSubscription).ifBlank { null })
    writeCallbackKey(callbackKey, "")
    writeCallbackSubscription(callbackSubscription, "")
}

/**
 * Bumps the counter so that readers of refreshTick see a new value; for example, 3 becomes 4. The
 * arithmetic is plain Int addition.
 */
internal fun refreshAll(refreshTick: MutableIntState) {
    writeRefreshTick(refreshTick, readRefreshTick(refreshTick) + 1)
}

/**
 * Drops any earlier listener first, so only one payment callback is tracked at a time. It stores
 * the id as the key, marks processing as true and keeps the subscription value that EventUtil.on
 * returns for the later off call.
 */
private fun registerPaymentCallback(
    callbackKey: MutableState<String>,
    callbackSubscription: MutableState<String>,
    isPayProcessing: MutableState<Boolean>,
    refreshTick: MutableIntState,
    id: String
) {
    unregisterPaymentCallback(callbackKey, callbackSubscription)
    writeCallbackKey(callbackKey, id)
    writePayProcessing(isPayProcessing, true)
    writeCallbackSubscription(callbackSubscription, EventUtil.on(id) { data ->
        val payload = asMap(data) ?: emptyMap()
        val tradeStatusText = asText(payload["tradeStatus"])
        // A refresh is triggered when the success flag is set or when the trade status text
        // matches the completed label.
        if (asBool(payload["success"]) || tradeStatusText == "已完成") {
            refreshAll(refreshTick)
        }
        // This runs whatever the outcome, so a failed payment also ends processing. The unregister
        // step that follows makes the listener handle a single event.
        writePayProcessing(isPayProcessing, false)
        unregisterPaymentCallback(callbackKey, callbackSubscription)
    })
}

internal fun goService(navigate: (String, Map<String, Any>) -> Unit) {
    navigate("pages/user/services/services", emptyMap())
}

/**
 * Opens the services page only when the user pressed confirm; cancelling does nothing.
 */
private fun onKsInfoConfirmService(navigate: (String, Map<String, Any>) -> Unit, result: UniShowModalResult) {
    if (result.confirm) {
        goService(navigate)
    }
}

private fun onKsInfoConfirmRebind(navigate: (String, Map<String, Any>) -> Unit, data: KsAccount, result: UniShowModalResult) {
    if (result.confirm) {
        // Reopens the Ks binding page and passes the existing account under the key info.
        navigate("pages/payment/live-streaming/ksInfo", mapOf("info" to data.toRouteMap()))
    }
}

/**
 * Type 0 returns the stored zhibo parameters as they are. Any other type builds a new
 * PaymentZhiboParam and copies status, payId, zhiboId, price, name and endTime from the Ks state.
 */
private fun currentParam(
    type: Int,
    zhiboParam: MutableState<PaymentZhiboParam>,
    ksParam: MutableState<KsParam>
): PaymentZhiboParam {
    if (type == 0) return readZhiboParam(zhiboParam)
    // Any other type is served from the Kuaishou parameters
    return PaymentZhiboParam(
        status = readKsParam(ksParam).status,
        payId = readKsParam(ksParam).payId,
        zhiboId = readKsParam(ksParam).zhiboId,
        price = readKsParam(ksParam).price,
        name = readKsParam(ksParam).name,
        endTime = readKsParam(ksParam).endTime
    )
}

internal fun requestPayment(
    scope: CoroutineScope,
    type: Int,
    zhiboParam: MutableState<PaymentZhiboParam>,
    ksParam: MutableState<KsParam>,
    navigate: (String, Map<String, Any>) -> Unit,
    callbackKey: MutableState<String>,
    callbackSubscription: MutableState<String>,
    isPayProcessing: MutableState<Boolean>,
    refreshTick: MutableIntState
) {
    val param = currentParam(type, zhiboParam, ksParam)
    // A runtime user id of 0 or below shows a toast, and no order is requested.
    if (getUserService().getRuntimeUserId() <= 0L) {
        Uni.showToast("用户信息异常，请重新登录")
        return
    }

    scope.launch {
        Uni.showLoading()
        // Loading is hidden before the null check so both outcomes dismiss it, and also when the
        // request ends with an exception.
        val order = try {
            withContext(Dispatchers.IO) {
                requestZhiboOrder(param)
            }
        } finally {
            Uni.hideLoading()
        }

        // A null order shows an informational dialog and ends the coroutine. No callback is
        // registered in that case, so isPayProcessing stays unchanged.
        if (order == null) {
            Uni.showModal(
                title = "提示",
                content = "获取订单信息失败",
                showCancel = true,
                cancelText = "取消",
                confirmText = "知道了"
            )
            return@launch
        }

        // The listener is registered before navigating, so it already exists when the cashier page
        // receives the callbackId.
        val id = buildPaymentCallbackId()
        registerPaymentCallback(callbackKey, callbackSubscription, isPayProcessing, refreshTick, id)

        navigate(
            "pages/payment/cashier/cashier",
            mapOf(
                "type" to "ZHIBO",
                "order" to order.toRouteMap(),
                "callbackId" to id
            )
        )
    }
}

/**
 * Fetches the authorization response on the IO dispatcher; a null response becomes an empty map
 * through orEmpty. Loading is dismissed in finally, as in requestPayment.
 */
internal fun identityAuth(scope: CoroutineScope, navigate: (String, Map<String, Any>) -> Unit) {
    scope.launch {
        Uni.showLoading()
        val response = try {
            withContext(Dispatchers.IO) {
                fetchPersonalAuthUrl().orEmpty()
            }
        } finally {
            Uni.hideLoading()
        }

        val code = asInt(response["code"], asInt(response["status"]))
        // Only 200 continues. Any other value shows the response's msg text or a generic failure
        // message.
        if (code != 200) {
            Uni.showFailToast(asText(response["msg"], "操作失败"))
            return@launch
        }

        // The data field is turned into a URI, and a blank result is reported as an invalid link
        // instead of being navigated to.
        val uri = resolveContractAuthUri(response["data"])
        if (uri.isBlank()) {
            Uni.showFailToast("授权链接无效")
            return@launch
        }

        navigate("pages/book/contract/setting/info/auth/auth", mapOf("uri" to uri))
    }
}

/**
 * A missing account or status opens an empty Dy binding form. Status 0 shows a pending notice with
 * an option to contact support, and status 2 shows the failure reason with a rebind option. Any
 * other status value, such as 1, does nothing.
 */
internal fun onDyInfo(data: DyAccount?, navigate: (String, Map<String, Any>) -> Unit) {
    val status = data?.status
    if (data == null || status == null) {
        navigate("pages/payment/live-streaming/dyInfo", emptyMap())
        return
    }

    if (status == 0) {
        Uni.showModal(
            title = "提示",
            content = "您提交的抖音账号正在等待抖音官方审核中，抖音官方审核一般需要3个工作日左右（期间无法催审），请持续关注您抖音账号的“消息”里“服务通知”，如果收到“服务通知”了，请及时点进去再点击“同意”就绑定成功了；绑定成功之后即可按直播挂载流程挂载车辆；如果还有其他疑问请咨询蓝帆客服。",
            showCancel = true,
            cancelText = "取消",
            confirmText = "联系客服",
            success = { result ->
                if (result.confirm) {
                    goService(navigate)
                }
            }
        )
        return
    }

    if (status == 2) {
        Uni.showModal(
            title = "失败原因",
            content = data.reason.takeIf { it.isNotBlank() } ?: "无",
            showCancel = true,
            cancelText = "取消",
            confirmText = "重新绑定",
            success = { result ->
                if (result.confirm) {
                    navigate(
                        "pages/payment/live-streaming/dyInfo",
                        mapOf("info" to data.toRouteMap())
                    )
                }
            }
        )
    }
}

/**
 * Follows the same status rules as onDyInfo for Ks accounts, but sends the confirm handling to
 * onKsInfoConfirmService and onKsInfoConfirmRebind.
 */
internal fun onKsInfo(data: KsAccount?, navigate: (String, Map<String, Any>) -> Unit) {
    val status = data?.status
    if (data == null || status == null) {
        navigate("pages/payment/live-streaming/ksInfo", emptyMap())
        return
    }

    if (status == 0) {
        Uni.showModal(
            title = "提示",
            content = "您提交的快手账号正在审核开通中，工作日期间一般需要2个小时左右对接开通好，最迟24小时内开通好，请耐心等待并稍后查看，如有其他疑问也可以随时联系客服咨询。",
            showCancel = true,
            cancelText = "取消",
            confirmText = "联系客服",
            success = { result -> onKsInfoConfirmService(navigate, result) }
        )
        return
    }

    if (status == 2) {
        Uni.showModal(
            title = "失败原因",
            content = data.reason.takeIf { it.isNotBlank() } ?: "无",
            showCancel = true,
            cancelText = "取消",
            confirmText = "重新绑定",
            success = { result -> onKsInfoConfirmRebind(navigate, data, result) }
        )
    }
}
