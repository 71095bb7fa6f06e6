/*
 * Shows a wholesale car order page: the main composable seeds Compose state from route parameters,
 * then a LaunchedEffect keyed on a refresh counter reloads the order through wholesaleService,
 * creates an initial contract when none exists, and loads the counterpart's identity. The order,
 * car, contract, price, date and remark values live in shared MutableState holders. They are
 * passed to the content, the reject dialog and the suspend loaders, which write results back so
 * the UI recomposes. Whether the current user is the order's handler decides which side's status,
 * counterpart and step index are shown. The status banner and the six-step progress list render
 * from the order map alone.
 */
package cn.valrorio.discover.pages.discover.wholesale.order

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.services.userService
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.resolveCitywideCar
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.discover.services.wholesaleService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.discover.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeGreen
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed
import kotlin.ranges.coerceIn

private const val CHAT_ROUTE = "pages/msg/chat/chat"
private const val DETAILS_ROUTE = "pages/discover/wholesale/details/details"

// Builds the remembered page state, starts the loading and disposal effects, and lays out the
// trade page and its confirmation dialog.
@Composable
fun DiscoverWholesaleOrderPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so new route parameters rebuild the route data and every state keyed on
    // routeData below.
    val routeData = remember(params) { citywideRouteData(params) }
    val userId = userService.runtimeUserId
    // A non-blank "type" from the route wins; otherwise "申请" when the route carries no order map,
    // and "待处理" when it does.
    val type = remember(routeData) { mutableStateOf(routeData.cwText("type").ifBlank { if (routeData.cwMap("order").isEmpty()) "申请" else "待处理" }) }
    val order = remember(routeData) { mutableStateOf<Map<String, Any?>>(routeData.cwMap("order")) }
    val car = remember(routeData) { mutableStateOf<Map<String, Any?>>(resolveCitywideCar(routeData)) }
    val contract = remember(routeData) {
        // A contract nested inside the order takes priority; the top-level route contract is used
        // only when that nested map is empty.
        mutableStateOf<Map<String, Any?>>(order.value.cwMap("contract").takeIf { it.isNotEmpty() } ?: routeData.cwMap("contract"))
    }
    val identity = remember { mutableStateOf(mapOf<String, Any?>()) }
    // The price, lastDate and remarks holders are remembered without keys, so they are seeded only
    // on first composition; later values arrive through refreshOrder or the content's edits. The
    // price seed falls back from the contract's carInfo to the car's wholesalePrice.
    val price = remember { mutableStateOf(contract.value.cwMap("carInfo").cwText("price").ifBlank { car.value.cwText("wholesalePrice") }) }
    // With no lastDate in the contract, the seed is today's date as yyyy-MM-dd, for example
    // 2024-03-05.
    val lastDate = remember { mutableStateOf(contract.value.cwMap("carInfo").cwText("lastDate").ifBlank { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) }) }
    val remarks = remember { mutableStateOf(contract.value.cwMap("carInfo").cwText("wholesaleRemarks").ifBlank { car.value.cwText("wholesaleRemarks") }) }
    // Only a "完成" type starts with the contract checked; the effect below recomputes this after
    // loading.
    val contractChecked = remember { mutableStateOf(type.value == "完成") }
    val loading = remember { mutableStateOf(false) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val reasonInput = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The user counts as handler only outside the "申请" flow and only when the order's handler
    // userId equals the runtime user id.
    val handler = type.value != "申请" && order.value.cwMap("handler").cwLong("userId") == userId
    // handlerMap is the other party: the applier when the current user handles the order,
    // otherwise the handler, falling back to the car owner while the order has no handler.
    val handlerMap = if (handler) order.value.cwMap("applier") else order.value.cwMap("handler").ifEmpty { car.value.cwMap("owner") }
    // Each side has its own status field: handlers read orderStatus, applicants read orderStatus2.
    val orderStatus = if (handler) order.value.cwText("orderStatus") else order.value.cwText("orderStatus2")
    val applyStatus = order.value.cwText("applyStatus")
    // Finished needs either a "完成" type or both sides at "已完成"; one side alone at "已完成" is not
    // enough, and inProgress likewise needs both sides at "进行中".
    val finished = type.value == "完成" || (order.value.cwText("orderStatus") == "已完成" && order.value.cwText("orderStatus2") == "已完成")
    val inProgress = order.value.cwText("orderStatus") == "进行中" && order.value.cwText("orderStatus2") == "进行中"
    // The effect restarts whenever refreshKey's value changes, so incrementing it reloads the
    // order. The refresh runs first so a server contract is in place before the empty check
    // decides whether to build an initial one.
    LaunchedEffect(refreshKey.intValue) {
        if (type.value != "申请") {
            refreshOrder(
                type,
                order,
                loading,
                userId,
                car,
                contract,
                price,
                lastDate,
                remarks
            )
        }
        // Only an empty contract is replaced, so a contract from the route or the server is never
        // overwritten here.
        if (contract.value.isEmpty()) {
            contract.value = createInitialContract(car.value, userId)
        }
        // Runs after the contract is settled because loadIdentity reads targetId and applyId from
        // it.
        loadIdentity(userId, contract, car, identity)
        // Checked unless the user's own status field is "未完成"; for example a handler whose
        // orderStatus is "进行中" sees it checked.
        contractChecked.value = !if (handler) order.value.cwText("orderStatus") == "未完成" else order.value.cwText("orderStatus2") == "未完成"
    }
    // Keyed on Unit, so the subscription is made once per time this composable enters composition.
    // The called function receives the DisposableEffectScope and its result becomes the effect's
    // dispose result.
    DisposableEffect(Unit) {
        DiscoverWholesaleOrderPageSubscribeEvents(contract, type, order, refreshKey, handler, this)
    }
    // The top-right label is derived from the finished and inProgress flags, the handler role, the
    // order and its applyStatus.
    val rightAction = resolveRightAction(
        finished,
        inProgress,
        handler,
        order.value,
        applyStatus
    )
    val title = if (type.value == "申请") "签合同" else "订单详情"
    CitywideTradePage(
        title = title,
        onBack = onBack,
        rightText = rightAction,
        onRightClick = when (rightAction) {
            "撤销终止交易" -> {
                {
                    DiscoverWholesaleOrderPageCancelOrder(userId, order, scope, onBack)
                }
            }

            "删除订单" -> {
                {
                    DiscoverWholesaleOrderPageDeleteOrder(userId, order, scope, onBack)
                }
            }

            "发送此车至账本" -> {
                {
                    DiscoverWholesaleOrderPageSendCarToBooks(onNavigate, contract, car)
                }
            }

            else -> null
        }
    ) {
        // The content receives the shared holders themselves, so edits made there update the same
        // state this page and its loaders read.
        WholesaleOrderPageContent(
            applyStatus,
            type,
            handler,
            handlerMap,
            onNavigate,
            car,
            contract,
            inProgress,
            finished,
            scope,
            userId,
            order,
            loading,
            contractChecked,
            price,
            lastDate,
            identity,
            remarks,
            orderStatus,
            onBack,
            showConfirmDialog
        )
    }
    // The reject dialog exists only while the flag is true; tapping outside or Close clears the
    // flag, while Submit validates the reason first.
    if (showConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            confirmButton = { RejectButton(scope, userId, order, onBack, reasonInput, showConfirmDialog) },
            dismissButton = { CloseButton(showConfirmDialog) },
            title = { Text("提示", color = Color(0xFF2A2A2A)) },
            text = { RemarkField(reasonInput) }
        )
    }
}

private fun emptyAction() = Unit

private fun noopWithArgs(message: String, data: Map<String, Any>) = Unit

/**
 * Thin readers and writers over the page's state holders; refreshOrder and loadIdentity use them
 * instead of touching .value directly.
 */
private fun getStatus(state: MutableState<String>): String = state.value

fun getOrderMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value

private fun getCarMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value

private fun getContractMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value

private fun getIdentityMap(state: MutableState<Map<String, Any?>>): Map<String, Any?> = state.value

private fun getPrice(state: MutableState<String>): String = state.value

private fun getLastDate(state: MutableState<String>): String = state.value

private fun getRemarks(state: MutableState<String>): String = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readSwitch(state: MutableState<Boolean>): Boolean = state.value

private fun writeSwitch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getNote(state: MutableState<String>): String = state.value

private fun setOrderMap(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}

private fun setCarMap(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}

private fun setContractMap(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}

private fun setIdentityMap(state: MutableState<Map<String, Any?>>, value: Map<String, Any?>) {
    state.value = value
}

private fun setPrice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLastDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRemarks(state: MutableState<String>, value: String) {
    state.value = value
}

private suspend fun refreshOrder(
    status: MutableState<String>,
    orderState: MutableState<Map<String, Any?>>,
    loadingState: MutableState<Boolean>,
    userId: Long,
    carState: MutableState<Map<String, Any?>>,
    contractState: MutableState<Map<String, Any?>>,
    priceState: MutableState<String>,
    lastDateState: MutableState<String>,
    remarksState: MutableState<String>,
    force: Boolean = false
) {
    // Apply-mode pages have no order to fetch unless force is passed.
    if (getStatus(status) == "申请" && !force) return
    // The order id is read from "id", with the "orderId" value passed as the fallback; a
    // non-positive result returns before the loading flag is set.
    val orderId = getOrderMap(orderState).cwLong("id", getOrderMap(orderState).cwLong("orderId"))
    if (orderId <= 0L) return

    setLoading(loadingState, true)
    val d = withContext(Dispatchers.IO) {
        // Only "待处理" is forwarded as is; every other type, such as "完成", is sent as "已完成".
        val status2 = if (getStatus(status) == "待处理") "待处理" else "已完成"
        wholesaleService.getOrder(userId, orderId, status2)
    }
    // A null or empty response leaves all state untouched apart from clearing the loading flag.
    if (!d.isNullOrEmpty()) {
        setOrderMap(orderState, d)

        val car = d.cwMap("car")
        // Each nested map replaces the current state only when the response contains it, so a
        // response without "car" keeps the previously known car.
        setCarMap(carState, if (car.isEmpty()) getCarMap(carState) else car)

        val contract = d.cwMap("contract")
        setContractMap(contractState, if (contract.isEmpty()) getContractMap(contractState) else contract)

        // Reads the contract after it was possibly replaced above, so price, date and remarks
        // follow the newest contract. Blank fields keep the values already shown.
        val contractCar = getContractMap(contractState).cwMap("carInfo")
        if (contractCar.isNotEmpty()) {
            val p = contractCar.cwText("price")
            setPrice(priceState, if (p.isBlank()) getPrice(priceState) else p)

            val d2 = contractCar.cwText("lastDate")
            setLastDate(lastDateState, if (d2.isBlank()) getLastDate(lastDateState) else d2)

            val r = contractCar.cwText("wholesaleRemarks")
            setRemarks(remarksState, if (r.isBlank()) getRemarks(remarksState) else r)
        }
    }
    setLoading(loadingState, false)
}

/**
 * Fetches the counterpart's identity and reports whether a non-empty result was stored.
 */
internal suspend fun loadIdentity(
    applyId: Long,
    contractState: MutableState<Map<String, Any?>>,
    carState: MutableState<Map<String, Any?>>,
    identityState: MutableState<Map<String, Any?>>
): Boolean {
    // The target is the contract's targetId, falling back to the car owner's userId; the apply id
    // is the contract's applyId, falling back to the caller's id, which the page passes as the
    // current user id.
    val targetId = getContractMap(contractState).cwLong("targetId", getCarMap(carState).cwMap("owner").cwLong("userId"))
    val id = getContractMap(contractState).cwLong("applyId", applyId)
    // With either id non-positive no request is made and the identity state is left as it was.
    if (targetId <= 0L || id <= 0L) return false
    val d = withContext(Dispatchers.IO) { wholesaleService.getIdentity(targetId, id) }
    // A null response clears the stored identity to an empty map, so the return value is then
    // false.
    setIdentityMap(identityState, d ?: emptyMap())
    return getIdentityMap(identityState).isNotEmpty()
}

/**
 * Each limit is checked against the raw input length before assignment; an edit over the limit is
 * dropped whole, not truncated.
 */
private const val ORDER_AMOUNT_MAX_CHARS = 12
private const val ORDER_SHORT_REMARK_MAX_CHARS = 10
private const val ORDER_LONG_REMARK_MAX_CHARS = 1000
private const val ORDER_REMARK_MAX_CHARS = 200

// Action handlers
internal fun onEvaluateClick(isWholesale: Boolean, onOpenChildPage: (String, Map<String, Any?>) -> Unit, order: Map<String, Any?>) {
    // The flag picks both the route and the parameter key: "applier" for the wholesale score page,
    // "handler" for the service score page.
    val url = if (isWholesale) "pages/discover/wholesale/kaopu/kaopu" else "pages/discover/wholesale/fuwu/fuwu"
    val params = if (isWholesale) mapOf("title" to "TA的靠谱评分", "applier" to order)
                 else mapOf("title" to "TA的诚信/服务评分", "handler" to order)
    onOpenChildPage(url, params)
}

internal fun onCallPhone(order: Map<String, Any?>) {
    // A blank phone field shows a toast instead of opening the dialer.
    val phone = order.cwText("phone")
    if (phone.isBlank()) Uni.showToast("暂无联系电话")
    else Uni.makePhoneCall(phone)
}

internal fun onOpenDetails(onOpenChildPage: (String, Map<String, Any?>) -> Unit, order: MutableState<Map<String, Any?>>) {
    val o = order.value
    // The whole order map is passed under "car", with the order's own id and tosignature fixed at
    // "0".
    onOpenChildPage("pages/discover/wholesale/details/details", mapOf("car" to o, "id" to o.cwLong("id"), "tosignature" to "0"))
}

// Keeps only digits and the decimal point.
private fun onAmountChanged(enabled: Boolean, amount: MutableState<String>, value: String) {
    // A disabled field ignores input. The length cap applies before filtering, so "1a2" passes the
    // check and is stored as "12".
    if (enabled && value.length <= ORDER_AMOUNT_MAX_CHARS) amount.value = value.filter { it.isDigit() || it == '.' }
}

private fun onShortTextChanged(enabled: Boolean, device: MutableState<String>, value: String) {
    if (enabled && value.length <= ORDER_SHORT_REMARK_MAX_CHARS) device.value = value
}

private fun onLongTextChanged(enabled: Boolean, state: MutableState<String>, value: String) {
    if (enabled && value.length <= ORDER_LONG_REMARK_MAX_CHARS) state.value = value
}

private fun onToggleFlag(flag: MutableState<Boolean>) { flag.value = !flag.value }

private fun onFlagChanged(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

private fun onOpenRejectDialog(showDialog: MutableState<Boolean>) { showDialog.value = true }

private fun onDismissDialog(flag: MutableState<Boolean>) { flag.value = false }

@Composable
private fun RemarkField(remark: MutableState<String>) {
    // Edits longer than 200 characters are ignored, so a long paste leaves the previous text in
    // place.
    OutlinedTextField(value = remark.value, onValueChange = { if (it.length <= ORDER_REMARK_MAX_CHARS) remark.value = it },
        minLines = 3, placeholder = { Text("请填写拒签原因") })
}

@Composable
private fun RejectButton(scope: CoroutineScope, userId: Long, order: MutableState<Map<String, Any?>>, onBack: () -> Unit, rejectReason: MutableState<String>, showRejectDialog: MutableState<Boolean>) {
    TextButton(onClick = { onRejectConfirm(scope, rejectReason, showRejectDialog, onBack, userId, order) }) { Text("提交") }
}

private fun onRejectConfirm(scope: CoroutineScope, rejectReason: MutableState<String>, showDialog: MutableState<Boolean>, onBack: () -> Unit, userId: Long, order: MutableState<Map<String, Any?>>) {
    // A blank reason keeps the dialog open and only shows a toast.
    if (rejectReason.value.isBlank()) { Uni.showToast("请填写拒签原因"); return }
    // The dialog closes before the request starts; the reason is read again inside the coroutine
    // and trimmed before sending.
    showDialog.value = false
    scope.launch {
        runWholesaleAction("已拒签", onBack) {
            // The order id uses the same "id" then "orderId" lookup as refreshOrder.
            wholesaleService.refuseOrder(userId, order.value.cwLong("id", order.value.cwLong("orderId")), rejectReason.value.trim())
        }
    }
}

@Composable
private fun CloseButton(showRejectDialog: MutableState<Boolean>) {
    TextButton(onClick = { onCloseClick(showRejectDialog) }) { Text("关闭") }
}

private fun onCloseClick(showDialog: MutableState<Boolean>) { showDialog.value = false }

// Banner that states the current status of a wholesale order and, when the
// application was rejected, the reason given for the rejection.
@Composable
internal fun WholesaleOrderStatusBanner(order: Map<String, Any?>, isSeller: Boolean) {
    val applyStatus = order.cwText("applyStatus")
    val orderStatus = order.cwText("orderStatus")
    val orderStatus2 = order.cwText("orderStatus2")
    val result = order.cwText("result")
    val result2 = order.cwText("result2")
    // Branches are tested in order, so a rejected or cancelled application outranks any order
    // status. "交易失败" needs both sides completed and both results "失败"; completed with only one
    // side failed still shows "交易完成".
    val title = when {
        applyStatus == "已拒绝" -> if (isSeller) "您已拒签" else "卖家已拒签"
        applyStatus == "已取消" -> if (isSeller) "买家已取消" else "您已取消订单"
        orderStatus == "已完成" && orderStatus2 == "已完成" && result == "失败" && result2 == "失败" -> "交易失败"
        orderStatus == "已完成" && orderStatus2 == "已完成" -> "交易完成"
        orderStatus == "进行中" && orderStatus2 == "进行中" -> "合同已生效，等待验车/过户"
        else -> "请核对合同信息并完成签字"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = if (title == "交易完成" || title.startsWith("合同已生效")) CitywideTradeGreen else CitywideTradeRed,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // The rejection reason line appears only for a rejected application with a non-blank
        // reason.
        if (applyStatus == "已拒绝" && order.cwText("reason").isNotBlank()) {
            Text(
                text = "拒绝原因：${order.cwText("reason")}",
                modifier = Modifier.padding(top = 7.dp),
                color = colorResource(R.color.color_606060),
                fontSize = 12.sp,
            )
        }
    }
}

// Wholesale order progress display: a status column with a step list,
// where each step shows a numbered marker and its label.
@Composable
internal fun WholesaleOrderProgress(
    details: Map<String, Any?>,
    isDealer: Boolean,
    identity: String,
) {
    val records = details.cwMap("records")
    // Apply mode always starts at step 0; otherwise the dealer reads handlerStepIndex and the
    // other side applyStepIndex. The result is clamped to 0..5, matching the six steps listed
    // below.
    val activeIndex = (if (identity == "申请") {
        0
    } else if (isDealer) {
        records.cwLong("handlerStepIndex").toInt()
    } else {
        records.cwLong("applyStepIndex").toInt()
    }).coerceIn(0, 5)
    val steps = listOf(
        "查看和沟通车辆信息及车况详情",
        if (isDealer) "买家确认合同并签字" else "您确认合同并签字",
        if (isDealer) "等待您的签字" else "等待对方签字",
        "等待验车/过户",
        "交易结束，双方互评",
        "解冻保证金，本次交易结束",
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With activeIndex 2, steps 1 and 2 show green check marks, step 3 shows a green "3", and
        // steps 4 to 6 show grey numbers.
        steps.forEachIndexed { index, title ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (index <= activeIndex) CitywideTradeGreen else colorResource(R.color.color_DCDCDC)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (index < activeIndex) "✓" else (index + 1).toString(),
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // A connector is drawn below every step except the last, and it turns green
                    // only once the step above it has been passed.
                    if (index < steps.lastIndex) {
                        Box(
                            modifier = Modifier
                                .size(width = 2.dp, height = 23.dp)
                                .background(if (index < activeIndex) CitywideTradeGreen else colorResource(R.color.color_DCDCDC)),
                        )
                    }
                }
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 10.dp, top = 1.dp),
                    color = colorResource(if (index <= activeIndex) R.color.color_333333 else R.color.color_999999),
                    fontSize = 12.sp,
                )
            }
        }
    }
}
