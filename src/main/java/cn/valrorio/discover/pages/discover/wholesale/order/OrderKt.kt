/*
 * Runs the wholesale order screen. It renders the order, shows the actions allowed in its state,
 * sends confirmed actions to wholesaleService and opens other pages through an onNavigate callback
 * that takes a route and a map of arguments. All data lives in loosely typed string-keyed maps
 * held in MutableState objects owned by the caller. Event handlers, click handlers and coroutine
 * results all write into these holders, and the composable reads them, so any write redraws the
 * screen. The event subscriptions must be made inside a DisposableEffect so that the returned
 * onDispose removes both listeners when the page leaves.
 */
package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.pages.discover.citywide.common.currentCitywideUser
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.services.WholesaleActionResult
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeCarCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeUserCard
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed

/**
 * Alias used by the contract, books and action helpers for the untyped maps the service and page
 * routes exchange.
 */
internal typealias OrderMap = Map<String, Any?>

// Subscribes to signature and order-status events while the page is shown and refreshes the order state.
fun DiscoverWholesaleOrderPageSubscribeEvents(state: MutableState<Map<String, Any?>>, state1: MutableState<String>, state2: MutableState<Map<String, Any?>>, state3: MutableIntState, z: Boolean, scope: DisposableEffectScope): DisposableEffectResult {
    // Payloads that are not a map, or are an empty map, are ignored entirely, so none of the
    // states below change.
    val subscription = EventUtil.on("wholesale.signature") { any ->
        (any as? Map<String, Any?>)?.let { incoming ->
            if (incoming.isNotEmpty()) {
                // The incoming map replaces the whole state value rather than being merged into
                // it.
                state.value = incoming
                state1.value = "待处理"
                val l = state.value.cwLong("orderId")
                // The order map gets the new id under both "id" and "orderId", and only when it is
                // positive, so a payload without an order id keeps the existing ids.
                if (l > 0) {
                    state2.value = state2.value.toMutableMap().apply {
                        put("id", l)
                        put("orderId", l)
                    }
                }
                // Bumping the counter tells whatever observes state3 that a signature arrived.
                // This happens even when no id was copied.
                val i = state3.intValue + 1
                state3.intValue = i
            }
        }
        Unit
    }
    val subscription2 = EventUtil.on("wholesale.order.status") { any ->
        val map = any as? Map<String, Any?>
        // A missing payload, a non-map payload or a missing "result" key all produce an empty
        // result string rather than skipping the update.
        val s2 = map?.get("result")?.toString() ?: ""
        val mutableMap = state2.value.toMutableMap()
        // z picks which party's key pair is written: "result"/"orderStatus" when true,
        // "result2"/"orderStatus2" when false. The other pair is left as it was.
        if (z) {
            mutableMap.put("result", s2)
            mutableMap.put("orderStatus", "已完成")
        } else {
            mutableMap.put("result2", s2)
            mutableMap.put("orderStatus2", "已完成")
        }
        // The map is copied and then reassigned instead of being mutated in place, so the
        // MutableState sees a new value and recomposes.
        state2.value = mutableMap
        state1.value = "完成"
        val i = state3.intValue + 1
        state3.intValue = i
    }
    // Both listeners are removed together. Dropping this result would leave handlers writing into
    // states of a page that is gone.
    return scope.onDispose {
        EventUtil.off(subscription)
        EventUtil.off(subscription2)
    }
}

/**
 * Validates the form and then opens the contract page, either directly when only viewing an
 * existing contract or after fetching a freshly built contract from the service.
 */
private fun DiscoverWholesaleOrderPageNavigateContract(onNavigate: (String, Map<String, Any?>) -> Unit, handler: Boolean, contractEffective: Boolean, completed: Boolean, scope: CoroutineScope, contract: MutableState<Map<String, Any?>>, car: MutableState<Map<String, Any?>>, agreed: MutableState<Boolean>, price: MutableState<String>, lastDate: MutableState<String>, userId: Long, type: MutableState<String>, identity: MutableState<Map<String, Any?>>, order: MutableState<Map<String, Any?>>, remarks: MutableState<String>, lookOnly: Boolean) {
    val contractUrl = contract.value.cwText("contractUrl")
    // The shortcut needs both view-only mode and a stored contract URL. In view-only mode with a
    // blank URL, the agreement check is skipped but price and date are still required and a
    // contract is fetched.
    if (lookOnly && contractUrl.isNotBlank()) {
        // "download" is true when either contractEffective or completed is true.
        onNavigate("pages/discover/wholesale/contract/contract", mapOf("type" to if (handler) "甲方" else "乙方", "contract" to contract.value, "car" to car.value, "onlyLook" to true, "download" to (contractEffective || completed)))
        return
    }
    // Agreement is checked only when signing. The checks run in this order and the first one that
    // fails shows its toast and stops.
    if (!lookOnly && !agreed.value) {
        Uni.showToast("请阅读并同意合同")
        return
    }
    if (price.value.isBlank()) {
        Uni.showToast("请填写成交价")
        return
    }
    val s = lastDate.value
    if (s.isBlank()) {
        Uni.showToast("请填写最迟过户/提档日期")
        return
    }
    scope.launch {
        Uni.showLoading(if (type.value == "申请") "生成订单合同..." else "获取合同...")
        // The identity is loaded only when none is cached. If it is already present, loadIdentity
        // is not called at all because of the short-circuit.
        if (identity.value.isEmpty() && !loadIdentity(userId, contract, car, identity)) {
            Uni.hideLoading()
            Uni.showFailToast("身份信息获取失败")
        } else {
            // The payload is built from the current contract state, so a contract returned by an
            // earlier call becomes the base for the next one.
            val map = contract.value.toContractPayload(order.value, car.value, identity.value, userId, price.value, lastDate.value, remarks.value, handler)
            // Only the service call moves to the IO dispatcher. Loading, toasts and state writes
            // run back on the launching scope's context.
            val result = withContext(Dispatchers.IO) { wholesaleService.getContract(map) }
            Uni.hideLoading()
            // A successful result with empty data is treated as a failure and shows
            // result.message.
            if (result.success && result.data.isNotEmpty()) {
                // The contract state is updated before navigating, so the page and any later
                // payload both use the server's contract.
                contract.value = result.data
                onNavigate("pages/discover/wholesale/contract/contract", mapOf("type" to if (handler) "甲方" else "乙方", "contract" to result.data, "car" to car.value, "onlyLook" to lookOnly, "download" to (contractEffective || completed)))
            } else {
                Uni.showFailToast(result.message)
            }
        }
    }
}

/**
 * Shared confirm-then-run flow: show a modal with prompt s, and only if confirmed run the suspend
 * action. On failure it shows the service message. On success it shows s1 and then calls function.
 * Cancelling the modal does nothing.
 */
private fun DiscoverWholesaleOrderPageExecuteAction(scope: CoroutineScope, function: () -> Unit, s: String, s1: String, function1: suspend () -> WholesaleActionResult) {
    Uni.showModal(content = s, showCancel = true) {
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
    // The evaluation page always opens with type "新增". result is "成功" or "失败" depending on which
    // bottom button was pressed.
    function("pages/discover/wholesale/evaluation/evaluation", mapOf<String, Any?>("order" to order.value, "car" to car.value, "result" to result, "type" to "新增", "handler" to handler))
}

fun DiscoverWholesaleOrderPageOpenChat(function: (String, Map<String, Any?>) -> Unit, map: Map<String, Any?>, state: MutableState<Map<String, Any?>>) {
    // The current citywide user is sent as the applier and the given map as the chat target,
    // together with the car held in state.
    function("pages/msg/chat/chat", mapOf("type" to "聊天", "applier" to currentCitywideUser(), "target" to map, "car" to state.value))
}

fun DiscoverWholesaleOrderPageSendCarToBooks(function: (String, Map<String, Any?>) -> Unit, state: MutableState<Map<String, Any?>>, state1: MutableState<Map<String, Any?>>) {
    // state holds the contract that becomes the books owner data, and state1 is passed through
    // unchanged as the bill.
    function("pages/discover/wholesale/books/books", state.value.toBooksParams(state1.value))
}

fun DiscoverWholesaleOrderPageCancelOrder(l: Long, state: MutableState<Map<String, Any?>>, scope: CoroutineScope, function: () -> Unit) {
    DiscoverWholesaleOrderPageExecuteAction(scope, function, "确定撤销终止交易吗？", "已撤销") {
        // The order id is looked up the same way as in delete and in the bottom-bar cancel
        // buttons, so all of them send the same id for a given order.
        wholesaleService.cancelOrder(l, state.value.cwLong("id", state.value.cwLong("orderId")))
    }
}

fun DiscoverWholesaleOrderPageDeleteOrder(l: Long, state: MutableState<Map<String, Any?>>, scope: CoroutineScope, function: () -> Unit) {
    DiscoverWholesaleOrderPageExecuteAction(scope, function, "确定删除此订单吗？", "已删除") {
        wholesaleService.deleteOrder(l, state.value.cwLong("id", state.value.cwLong("orderId")))
    }
}

/**
 * Draws the order page: a status banner and progress, the counterpart card with chat and call
 * buttons, the car card, the contract row, the editable form, and a floating bottom bar whose
 * buttons depend on role and status.
 */
@Composable
internal fun WholesaleOrderPageContent(orderStatus: String,
    status: MutableState<String>,
    isSeller: Boolean,
    sellerInfo: Map<String, Any?>,
    onOrderAction: (String, Map<String, Any?>) -> Unit,
    carInfo: MutableState<Map<String, Any?>>,
    carDetail: MutableState<Map<String, Any?>>,
    isFinished: Boolean,
    isLocked: Boolean,
    scope: CoroutineScope,
    orderId: Long,
    orderInfo: MutableState<Map<String, Any?>>,
    loading: MutableState<Boolean>,
    agreed: MutableState<Boolean>,
    remark: MutableState<String>,
    phone: MutableState<String>,
    extra: MutableState<Map<String, Any?>>,
    disputeNote: MutableState<String>,
    secondStatus: String,
    onCancel: () -> Unit,
    showRejectDialog: MutableState<Boolean>) {
    Box(modifier = Modifier.fillMaxSize().customKeyboardPan(), contentAlignment = Alignment.TopStart) {
        // Leave room at the bottom for the floating action bar when it is shown
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = if (hasBottomActions(status.value, orderStatus)) 126.dp else 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The spinner appears only while loading with no order data yet. Later refreshes keep
            // the existing content on screen.
            if (loading.value && orderInfo.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = CitywideTradeRed, strokeWidth = 2.dp)
                }
            }
            WholesaleOrderStatusBanner(orderInfo.value, isSeller)
            WholesaleOrderProgress(orderInfo.value, isSeller, status.value)
            Spacer(modifier = Modifier.height(10.dp))
            val roleText: String
            if (isSeller) {
                roleText = "靠谱"
            }
            else {
                roleText = "诚信服务"
            }
            // The role text differs by side: "靠谱" when isSeller is true, otherwise "诚信服务".
            CitywideTradeUserCard(sellerInfo, roleText, onScoreClick = { onEvaluateClick(isSeller, onOrderAction, sellerInfo) })
            Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text(text = "聊天", fontSize = 13.sp, color = CitywideTradeRed, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(colorResource(R.color.color_F0F0F0)).clickable(onClick = {
                    DiscoverWholesaleOrderPageOpenChat(onOrderAction, sellerInfo, carInfo) }).padding(vertical = 9.dp))
                Text(text = "电话联系", fontSize = 13.sp, color = CitywideTradeRed, textAlign = TextAlign.Center, modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(colorResource(R.color.color_F0F0F0)).clickable(onClick = {
                    onCallPhone(sellerInfo) }).padding(vertical = 9.dp))
            }
            Spacer(modifier = Modifier.height(10.dp))
            val carSource: Map<String, Any?> = carInfo.value
            // Fall back to the car info embedded in the detail when none was passed in
            val carMap: Map<String, Any?>
            if (carSource.isEmpty()) {
                carMap = carDetail.value.cwMap("carInfo")
            }
            else {
                carMap = carSource
            }
            val carIsNotApply = status.value != "申请"
            CitywideTradeCarCard(carMap, carIsNotApply, onClick = { onOpenDetails(onOrderAction, carInfo) })
            Spacer(modifier = Modifier.height(10.dp))
            // The contract row, the contract title in the bottom bar and every "签合同" button open
            // the contract with the same arguments (the row and the title only to look at it). Any
            // change to that list has to be made in all of these places.
            Row(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).clickable(onClick = {
                DiscoverWholesaleOrderPageNavigateContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote, true) }).padding(horizontal = 15.dp, vertical = 17.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "合同详情", fontSize = 14.sp, color = colorResource(R.color.color_606060), modifier = Modifier.weight(1f))
                Text(text = "《车辆交易合同》  ›", fontSize = 14.sp, color = CitywideTradeRed, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The form stays editable until the trade is completed, rejected or cancelled
            val canShowActions: Boolean
            // This adds the isFinished check to the hasBottomActions condition, so the fields can
            // be disabled while the bottom bar is still shown.
            if (status.value != "完成" && !isFinished && !setOf("已拒绝", "已取消").contains(orderStatus)) {
                canShowActions = true
            }
            else {
                canShowActions = false
            }
            OutlinedTextField(value = remark.value, onValueChange = {
                if (canShowActions) {
                    remark.value = it
                }
            }, enabled = canShowActions, singleLine = true, label = { Text("备注") }, modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 7.dp))

            OutlinedTextField(value = phone.value, onValueChange = {
                if (canShowActions) {
                    phone.value = it
                }
            }, enabled = canShowActions, singleLine = true, label = { Text("联系电话") }, placeholder = { Text("请输入") }, modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp, vertical = 7.dp))
            OutlinedTextField(value = disputeNote.value, onValueChange = {
                if (canShowActions) {
                    disputeNote.value = it
                }
            }, enabled = canShowActions, minLines = 4, label = { Text("备注说明") }, modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp).background(colorResource(R.color.color_FFFFFF)).padding(15.dp))
            Text(text = "注意：请与对方仔细核对车况，并把特殊情况填写在备注说明中；备注可作为争议处理的重要依据。", fontSize = 12.sp, color = colorResource(R.color.color_969696), lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().padding(15.dp))
        }
        // This uses the same condition as the bottom padding above. Changing one without the other
        // would hide content behind the bar or leave an empty gap.
        if (hasBottomActions(status.value, orderStatus)) {
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Tapping anywhere in the row toggles agreement. The contract title inside has its
                // own click handler that opens the contract instead.
                Row(modifier = Modifier.fillMaxWidth().clickable(onClick = {
                    agreed.value = !agreed.value
                }).padding(horizontal = 15.dp, vertical = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed.value, onCheckedChange = {
                        agreed.value = it
                    }, colors = CheckboxDefaults.colors(checkedColor = CitywideTradeRed))
                    Text(text = "本人已认真阅读并完全同意", fontSize = 12.sp, color = colorResource(R.color.color_606060))
                    Text(text = "《车辆交易合同》", fontSize = 12.sp, color = CitywideTradeRed, modifier = Modifier.clickable(onClick = {
                        DiscoverWholesaleOrderPageNavigateContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote, true) }))
                }
                // The branches are tried in order and the first match wins. For example, a
                // non-seller whose orderStatus2 is "未完成" and orderStatus is "进行中" gets "签合同" plus
                // "取消订单", and the "联系对方" branch is never reached.
                if (status.value == "申请") {
                    CitywideTradeBottomActions(primaryText = "签合同", onPrimary = {
                        DiscoverWholesaleOrderPageNavigateContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote, false) })
                }
                else if (isSeller && secondStatus == "未完成") {
                    // "拒签" only raises the reject dialog flag. The rejection itself is handled
                    // wherever that dialog is shown.
                    CitywideTradeBottomActions(primaryText = "签合同", onPrimary = {
                        DiscoverWholesaleOrderPageNavigateContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote, false) }, secondaryText = "拒签", onSecondary = { showRejectDialog.value = true })
                }
                else if (!isSeller && orderInfo.value.cwText("orderStatus2") == "未完成" && orderInfo.value.cwText("orderStatus") == "进行中") {
                    CitywideTradeBottomActions(primaryText = "签合同", onPrimary = {
                        DiscoverWholesaleOrderPageNavigateContract(onOrderAction, isSeller, isFinished, isLocked, scope, carDetail, carInfo, agreed, remark, phone, orderId, status, extra, orderInfo, disputeNote, false) }, secondaryText = "取消订单", onSecondary = { DiscoverWholesaleOrderPageExecuteAction(scope, onCancel, "确定取消此订单吗？", "已取消") { wholesaleService.cancelOrder(orderId, orderInfo.value.cwLong("id", orderInfo.value.cwLong("orderId"))) } })
                }
                else if (!isSeller && orderInfo.value.cwText("orderStatus") == "未完成") {
                    CitywideTradeBottomActions(primaryText = "联系对方", onPrimary = { DiscoverWholesaleOrderPageOpenChat(onOrderAction, sellerInfo, carInfo) }, secondaryText = "取消订单", onSecondary = { DiscoverWholesaleOrderPageExecuteAction(scope, onCancel, "确定取消此订单吗？", "已取消") { wholesaleService.cancelOrder(orderId, orderInfo.value.cwLong("id", orderInfo.value.cwLong("orderId"))) } })
                }
                else {
                    // This is reached by every remaining case. Both buttons go to the evaluation
                    // page and differ only in the result string they pass.
                    CitywideTradeBottomActions(primaryText = "完成交易", onPrimary = { DiscoverWholesaleOrderPageOpenEvaluation(onOrderAction, isSeller, orderInfo, carInfo, "成功") }, secondaryText = "终止交易", onSecondary = { DiscoverWholesaleOrderPageOpenEvaluation(onOrderAction, isSeller, orderInfo, carInfo, "失败") })
                }
            }
        }
    }
}

internal fun createInitialContract(car: Map<String, Any?>, userId: Long): OrderMap {
    // The applicant and the user are both set to userId. Both party maps start empty and the flags
    // start false, so a new contract has no signatures.
    return mapOf(
        "userId" to userId,
        "contractId" to 1001,
        "targetId" to car.cwMap("owner").cwLong("userId"),
        "applyId" to userId,
        "bindCarId" to car.cwLong("id"),
        "carInfo" to car,
        "jiafang" to emptyMap<String, Any?>(),
        "yifang" to emptyMap<String, Any?>(),
        "temp" to false,
        "resign" to false,
    )
}

// Merges the order, car and identity data into the contract and clears the
// signature of the party that has to sign again.
private fun OrderMap.toContractPayload(
    order: OrderMap,
    car: OrderMap,
    identity: OrderMap,
    userId: Long,
    price: String,
    lastDate: String,
    remarks: String,
    handler: Boolean,
): OrderMap {
    // toMutableMap copies the receiver, so the contract state is not changed until the caller
    // assigns the result.
    val contract = toMutableMap()
    contract["userId"] = userId
    contract["orderId"] = order.cwLong("id", order.cwLong("orderId"))
    // targetId, applyId and bindCarId are read from the contract first, with the car owner, the
    // user and the car id supplied as cwLong's second argument.
    contract["targetId"] = cwLong("targetId", car.cwMap("owner").cwLong("userId"))
    contract["applyId"] = cwLong("applyId", userId)
    contract["bindCarId"] = cwLong("bindCarId", car.cwLong("id"))
    // The form values go into a copy of the car map, so the car state passed in stays unchanged.
    val carInfo = car.toMutableMap()
    carInfo["price"] = price
    carInfo["lastDate"] = lastDate
    carInfo["wholesaleRemarks"] = remarks
    contract["carInfo"] = carInfo
    // Identity entries are put over the contract's own party data, so a key present in both takes
    // the identity's value.
    val jiafang = cwMap("jiafang").toMutableMap().apply { putAll(identity.cwMap("jiafang")) }
    val yifang = cwMap("yifang").toMutableMap().apply { putAll(identity.cwMap("yifang")) }
    // When handler is true, the yifang signature and date are cleared. Otherwise the jiafang ones
    // are cleared, but only when an order exists. With handler false and an empty order, both
    // signatures stay.
    if (handler) {
        yifang["signature"] = ""
        yifang["date"] = ""
    } else if (order.isNotEmpty()) {
        jiafang["signature"] = ""
        jiafang["date"] = ""
    }
    contract["jiafang"] = jiafang
    contract["yifang"] = yifang
    return contract
}

private fun OrderMap.toBooksParams(car: OrderMap): OrderMap {
    // The two party dates are compared as strings and the greatest non-blank one is kept. When
    // both are blank the result is an empty string.
    val date = listOf(cwMap("jiafang").cwText("date"), cwMap("yifang").cwText("date"))
        .filter { it.isNotBlank() }
        .maxOrNull()
        .orEmpty()
    return mapOf(
        "bill" to car,
        "owner" to cwMap("jiafang").toMutableMap().apply {
            // The owner entry is a copy of the jiafang party, with the contract's target user, the
            // chosen date and the price and remarks taken from the contract's car info written
            // over it.
            this["userId"] = this@toBooksParams.cwLong("targetId")
            this["date"] = date
            this["remarks"] = this@toBooksParams.cwMap("carInfo").cwText("wholesaleRemarks")
            this["price"] = this@toBooksParams.cwMap("carInfo").cwText("price")
        },
    )
}

/**
 * Chooses the label for the page's right-hand action. An empty string means no action is shown.
 */
internal fun resolveRightAction(
    completed: Boolean,
    contractEffective: Boolean,
    handler: Boolean,
    order: OrderMap,
    applyStatus: String,
): String = when {
    // The order of branches matters: when both results are "失败" on a completed order, deleting
    // wins even though the cancel branch below would also match.
    completed && order.cwText("result") == "失败" && order.cwText("result2") == "失败" -> "删除订单"
    // && binds tighter than ||, so this reads as (handler and result failed) or (not handler and
    // result2 failed). For example, completed with handler true, result "失败" and result2 "成功"
    // gives "撤销终止交易".
    completed && (handler && order.cwText("result") == "失败" || !handler && order.cwText("result2") == "失败") -> "撤销终止交易"
    // Only the non-handler side gets the books action, once the contract is effective or the trade
    // is completed, and not for rejected or cancelled applications.
    !handler && (completed || contractEffective) && applyStatus !in setOf("已拒绝", "已取消") -> "发送此车至账本"
    else -> ""
}

/**
 * The bar is hidden once the type is "完成" or the application status is rejected or cancelled.
 */
private fun hasBottomActions(type: String, applyStatus: String): Boolean =
    type != "完成" && applyStatus !in setOf("已拒绝", "已取消")

/**
 * With the defaults, the page can be called with no arguments: params is empty and both back and
 * navigation do nothing.
 */
@Composable
fun OrderPage(
    params: OrderMap = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, OrderMap) -> Unit = { _, _ -> },
) {
    DiscoverWholesaleOrderPage(params, onBack, onNavigate)
}
