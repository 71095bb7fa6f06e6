/*
 * Runs one citywide car-viewing appointment screen whose behaviour depends on the route's "type":
 * "预约" books a viewing, "待处理" lets the car owner accept or reject a request, and "完成" shows a
 * finished order that can be deleted. Route params become an order map, a car map and a model map,
 * and Compose state fields are seeded from the model. Flags recomputed on each recomposition
 * (owner, hasOrder, editable, done) pick the title, right-hand action, button labels and which
 * rows can be edited. Service calls run on Dispatchers.IO in the remembered scope and end with a
 * toast, going back on success.
 */
package cn.valrorio.discover.pages.discover.citywide.order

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.DateTimePickerMode
import cn.valrorio.common.components.DateTimePickerOptions
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeCarCard
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeInfoRow
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeSectionTip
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Route names handed to onNavigate for the car details, score, shops and evaluation pages.
 */
private const val DETAILS_ROUTE = "pages/discover/citywide/details/details"
private const val KAOPU_ROUTE = "pages/discover/citywide/kaopu/kaopu"
private const val SHOPS_ROUTE = "pages/discover/citywide/shops/shops"
private const val EVALUATION_ROUTE = "pages/discover/citywide/evaluation/evaluation"

@Composable
fun DiscoverCitywideOrderPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The route data and the maps derived from it are keyed on their inputs, so they are rebuilt
    // only when params change; 'source' is the order passed in by the caller.
    val routeData = remember(params) { citywideRouteData(params) }
    val source = remember(routeData) { routeData.cwMap("order") }
    // Kept as state because a loaded order detail can replace the car.
    val vehicle = remember(routeData) { mutableStateOf(resolveCitywideCar(routeData)) }
    // A missing or blank type falls back to booking mode.
    val mode = routeData.cwText("type").ifBlank { "预约" }
    // In booking mode the model is the car's saved citywideOrder, but only when its orderType
    // marks it as a viewing booking, so an order of another kind does not prefill the form; every
    // other mode uses the order that was passed in.
    val model = remember(routeData) {
        mutableStateOf<Map<String, Any?>>(
            when (mode) {
                "预约" -> vehicle.value.cwMap("citywideOrder").takeIf { it.cwText("orderType") == "预约看车" } ?: emptyMap()
                else -> source
            }
        )
    }
    // Each field is seeded once from the model, with defaults when blank: for example, time
    // becomes five minutes from now and the purchase method starts as "贷款".
    var time by remember { mutableStateOf(model.value.cwText("time").ifBlank { defaultAppointmentTime() }) }
    var address by remember { mutableStateOf(model.value.cwMap("location").cwText("address")) }
    var loans by remember { mutableStateOf(model.value.cwText("loansType").ifBlank { "贷款" }) }
    var sale by remember { mutableStateOf(model.value.cwText("afterSale").ifBlank { "由销售方负责" }) }
    var remarks by remember { mutableStateOf(model.value.cwText("applyRemarks")) }
    var cancelling by remember { mutableStateOf(false) }
    var rejectDialog by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf(TextFieldValue("")) }

    val timeController = remember { DateTimePickerController() }
    val scope = rememberCoroutineScope()
    val userId = getUserService().getRuntimeUserId()
    // The user counts as owner when the route's handler flag is set or when the car's from.userId
    // equals the runtime user id.
    val owner = routeData.cwBool("handler") || vehicle.value.cwMap("from").cwLong("userId") == userId
    // In booking mode the card shows the current user; otherwise it shows the passed order's
    // applier, falling back to the model's applier when that is empty.
    val user = if (mode == "预约") currentCitywideUser() else source.cwMap("applier").ifEmpty { model.value.cwMap("applier") }
    // An order exists once its status is "已申请" or it carries a positive orderId.
    val hasOrder = model.value.cwText("status") == "已申请" || model.value.cwLong("orderId") > 0L
    // Expanded: "完成" is never editable; in "待处理" the form is editable only for a non-owner with
    // cancelling on; elsewhere it is editable when there is no order yet or cancelling is on.
    // Example: booking mode with orderId 42 starts read-only, and tapping the right-hand "重新预约"
    // sets cancelling, which unlocks the form.
    val editable = !(mode == "完成" || (if (mode == "待处理") owner || !cancelling else hasOrder && !cancelling))
    val done = model.value.cwText("orderStatus") == "进行中"
    // Branches are checked top to bottom, so orderStatus "进行中" shows the evaluation label even to
    // the owner of a pending request, and a read-only form shows applyStatus before falling back
    // to the rebook or book labels.
    val primary = when {
        done -> "已完成操作 去评价"
        mode == "待处理" && owner -> "同意约看车"
        !editable && model.value.cwText("applyStatus") == "待处理" -> "正在等待对方同意..."
        !editable && model.value.cwText("applyStatus").isNotBlank() -> model.value.cwText("applyStatus")
        hasOrder -> "重新预约看车"
        else -> "立即预约看车"
    }
    // The right-hand text is "删除" for finished orders; for a non-owner with an existing order that
    // is not in progress it switches between "重新预约" and "取消" with cancelling; otherwise it is
    // empty.
    val secondary = if (mode == "完成") "删除" else if (hasOrder && !owner && !done) {
        if (cancelling) "取消" else "重新预约"
    } else ""
    // Keyed on mode and the passed order id, so it reruns only when those change, not on each
    // edit.
    LaunchedEffect(mode, source.cwLong("id")) {
        // Finished orders with a positive id are reloaded off the main thread; a null result keeps
        // the route data. Non-blank detail fields overwrite the form, while address and remarks
        // are taken as returned, even when blank.
        if (mode == "完成" && source.cwLong("id") > 0L) {
            val detail = withContext(Dispatchers.IO) { loadOrder(userId, source) }
            if (detail != null) {
                model.value = detail
                // An empty car map in the detail keeps the current car.
                vehicle.value = detail.cwMap("car").ifEmpty { vehicle.value }
                time = detail.cwText("time").ifBlank { time }
                address = detail.cwMap("location").cwText("address")
                loans = detail.cwText("loansType").ifBlank { loans }
                sale = detail.cwText("afterSale").ifBlank { sale }
                remarks = detail.cwText("applyRemarks")
            }
        } else if (mode == "预约" && model.value.cwMap("location").isEmpty()) {
            // A new booking with no saved location prefills the address from the car's oilCost
            // location, but only for oilCost type "1", where the viewing is at the car.
            val oil = vehicle.value.cwMap("oilCost").cwMap("location")
            if (vehicle.value.cwMap("oilCost").cwText("type") == "1") address = oil.cwText("address")
        }
    }

    // Shared ending for service calls: the loading indicator is hidden first, then success toasts
    // and leaves through onBack, while failure toasts the given text and stays.
    fun showActionResult(success: Boolean, failMessage: String, successMessage: String) {
        Uni.hideLoading()
        if (success) {
            Uni.showSuccessToast(successMessage)
            onBack()
            return
        }
        Uni.showFailToast(failMessage)
    }

    // Validates before asking for confirmation: nothing happens when the form is read-only, time
    // is required, and an address is required only for oilCost type "2".
    fun submitOrder() {
        if (!editable) return
        if (time.isBlank()) {
            Uni.showFailToast("请选择预约看车时间")
            return
        }
        val oil = vehicle.value.cwMap("oilCost")
        if (oil.cwText("type") == "2" && address.isBlank()) {
            Uni.showFailToast("请填写看车地址")
            return
        }
        Uni.showModal(content = "确定预约看车吗？", showCancel = true) { choice: UniShowModalResult ->
            if (choice.confirm) {
                // The call runs on IO inside the remembered scope, and the service's own message
                // is shown as the failure text.
                scope.launch {
                    Uni.showLoading("请稍候...")
                    val result: CitywideActionResult = withContext(Dispatchers.IO) {
                        submitCitywideOrder(userId, model.value, vehicle.value, oil, time, address, loans, sale, remarks)
                    }
                    showActionResult(result.success, result.message, "预约成功")
                }
            }
        }
    }

    // Sends the owner's decision on a pending order; status is also used in the success toast, so
    // "同意" gives "已同意".
    fun handle(status: String, rejectReason: String = "") {
        // The model's orderId wins, falling back to the passed order's; a non-positive id stops
        // before any loading is shown.
        val orderId = model.value.cwLong("orderId", source.cwLong("orderId"))
        if (orderId <= 0L) {
            Uni.showFailToast("订单信息无效")
            return
        }
        scope.launch {
            Uni.showLoading("请稍候...")
            val result: CitywideActionResult = withContext(Dispatchers.IO) {
                handlePendingOrderResult(userId, orderId, status, rejectReason)
            }
            showActionResult(result.success, result.message, "已$status")
        }
    }

    // Unlike showActionResult, a blank service message here falls back to a fixed failure text.
    fun deleteOrder() {
        Uni.showModal(content = "确定删除此订单吗？", showCancel = true) { choice: UniShowModalResult ->
            if (choice.confirm) {
                scope.launch {
                    Uni.showLoading("请稍候...")
                    val result = withContext(Dispatchers.IO) {
                        // The loaded order's id wins, falling back to the one passed in.
                        citywideService.deleteOrder(userId, model.value.cwLong("orderId", source.cwLong("orderId")))
                    }
                    Uni.hideLoading()
                    if (result.success) {
                        Uni.showSuccessToast("删除成功")
                        onBack()
                    } else Uni.showFailToast(result.message.ifBlank { "删除失败" })
                }
            }
        }
    }

    fun openEvaluation() {
        // Later maps win in '+', so model fields override those of the passed order and "car" is
        // set to the current vehicle; handler carries the owner flag onward.
        onNavigate(EVALUATION_ROUTE, mapOf("order" to (source + model.value + mapOf("car" to vehicle.value)), "handler" to owner))
    }

    CitywideTradePage(
        title = if (mode == "预约") "预约看车" else "预约订单",
        rightText = secondary,
        onBack = onBack,
        onRightClick = if (mode == "完成") { { deleteOrder() } } else if (secondary.isNotBlank()) { { cancelling = !cancelling } } else null
    ) {
        // The Box lets the bottom action bar be aligned to its bottom edge over the scrolling
        // column.
        Box(Modifier.customKeyboardPan().fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = if (mode == "完成") 20.dp else 76.dp)
        ) {
            CitywideTradeCarCard(vehicle.value, mode != "预约") {
                // Car details are opened by id, falling back to sbId.
                onNavigate(DETAILS_ROUTE, mapOf("id" to vehicle.value.cwLong("id", vehicle.value.cwLong("sbId")), "car" to vehicle.value))
            }
            CitywideTradeSectionTip("以下是预约看车详情")
            // The user card is hidden while booking; its labels switch between the other party's
            // score and the user's own depending on owner.
            if (mode != "预约") {
                CitywideTradeUserCard(user, if (owner) "TA的靠谱" else "我的靠谱", showShop = true, onScoreClick = {
                    onNavigate(KAOPU_ROUTE, mapOf("title" to if (owner) "TA的靠谱评分" else "我的靠谱评分", "applier" to user))
                }, onShopClick = {
                    onNavigate(SHOPS_ROUTE, mapOf("type" to "查看", "userId" to user.cwLong("userId")))
                })
            }
            // The picker spans from now to the later of "2030-01-01 00:00" and one year ahead
            // (365*24*60 = 525,600 minutes); comparing the strings works because yyyy-MM-dd HH:mm
            // sorts in date order.
            CitywideTradeInfoRow("预约看车时间", time, enabled = editable, onClick = {
                timeController.open.invoke(DateTimePickerOptions(mode = DateTimePickerMode.YMDHM, value = time, start = defaultAppointmentTime(0), end = maxOf("2030-01-01 00:00", defaultAppointmentTime(365 * 24 * 60)), onConfirm = { result: PickerResult -> time = result.label }))
            })
            val oil = vehicle.value.cwMap("oilCost")
            // The address row appears for oilCost types "1" and "2", or for any other type once an
            // address is known.
            val hasLocation = oil.cwText("type") in setOf("1", "2") || address.isNotBlank()
            if (hasLocation) {
                // Only type "2" with an editable form gets a text field; an edit longer than 200
                // characters is dropped entirely, not cut.
                if (editable && oil.cwText("type") == "2") {
                    OutlinedTextField(
                        value = address,
                        onValueChange = { if (it.length <= 200) address = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
                        label = { Text("预约看车地址") },
                        placeholder = { Text("请填写看车地址") },
                        shape = RoundedCornerShape(3.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color.Transparent,
                            unfocusedBorderColor = Color.Transparent,
                            disabledBorderColor = Color.Transparent,
                            errorBorderColor = Color.Transparent,
                        ),
                    )
                } else CitywideTradeInfoRow("预约看车地址", address)
            }
            CitywideTradeInfoRow("客户购车方式", loans, enabled = editable) {
                // Any value other than "贷款" becomes "贷款", so the row always lands on one of the
                // two methods.
                loans = if (loans == "贷款") "全款" else "贷款"
            }
            val sellerDuties = listOf("由销售方负责", "由车源方负责", "由双方共同负责")
            CitywideTradeInfoRow("销售之后的售后由谁负责", sale, enabled = editable) {
                // An unknown value gives indexOf -1, coerced to 0, so it moves to index 1.
                // Example: "由双方共同负责" at index 2 goes to (2 + 1) % 3 = 0.
                sale = sellerDuties[(sellerDuties.indexOf(sale).coerceAtLeast(0) + 1) % sellerDuties.size]
            }
            // Editable remarks accept up to 1000 characters; read-only mode shows them under a
            // label worded for owner or applier, and "无" when blank.
            if (editable) {
                OutlinedTextField(
                    value = remarks,
                    onValueChange = { if (it.length <= 1000) remarks = it },
                    modifier = Modifier.fillMaxWidth().height(150.dp).padding(15.dp),
                    placeholder = { Text("请输入留言") },
                    shape = RoundedCornerShape(3.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        disabledBorderColor = Color.Transparent,
                        errorBorderColor = Color.Transparent,
                    ),
                )
            } else Column(Modifier.fillMaxWidth().padding(15.dp)) {
                Text(if (owner) "对方给我的留言" else "我给对方的留言", color = colorResource(R.color.color_606060), fontSize = 14.sp)
                Text(remarks.ifBlank { "无" }, modifier = Modifier.padding(top = 10.dp), fontSize = 14.sp, lineHeight = 20.sp, color = colorResource(R.color.color_333333))
            }
            // The status card is shown outside booking mode except while the apply status is still
            // "待处理".
            if (mode != "预约" && model.value.cwText("applyStatus") != "待处理") CitywideStatusCard(model.value, "约看车")
            Spacer(Modifier.height(10.dp))
        }
        // Finished orders get no bottom bar; an order in progress leads to evaluation, the owner
        // of a pending request gets accept and reject, and everyone else gets the submit button
        // with editable passed along.
        if (mode != "完成") {
            if (done) CitywideTradeBottomActions(primary, onPrimary = { openEvaluation() }, modifier = Modifier.align(Alignment.BottomCenter))
            else if (mode == "待处理" && owner) CitywideTradeBottomActions("同意约看车", onPrimary = { handle("同意") }, secondaryText = "拒绝", onSecondary = { rejectDialog = true }, modifier = Modifier.align(Alignment.BottomCenter))
            else CitywideTradeBottomActions(primary, editable, onPrimary = { submitOrder() }, modifier = Modifier.align(Alignment.BottomCenter))
        }
        }
    }
    // The picker is hosted here and opened through timeController from the time row.
    DateTimePicker(timeController)
    // Confirming closes the dialog and rejects with the trimmed reason; edits past 100 characters
    // are dropped.
    if (rejectDialog) AlertDialog(
        onDismissRequest = { rejectDialog = false },
        confirmButton = { TextButton({ rejectDialog = false; handle("拒绝", reason.text.trim()) }) { Text("确定") } },
        dismissButton = { TextButton({ rejectDialog = false }) { Text("取消") } },
        title = { Text("拒绝原因") },
        text = { OutlinedTextField(reason, { if (it.text.length <= 100) reason = it }, placeholder = { Text("请输入拒绝原因") }, minLines = 3) }
    )
}

/**
 * Same page under a shorter name, passing every argument through.
 */
@Composable
fun OrderPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = DiscoverCitywideOrderPage(params, onBack, onNavigate)

// Books the viewing: the place label follows the car's oilCost type ("1" at the car, "2" where the
// user says), and the typed address replaces the one in the order's location.
private suspend fun submitCitywideOrder(
    userId: Long,
    order: Map<String, Any?>,
    car: Map<String, Any?>,
    oilCost: Map<String, Any?>,
    time: String,
    address: String,
    loansType: String,
    afterSale: String,
    remarks: String,
): CitywideActionResult {
    val location = order.cwMap("location") + mapOf("address" to address)
    // Any other oilCost type keeps the locationType already on the order.
    val locationType = when (oilCost.cwText("type")) {
        "1" -> "到对方车辆地址看车"
        "2" -> "到我指定的位置看车"
        else -> order.cwText("locationType")
    }
    return orderCarResult(userId, locationType, location, car, time, loansType, afterSale, remarks)
}

// Current time shifted by the given minutes, formatted for the date-time picker.
private fun defaultAppointmentTime(offsetMinutes: Int = 5): String {
    // Calendar.add carries over into hours and days, so 23:58 plus 5 minutes gives 00:03 the next
    // day.
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.MINUTE, offsetMinutes)
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(calendar.time)
}
