package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.wholesale.common.currentWholesaleUser
import cn.valrorio.discover.pages.discover.wholesale.common.whLong
import cn.valrorio.discover.pages.discover.wholesale.common.whText
import cn.valrorio.discover.services.WholesaleActionResult
import cn.valrorio.discover.services.WholesaleService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Subscribes to signature and order-status events while the page is shown and refreshes the order state.
fun DiscoverWholesaleOrderPageLambda62Lambda61(state: MutableState<Map<String, Any?>>, state1: MutableState<String>, state2: MutableState<Map<String, Any?>>, state3: MutableIntState, z: Boolean, scope: DisposableEffectScope): DisposableEffectResult {
    // Empty or non-map payloads are ignored, so a signature event without data changes no state
    // and does not bump the counter.
    val subscription = EventUtil.on("wholesale.signature") { any ->
        (any as? Map<String, Any?>)?.let { incoming ->
            if (incoming.isNotEmpty()) {
                DiscoverWholesaleOrderPageLambda18(state, incoming)
                DiscoverWholesaleOrderPageLambda8(state1, "待处理")
                // The order id is read back from the contract just stored; with a value of zero or
                // less the order map is left untouched.
                val l = whLong(DiscoverWholesaleOrderPageLambda17(state), "orderId")
                if (l > 0) {
                    DiscoverWholesaleOrderPageLambda11(state2, DiscoverWholesaleOrderPageLambda10(state2).toMutableMap().apply {
                        put("id", l)
                        put("orderId", l)
                    })
                }
                // Incrementing the counter gives observers a new value even when the maps compare
                // equal to before.
                val i = DiscoverWholesaleOrderPageLambda41(state3) + 1
                DiscoverWholesaleOrderPageLambda42(state3, i)
            }
        }
        Unit
    }
    val subscription2 = EventUtil.on("wholesale.order.status") { any ->
        val map = any as? Map<String, Any?>
        // A missing map or missing result still counts as completion, with an empty string stored
        // as the result.
        val s2 = map?.get("result")?.toString() ?: ""
        val mutableMap = DiscoverWholesaleOrderPageLambda10(state2).toMutableMap()
        // The flag decides which side's pair of fields is written: result and orderStatus, or
        // result2 and orderStatus2; the other pair keeps its value.
        if (z) {
            mutableMap.put("result", s2)
            mutableMap.put("orderStatus", "已完成")
        } else {
            mutableMap.put("result2", s2)
            mutableMap.put("orderStatus2", "已完成")
        }
        DiscoverWholesaleOrderPageLambda11(state2, mutableMap)
        DiscoverWholesaleOrderPageLambda8(state1, "完成")
        val i = DiscoverWholesaleOrderPageLambda41(state3) + 1
        DiscoverWholesaleOrderPageLambda42(state3, i)
    }
    // Both subscriptions are removed on dispose, so events after the page leaves do not write into
    // its state.
    return scope.onDispose {
        EventUtil.off(subscription)
        EventUtil.off(subscription2)
    }
}

/**
 * Validation runs in a fixed order so the first failing check shows its toast and stops: look-only
 * with an existing contract URL navigates at once, otherwise agreement, price and last date must
 * be filled before any network call.
 */
private fun DiscoverWholesaleOrderPageNavigateContract(onNavigate: (String, Map<String, Any?>) -> Unit, handler: Boolean, contractEffective: Boolean, completed: Boolean, scope: CoroutineScope, contract: MutableState<Map<String, Any?>>, car: MutableState<Map<String, Any?>>, agreed: MutableState<Boolean>, price: MutableState<String>, lastDate: MutableState<String>, userId: Long, type: MutableState<String>, identity: MutableState<Map<String, Any?>>, order: MutableState<Map<String, Any?>>, remarks: MutableState<String>, lookOnly: Boolean) {
    val contractUrl = whText(DiscoverWholesaleOrderPageLambda17(contract), "contractUrl")
    // Look-only mode skips the agreement, price and date checks only when a contract URL already
    // exists; without one it falls through and must pass them like a new contract.
    if (lookOnly && contractUrl.isNotBlank()) {
        onNavigate("pages/discover/wholesale/contract/contract", mapOf("type" to if (handler) "甲方" else "乙方", "contract" to DiscoverWholesaleOrderPageLambda17(contract), "car" to DiscoverWholesaleOrderPageLambda13(car), "onlyLook" to true, "download" to (contractEffective || completed)))
        return
    }
    if (!lookOnly && !DiscoverWholesaleOrderPageLambda35(agreed)) {
        Uni.showToast("请阅读并同意合同")
        return
    }
    if (DiscoverWholesaleOrderPageLambda24(price).isBlank()) {
        Uni.showToast("请填写成交价")
        return
    }
    val s = DiscoverWholesaleOrderPageLambda28(lastDate)
    if (s.isBlank()) {
        Uni.showToast("请填写最迟过户/提档日期")
        return
    }
    scope.launch {
        Uni.showLoading(if (DiscoverWholesaleOrderPageLambda7(type) == "申请") "生成订单合同..." else "获取合同...")
        // Identity is fetched only when the cached map is empty; if that fetch fails, loading is
        // hidden and no contract request is sent.
        if (DiscoverWholesaleOrderPageLambda20(identity).isEmpty() && !DiscoverWholesaleOrderPageLoadIdentity(userId, contract, car, identity)) {
            Uni.hideLoading()
            Uni.showFailToast("身份信息获取失败")
        } else {
            val map = toContractPayload(DiscoverWholesaleOrderPageLambda17(contract), DiscoverWholesaleOrderPageLambda10(order), DiscoverWholesaleOrderPageLambda13(car), DiscoverWholesaleOrderPageLambda20(identity), userId, DiscoverWholesaleOrderPageLambda24(price), DiscoverWholesaleOrderPageLambda28(lastDate), DiscoverWholesaleOrderPageLambda32(remarks), handler)
            // The contract request runs on the IO dispatcher; the loading dialog is hidden before
            // the result is handled, so both branches below leave no dialog open.
            val result = withContext(Dispatchers.IO) { WholesaleService.generateContract(map) }
            Uni.hideLoading()
            // A success flag with an empty data map is treated as failure, so the stored contract
            // is never replaced by an empty map.
            if (result.success && result.data.isNotEmpty()) {
                DiscoverWholesaleOrderPageLambda18(contract, result.data)
                onNavigate("pages/discover/wholesale/contract/contract", mapOf("type" to if (handler) "甲方" else "乙方", "contract" to result.data, "car" to DiscoverWholesaleOrderPageLambda13(car), "onlyLook" to lookOnly, "download" to (contractEffective || completed)))
            } else {
                Uni.showFailToast(result.message)
            }
        }
    }
}

/**
 * The action runs only after the user confirms the modal; the callback runs only after a
 * successful result, and a failure shows the returned message.
 */
private fun DiscoverWholesaleOrderPageExecuteAction(scope: CoroutineScope, function: () -> Unit, s: String, s1: String, function1: suspend () -> WholesaleActionResult) {
    Uni.showModal(content = s, enableCancel = true) {
        result ->
        if (result.confirm) {
            scope.launch {
                val success = function1()
                if (!success.success) {
                    Uni.showFailToast(success.message)
                } else {
                    Uni.showToast(s1)
                    function()
                }
            }
        }
    }
}

private fun DiscoverWholesaleOrderPageOpenEvaluation(function: (String, Map<String, Any?>) -> Unit, handler: Boolean, order: MutableState<Map<String, Any?>>, car: MutableState<Map<String, Any?>>, result: String) {
    function("pages/discover/wholesale/evaluation/evaluation", mapOf<String, Any?>("order" to DiscoverWholesaleOrderPageLambda10(order), "car" to DiscoverWholesaleOrderPageLambda13(car), "result" to result, "type" to "新增", "handler" to handler))
}

fun DiscoverWholesaleOrderPageOpenChat(function: (String, Map<String, Any?>) -> Unit, map: Map<String, Any?>, state: MutableState<Map<String, Any?>>) {
    function("pages/msg/chat/chat", mapOf("type" to "聊天", "applier" to currentWholesaleUser(), "target" to map, "car" to DiscoverWholesaleOrderPageLambda13(state)))
}

fun DiscoverWholesaleOrderPageLambda65Lambda64(function: (String, Map<String, Any?>) -> Unit, state: MutableState<Map<String, Any?>>, state1: MutableState<Map<String, Any?>>) {
    function("pages/discover/wholesale/books/books", DiscoverWholesaleOrderPageLambda17(state).toBooksParams(DiscoverWholesaleOrderPageLambda13(state1)))
}

fun DiscoverWholesaleOrderPageLambda67Lambda66(l: Long, state: MutableState<Map<String, Any?>>, scope: CoroutineScope, function: () -> Unit) {
    // The order map is read when the action runs after confirmation, not when this function is
    // called.
    DiscoverWholesaleOrderPageExecuteAction(scope, function, "确定撤销终止交易吗？", "已撤销") {
        WholesaleService.cancelOrder(l, DiscoverWholesaleOrderPageLambda10(state))
    }
}

fun DiscoverWholesaleOrderPageLambda69Lambda68(l: Long, state: MutableState<Map<String, Any?>>, scope: CoroutineScope, function: () -> Unit) {
    DiscoverWholesaleOrderPageExecuteAction(scope, function, "确定删除此订单吗？", "已删除") {
        WholesaleService.deleteOrder(l, DiscoverWholesaleOrderPageLambda10(state))
    }
}
