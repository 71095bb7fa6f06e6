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
import cn.valrorio.discover.pages.discover.wholesale.common.WholesaleTradePage
import cn.valrorio.discover.pages.discover.wholesale.common.resolveWholesaleCar
import cn.valrorio.discover.pages.discover.wholesale.common.whLong
import cn.valrorio.discover.pages.discover.wholesale.common.whMap
import cn.valrorio.discover.pages.discover.wholesale.common.whText
import cn.valrorio.discover.pages.discover.wholesale.common.wholesaleRouteData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    val routeData = remember(params) { wholesaleRouteData(params) }
    val userId = userService.runtimeUserId
    // When no type is passed, the page type comes from whether an order map exists. With no order
    // it is a new application ("申请"), otherwise it is pending ("待处理").
    val type = remember(routeData) { mutableStateOf(whText(routeData, "type").ifBlank { if (whMap(routeData, "order").isEmpty()) "申请" else "待处理" }) }
    val order = remember(routeData) { mutableStateOf(whMap(routeData, "order")) }
    val car = remember(routeData) { mutableStateOf(resolveWholesaleCar(routeData)) }
    val contract = remember(routeData) {
        // A contract embedded in the order wins over one passed directly in the route data.
        mutableStateOf(whMap(order.value, "contract").takeIf { it.isNotEmpty() } ?: whMap(routeData, "contract"))
    }
    val identity = remember { mutableStateOf(mapOf<String, Any?>()) }
    // price, lastDate and remarks are remembered without keys, so they keep their first values
    // when params change. Each prefers the contract's carInfo and falls back to the car. lastDate
    // falls back to today, formatted like 2024-05-01.
    val price = remember { mutableStateOf(whText(whMap(contract.value, "carInfo"), "price").ifBlank { whText(car.value, "wholesalePrice") }) }
    val lastDate = remember { mutableStateOf(whText(whMap(contract.value, "carInfo"), "lastDate").ifBlank { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) }) }
    val remarks = remember { mutableStateOf(whText(whMap(contract.value, "carInfo"), "wholesaleRemarks").ifBlank { whText(car.value, "wholesaleRemarks") }) }
    val contractChecked = remember { mutableStateOf(type.value == "完成") }
    val loading = remember { mutableStateOf(false) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val reasonInput = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The viewer is the handler only on an existing order whose handler userId matches the runtime
    // user. On a "申请" page, or when the ids differ, the viewer is treated as the other party.
    val handler = type.value != "申请" && whLong(whMap(order.value, "handler"), "userId") == userId
    // A handler sees the applier as the counterparty. Otherwise the counterparty is the order's
    // handler, or the car owner when the order has no handler yet.
    val handlerMap = if (handler) whMap(order.value, "applier") else whMap(order.value, "handler").ifEmpty { whMap(car.value, "owner") }
    val orderStatus = if (handler) whText(order.value, "orderStatus") else whText(order.value, "orderStatus2")
    val applyStatus = whText(order.value, "applyStatus")
    // The order counts as finished when the page type is "完成", or when both status fields read
    // "已完成". One finished side is not enough.
    val finished = type.value == "完成" || (whText(order.value, "orderStatus") == "已完成" && whText(order.value, "orderStatus2") == "已完成")
    val inProgress = whText(order.value, "orderStatus") == "进行中" && whText(order.value, "orderStatus2") == "进行中"
    // Bumping refreshKey reruns this whole load. A "申请" page has no order to refresh, so it skips
    // straight to building the contract.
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
        // This runs after the refresh, so a contract fetched with the order is kept and only a
        // still-empty one gets replaced by a fresh draft.
        if (contract.value.isEmpty()) {
            contract.value = createInitialContract(car.value, userId)
        }
        loadIdentity(userId, contract, car, identity)
        // contractChecked is true unless the viewer's own status field is "未完成"; a handler reads
        // orderStatus, anyone else reads orderStatus2.
        contractChecked.value = !if (handler) whText(order.value, "orderStatus") == "未完成" else whText(order.value, "orderStatus2") == "未完成"
    }
    // The Unit key runs this setup once, and it captures the handler value computed on the first
    // composition.
    DisposableEffect(Unit) {
        disposeEffect(contract, type, order, refreshKey, handler, this)
    }
    val rightAction = resolveRightAction(
        finished,
        inProgress,
        handler,
        order.value,
        applyStatus
    )
    val title = if (type.value == "申请") "签合同" else "订单详情"
    WholesaleTradePage(
        title = title,
        onBack = onBack,
        rightAction = rightAction,
        onRightClick = when (rightAction) {
            "撤销终止交易" -> {
                {
                    cancelTrade(
                        userId = userId,
                        order = order,
                        scope = scope,
                        onBack = onBack
                    )
                }
            }

            "删除订单" -> {
                {
                    deleteOrder(
                        userId = userId,
                        order = order,
                        scope = scope,
                        onBack = onBack
                    )
                }
            }

            "发送此车至账本" -> {
                {
                    sendToLedger(
                        onNavigate,
                        contract,
                        car
                    )
                }
            }

            else -> null
        }
    ) {
        contentBody(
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
    if (showConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            confirmButton = { confirmDialogContent(scope, userId, order, onBack, reasonInput, showConfirmDialog) },
            dismissButton = { dismissDialogContent(showConfirmDialog) },
            title = { Text("提示", color = Color(0xFF2A2A2A)) },
            text = { dialogText(reasonInput) }
        )
    }
}
