/*
 * Renders one citywide "colleague" trade screen, where a user asks to see a car owner's shops and
 * the owner agrees or refuses. The mode comes from the route's "type", and the route's order and
 * car come from the params. Derived flags (mine, applied, editable) decide the header button,
 * whether the switch and remarks can be edited, and which bottom action shows. Each action asks
 * the service on Dispatchers.IO and then goes through showActionResult, which leaves the page on
 * success. For "完成" with an order id, a launched effect reloads the order and overwrites the car,
 * switch and remarks state.
 */
package cn.valrorio.discover.pages.discover.citywide.colleague

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeCarCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeSectionTip
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeSwitchRow
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeUserCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideStatusCard
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import cn.valrorio.discover.pages.discover.citywide.common.currentCitywideUser
import cn.valrorio.discover.pages.discover.citywide.common.cwBool
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.pages.discover.citywide.common.resolveCitywideCar
import cn.valrorio.discover.services.CitywideActionResult
import cn.valrorio.discover.services.citywideService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routes passed to onNavigate for the car details, the "靠谱" score view and the applier's shop
 * list.
 */
private const val DETAILS_ROUTE = "pages/discover/citywide/details/details"
private const val KAOPU_ROUTE = "pages/discover/citywide/kaopu/kaopu"
private const val SHOPS_ROUTE = "pages/discover/citywide/shops/shops"

/**
 * Known types are "申请" (new application), "待处理" (waiting for a decision) and "完成" (finished). Any
 * other non-blank type falls into the same branches as an applier who is not the handler.
 */
@Composable
fun DiscoverCitywideColleaguePage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // Keyed on params, so a new params map rebuilds route, and through it car and order.
    val route = remember(params) { citywideRouteData(params) }
    val rawOrder = remember(route) { route.cwMap("order") }
    // A var because the completed-order load may replace it with the car from the fetched detail.
    var car by remember(route) { mutableStateOf(resolveCitywideCar(route)) }
    val type = route.cwText("type").ifBlank { "申请" }
    // In "申请" mode an earlier application is reused only when the car's citywideOrder has
    // orderType "申请操作". Otherwise the form starts from an empty map, and every other mode uses the
    // route's order.
    var order by remember(route) { mutableStateOf<Map<String, Any?>>(if (type == "申请") car.cwMap("citywideOrder").let { if (it.cwText("orderType") == "申请操作") it else emptyMap() } else rawOrder) }
    // Keyed on order, so getShops and remarks start again from the new order's values whenever
    // order is replaced.
    var getShops by remember(order) { mutableStateOf(order.cwBool("getShops", true)) }
    var remarks by remember(order) { mutableStateOf(order.cwText("applyRemarks")) }
    // Flipped by the header button. For an applier it switches between viewing a sent application
    // and editing a re-application.
    var showBtn by remember { mutableStateOf(false) }
    var rejectVisible by remember { mutableStateOf(false) }
    var rejectText by remember { mutableStateOf(TextFieldValue("")) }
    val scope = rememberCoroutineScope()
    val uid = userService.runtimeUserId
    // The current user is the handler when the route says so or when they own the car
    // (from.userId).
    val mine = route.cwBool("handler") || car.cwMap("from").cwLong("userId") == uid
    // When applying, the current user is the applier. Otherwise the route order's applier is used,
    // or the state order's applier when that is empty.
    val applier = if (type == "申请") currentCitywideUser() else rawOrder.cwMap("applier").ifEmpty { order.cwMap("applier") }
    val applied = order.cwText("status") == "已申请" || order.cwLong("orderId") > 0L
    // Switch and remarks can be edited only while applying (or re-applying)
    val editable = !(type == "完成" || (if (type == "待处理") mine || !showBtn else applied && !showBtn))
    // The first matching branch wins. When locked, a blank applyStatus falls through to the
    // applied and unapplied labels.
    val tip = when {
        type == "待处理" && mine -> "同意查看"
        !editable && order.cwText("applyStatus") == "待处理" -> "正在等待对方同意…"
        !editable && order.cwText("applyStatus").isNotBlank() -> order.cwText("applyStatus")
        applied -> "重新申请查看"
        else -> "立即申请查看"
    }
    // Header text. Blank hides the header action; for an applier it reads "取消" while editing and
    // "重新申请" while viewing.
    val two = when {
        type == "完成" -> "删除"
        applied && !mine -> if (showBtn) "取消" else "重新申请"
        else -> ""
    }
    // Keys the launched effect together with type, so a different order id reloads the detail.
    val orderId = rawOrder.cwLong("id")

    // The loading overlay is hidden on both paths. On failure the service's message is shown and
    // the page stays open.
    fun showActionResult(success: Boolean, failText: String, successText: String) {
        Uni.hideLoading()
        if (success) {
            Uni.showSuccessToast(successText)
            onBack()
            return
        }
        Uni.showFailToast(failText)
    }

    // Locked forms do nothing. Only a confirmed modal starts the request, which sends the current
    // switch and remarks values.
    fun submitApply() {
        if (!editable) return
        Uni.showModal(content = "确定申请查看？", showCancel = true) { confirm ->
            if (!confirm.confirm) return@showModal
            scope.launch {
                Uni.showLoading("请稍候...")
                val result: CitywideActionResult = withContext(Dispatchers.IO) { applyView(uid, car, getShops, remarks) }
                showActionResult(result.success, result.message, "已申请")
            }
        }
    }

    // The order id comes from the state order first, then from the route order. A non-positive id
    // stops with a toast before any loading starts. The success toast is "已" plus status, e.g.
    // "已同意".
    fun handle(status: String, reason: String = "") {
        val orderId = order.cwLong("orderId", rawOrder.cwLong("orderId"))
        if (orderId <= 0L) {
            Uni.showFailToast("订单信息无效")
            return
        }
        scope.launch {
            Uni.showLoading("请稍候...")
            val result: CitywideActionResult = withContext(Dispatchers.IO) { handleOrder(uid, orderId, status, reason) }
            showActionResult(result.success, result.message, "已$status")
        }
    }

    // Deletion uses the "id" key, not "orderId", again preferring the state order over the route
    // order.
    fun deleteOrder() {
        Uni.showModal(content = "确定删除此订单吗？", showCancel = true) { confirm ->
            if (!confirm.confirm) return@showModal
            scope.launch {
                Uni.showLoading("请稍候...")
                val result: CitywideActionResult = withContext(Dispatchers.IO) { citywideService.deleteOrder(uid, order.cwLong("id", rawOrder.cwLong("id"))) }
                showActionResult(result.success, result.message, "已删除")
            }
        }
    }

    // Runs only for "完成" with a positive route id. A null result leaves the state as it was, and
    // an empty car map keeps the current car.
    LaunchedEffect(type, orderId) {
        if (type != "完成" || rawOrder.cwLong("id") <= 0L) return@LaunchedEffect
        val loaded = withContext(Dispatchers.IO) { loadOrder(uid, rawOrder) }
        loaded?.let { detail ->
            order = detail
            car = detail.cwMap("car").ifEmpty { car }
            getShops = detail.cwBool("getShops", true)
            remarks = detail.cwText("applyRemarks")
        }
    }

    // In "完成" the header action deletes. Otherwise it toggles showBtn when two has text, and no
    // click handler is given when two is blank.
    CitywideTradePage(
        if (type == "申请") "申请合作" else "合作申请",
        onBack,
        rightText = two,
        onRightClick = if (type == "完成") ::deleteOrder else if (two.isNotBlank()) ({ showBtn = !showBtn }) else null,
    ) {
        Box(modifier = Modifier.fillMaxSize().customKeyboardPan(), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
            // The 76dp bottom padding keeps the content clear of the bottom action bar. That bar
            // is not drawn in "完成", so the padding there is only 20dp.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = if (type == "完成") 20.dp else 76.dp)) {
                // The details route gets the car's id, or sbId when id is absent, together with
                // the whole car map.
                CitywideTradeCarCard(car, type != "申请") { onNavigate(DETAILS_ROUTE, mapOf("id" to car.cwLong("id", car.cwLong("sbId")), "car" to car)) }
                CitywideTradeSectionTip("以下是申请人信息")
                // Labels are worded from the handler's or the applier's side. The shop entry shows
                // only when shops are shared and the screen is not a new application.
                CitywideTradeUserCard(applier, if (mine) "TA的靠谱" else "我的靠谱", showShop = getShops && type != "申请", onScoreClick = { onNavigate(KAOPU_ROUTE, mapOf("title" to if (mine) "TA的靠谱评分" else "我的靠谱评分", "applier" to applier)) }) {
                    onNavigate(SHOPS_ROUTE, mapOf("type" to "查看", "userId" to applier.cwLong("userId")))
                }
                if (editable) {
                    CitywideTradeSwitchRow("允许对方查看我所在的店铺", getShops) { getShops = it }
                    OutlinedTextField(
                        value = remarks,
                        onValueChange = { if (it.length <= 500) remarks = it },
                        modifier = Modifier.fillMaxWidth().height(150.dp).padding(15.dp),
                        placeholder = { Text("请输入留言") },
                        shape = RoundedCornerShape(3.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color.Transparent, unfocusedBorderColor = Color.Transparent, disabledBorderColor = Color.Transparent, errorBorderColor = Color.Transparent),
                    )
                } else {
                    // Read-only view of the message, showing "无" when the remarks are blank.
                    Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                        Text(if (mine) "申请人给我的留言" else "我给对方的留言", color = colorResource(R.color.color_606060), fontSize = 14.sp)
                        Text(remarks.ifBlank { "无" }, modifier = Modifier.padding(top = 10.dp), color = colorResource(R.color.color_333333), fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
                // The order's status card appears only for finished orders.
                if (type == "完成") CitywideStatusCard(order, "查看")
                Spacer(Modifier.height(10.dp))
            }
            if (type != "完成") {
                // The handler gets agree and reject buttons. Everyone else gets the tip button,
                // enabled only while the form is editable.
                if (type == "待处理" && mine) CitywideTradeBottomActions("同意查看", onPrimary = { handle("同意") }, secondaryText = "拒绝", onSecondary = { rejectVisible = true }, modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter))
                else CitywideTradeBottomActions(tip, editable, ::submitApply, modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter))
            }
        }
    }
    // The dialog closes before handle runs. The reason is trimmed and capped at 100 characters,
    // and rejectText is not cleared, so reopening the dialog shows the previous text.
    if (rejectVisible) AlertDialog(
        onDismissRequest = { rejectVisible = false },
        confirmButton = { TextButton(onClick = { rejectVisible = false; handle("拒绝", rejectText.text.trim()) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = { rejectVisible = false }) { Text("取消") } },
        title = { Text("拒绝原因") },
        text = { OutlinedTextField(rejectText, { if (it.text.length <= 100) rejectText = it }, placeholder = { Text("请输入拒绝原因（100字以内）") }, minLines = 3) },
    )
}

// Applies to see the car owner's shops: the owner, car and bill come from the car, and whether the
// owner may see the applier's shops from the switch.
private suspend fun applyView(userId: Long, car: Map<String, Any?>, getShops: Boolean, remarks: String): CitywideActionResult =
    citywideService.applyOrder(
        mapOf(
            "userId" to userId,
            "ownerId" to car.cwMap("from").cwLong("userId"),
            "sbId" to car.cwLong("sbId"),
            "billId" to car.cwLong("billId"),
            "storeId" to car.cwLong("storeId"),
            "getShops" to getShops,
            "applyRemarks" to remarks.trim(),
        ),
    )

/**
 * Another entry point that forwards params, onBack and onNavigate unchanged to
 * DiscoverCitywideColleaguePage.
 */
@Composable
fun ColleaguePage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) = DiscoverCitywideColleaguePage(params, onBack, onNavigate)
