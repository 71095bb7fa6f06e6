/*
 * Compose page for car in-stock and out-of-stock requests. It reads route params into page state,
 * then loads approval flows and order history from the server, and lets the user apply, approve,
 * reject or void a request. Every state holder is a MutableState created in the page and handed to
 * the suspend helpers below, which read and write it directly. A successful server action fires
 * "refreshChuru", which this page listens for to reload, and then calls the latest onBack. Only an
 * unsaved order (id 0) can be edited, and only while the view is not read-only.
 */
package cn.valrorio.book.pages.book.car.churu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 页面：车辆出入库申请（申请、审批通过/驳回、作废，与历史申请单）
 *
 * 路由带入 book / bill / closed / target / overviewAuth（车辆页的 currentBaseParams）；申请单按所选审批流程提交，
 * 没有流程时直接生效。
 */
@Composable
fun BookCarChuruChuruPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // route is parsed again whenever params changes. The states below use remember without keys,
    // so they take route values only on first composition.
    val route = remember(params) { readChuruRoute(params) }
    val book = remember { mutableStateOf<ChuruBookLite?>(route.book) }
    val bill = remember { mutableStateOf<ChuruBillLite?>(route.bill) }
    val order = remember { mutableStateOf<ChuruOrder?>(null) }
    val historyList = remember { mutableStateOf(route.list.orEmpty()) }
    val flows = remember { mutableStateOf(route.flows.orEmpty()) }
    val contacts = remember { mutableStateOf<List<ChuruPerson>>(emptyList()) }
    // The image list is held as a whole MutableList inside the state. Changes come from assigning
    // a new list, as setInfo does.
    val imgList = remember { mutableStateOf(mutableListOf<UploadImageItem>()) }
    val contractPermissions = remember { mutableStateOf(route.contractPermissions.orEmpty()) }
    val closed = remember { mutableStateOf(route.closed) }
    val hasTarget = remember { mutableStateOf(route.hasTarget) }
    val targetName = remember { mutableStateOf(route.targetName) }
    // Access is granted unless the route passes exactly false. A missing key or any other value
    // counts as allowed.
    val overviewAuth = remember { mutableStateOf(params["overviewAuth"] != false) }
    val isAppr = remember { mutableStateOf(false) }
    val uptDate = remember { mutableStateOf(false) }
    val getContract = remember { mutableStateOf(false) }
    val hasInitImgs = remember { mutableStateOf(false) }
    val hasResolvedInitType = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    // Coroutines launched earlier read this when the server replies, so they call the newest
    // onBack rather than the one captured at launch.
    val latestOnBack = rememberUpdatedState(onBack)
    // One suspend entry point that reloads all page state. It is shared by the first launch and
    // the "refreshChuru" event.
    val refresh: suspend () -> Unit = {
        refreshSub(book, bill, historyList, flows, isAppr, hasResolvedInitType, order, scope, contacts, uptDate,
            contractPermissions, getContract, hasInitImgs, imgList)
    }

    // Runs once per entry into composition. Status setup finishes before the first refresh starts.
    LaunchedEffect(Unit) {
        runSetChuruStatus(closed, hasTarget, targetName, overviewAuth, book, flows, scope)
        refresh()
    }
    // The subscription lives as long as the page. On dispose it unsubscribes and hides any loading
    // overlay left up by a request still in flight.
    DisposableEffect(Unit) {
        val refreshSub = EventUtil.on("refreshChuru") { scope.launch { refresh() } }
        onDispose { EventUtil.off("refreshChuru", refreshSub); Uni.hideLoading() }
    }

    // Until an order is set, a default ChuruOrder drives the form.
    val current = order.value ?: ChuruOrder()
    // Example: id 5 with status "待审批" makes pending true and editable false. A new order (id 0)
    // with access and not closed is editable.
    val pending = current.id > 0 && current.apprStatus == "待审批"
    val editable = current.id == 0L && overviewAuth.value && !closed.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5)).verticalScroll(rememberScrollState())) {
        NavBar(title = current.title(), onBackClick = onBack)
        // Type 0 shows "入库" and any other type shows "出库". The picker is locked once history has
        // fixed the type, and the tapped index 0 or 1 becomes the type directly.
        ChuruLine("申请类型", if (current.type == 0) "入库" else "出库", editable && !hasResolvedInitType.value) {
            Uni.showActionSheet(listOf("入库", "出库")) { result ->
                if (result.tapIndex >= 0) order.value = current.copy(type = result.tapIndex)
            }
        }
        // The VIN is shown when the car system text is blank.
        ChuruLine("车辆", current.carSystem.ifBlank { current.carVIN })
        // The date is editable only when uptDate is true, which setInfo sets for the manager role.
        ChuruInput("日期", current.date, editable && uptDate.value) { order.value = current.copy(date = it) }
        ChuruInput("原因", current.reason, editable) { order.value = current.copy(reason = it) }
        ChuruInput("备注", current.remarks, editable) { order.value = current.copy(remarks = it) }
        if (current.id > 0) {
            ChuruLine("申请人", current.applier.name)
            ChuruLine("审批流程", current.flowName)
            ChuruLine("状态", current.apprStatus)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
            if (editable) {
                ChuruButton("提交申请") {
                    val choices = flows.value
                    // With more than one flow the user picks one. getOrNull ignores a cancelled or
                    // out-of-range tap.
                    if (choices.size > 1) {
                        Uni.showActionSheet(choices.map { it.flowName }) { result ->
                            choices.getOrNull(result.tapIndex)?.let { flow ->
                                scope.launch { confirmApply(flow, submitting, closed, hasTarget, targetName, overviewAuth, imgList, order, book, bill, latestOnBack) }
                            }
                        }
                    } else {
                        // Reached with zero or one flow. Only the empty case reloads flows before
                        // submitting.
                        scope.launch {
                            // 没有流程时先重读：读取失败就不提交，免得单据不经审批直接生效
                            if (choices.isEmpty() && !loadChuruFlows(book, flows)) {
                                Uni.showToast("审批流程加载失败")
                                return@launch
                            }
                            // If the list is still empty after a successful reload, a default
                            // ChuruFlow is passed. submitApplyWithFlow then marks the order "已通过"
                            // unless that flow's resolvedId is above 0.
                            confirmApply(flows.value.firstOrNull() ?: ChuruFlow(), submitting, closed, hasTarget, targetName, overviewAuth, imgList, order, book, bill, latestOnBack)
                        }
                    }
                }
            }
            // Approve and reject are offered only on a pending order, and only when refreshChuru
            // found the user to be an approver or manager.
            if (pending && isAppr.value) {
                ChuruButton("驳回") { scope.launch { handleAppr(closed, hasTarget, targetName, overviewAuth, historyList, book, bill, latestOnBack, false) } }
                ChuruButton("通过") { scope.launch { passApproval(closed, hasTarget, targetName, overviewAuth, historyList, book, bill, latestOnBack) } }
            }
            // Only the applier of the pending order can void it.
            if (pending && current.applier.userId == userService.user.userId) {
                ChuruButton("作废") {
                    Uni.showModal(content = "确定作废该申请单吗？") { result ->
                        if (result.confirm) scope.launch { runSubmitCancel(closed, hasTarget, targetName, overviewAuth, historyList, book, bill, latestOnBack) }
                    }
                }
            }
        }
        // The order already shown in the form is left out of the history. Each row joins date and
        // status with a space and drops blank parts.
        historyList.value.filter { it.id != current.id }.forEach { item ->
            ChuruLine(item.title(), listOf(item.date, item.apprStatus).filter { it.isNotBlank() }.joinToString(" "))
        }
    }
}

@Composable
private fun ChuruLine(name: String, value: String, enabled: Boolean = false, onClick: () -> Unit = {}) {
    // Rows are not clickable by default, so plain display rows ignore taps.
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).clickable(enabled = enabled, onClick = onClick).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 15.sp)
    }
}

@Composable
private fun ChuruInput(name: String, value: String, enabled: Boolean, onChange: (String) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        BasicTextField(value = value, onValueChange = onChange, enabled = enabled, modifier = Modifier.weight(2f))
    }
}

@Composable
private fun ChuruButton(text: String, onClick: () -> Unit) {
    // Background comes before clickable and the inner padding, so the whole padded area is blue
    // and tappable. The end padding stays outside as spacing between buttons.
    Text(
        text = text,
        fontSize = 15.sp,
        color = colorResource(id = R.color.color_FFFFFF),
        modifier = Modifier.padding(end = 10.dp).background(colorResource(id = R.color.color_1890FF)).clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp)
    )
}

// 页面状态：车辆已结算、查看他人账本或无查看权限时只读；审批流程按账本读取
internal suspend fun setChuruStatus(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    book: MutableState<ChuruBookLite?>,
    flows: MutableState<List<ChuruFlow>>,
    scope: CoroutineScope
) {
    // Closed cars and other people's books force access off. This never switches access back on.
    if (closed.value || hasTarget.value) overviewAuth.value = false
    // The Boolean result is not checked here. A failed load leaves the flows taken from the route.
    loadChuruFlows(book, flows)
}

// 按账本读取审批流程；读取失败时返回 false，流程列表不变
private suspend fun loadChuruFlows(book: MutableState<ChuruBookLite?>, flows: MutableState<List<ChuruFlow>>): Boolean {
    // With no book, bookId 0 is sent.
    val bookId = book.value?.bookId ?: 0L
    // runCatching turns any thrown error into null. A network failure and a non-200 code both end
    // in false.
    val response = runCatching { httpManager.post<Map<String, Any?>>("churu/get/flows", mapOf("bookId" to bookId)) }.getOrNull()
    if (response?.responseCode() != 200) return false
    flows.value = response.dataList().map { it.toChuruFlow() }
    return true
}

// 读取申请单历史；待审批的单据由当前用户审批时 isAppr 为 true
internal suspend fun refreshChuru(
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    historyList: MutableState<List<ChuruOrder>>,
    flows: MutableState<List<ChuruFlow>>,
    isAppr: MutableState<Boolean>,
    hasResolvedInitType: MutableState<Boolean>,
    showLoading: Boolean
) {
    // The overlay is shown only on request, and it is hidden again before the response is checked,
    // so no exit path leaves it up.
    if (showLoading) Uni.showLoading()
    // Asks for a page size of 100 for this book and bill. A missing book or bill sends 0.
    val params = mapOf("bookId" to (book.value?.bookId ?: 0L), "billId" to (bill.value?.billId ?: 0L), "pageSize" to 100)
    val response = runCatching { httpManager.post<Map<String, Any?>>("churu/get/orders", params) }.getOrNull()
    if (showLoading) Uni.hideLoading()
    if (response?.responseCode() != 200) return
    // Sorting by id, highest first, puts the newest order first. The firstOrNull lookups here and
    // in the helpers below rely on that order.
    historyList.value = response.dataList().map { it.toChuruOrder() }.sortedByDescending { it.id }
    val pending = historyList.value.firstOrNull { it.apprStatus == "待审批" }
    val userId = userService.user.userId
    // Matches the flow whose resolvedId equals the pending order's flowId. With nothing pending,
    // no flow matches and the approver list is empty.
    val flow = flows.value.firstOrNull { it.resolvedId == pending?.flowId }
    // Approvers are the persons of all six levels combined, whatever each level's check flag says.
    val approvers = flow?.let { listOf(it.level1, it.level2, it.level3, it.level4, it.level5, it.lastLevel) }.orEmpty().flatMap { it.persons }
    // Example: pending order on flow 7, with the user listed in level2, sets isAppr true. A
    // manager role sets it true for any pending order.
    isAppr.value = pending != null && (book.value?.managerRole == true || approvers.any { it.userId == userId })
    // Clears the type lock when nothing is pending. This function never sets the lock.
    if (pending == null) hasResolvedInitType.value = false
}

// 申请类型：有待审批单时展示该单；否则按最近生效的单据切换（已入库则申请出库）
internal fun resolveOrderTypeByHistory(
    hasResolvedInitType: MutableState<Boolean>,
    historyList: MutableState<List<ChuruOrder>>,
    order: MutableState<ChuruOrder?>
) {
    // Assumes historyList is sorted newest first, so this is the most recent pending order.
    val pending = historyList.value.firstOrNull { it.apprStatus == "待审批" }
    if (pending != null) {
        order.value = pending
        return
    }
    val last = historyList.value.firstOrNull { it.apprStatus == "已通过" }
    // Example: the last approved order has type 0 (in), so the new order gets type 1 (out). Type 1
    // or no approved order gives type 0.
    order.value = ChuruOrder(type = if (last?.type == 0) 1 else 0)
    // The type is locked only when an approved order decided it.
    hasResolvedInitType.value = last != null
}

// 新申请单以车辆与当前用户填好
internal fun setInfo(
    scope: CoroutineScope,
    order: MutableState<ChuruOrder?>,
    bill: MutableState<ChuruBillLite?>,
    contacts: MutableState<List<ChuruPerson>>,
    uptDate: MutableState<Boolean>,
    contractPermissions: MutableState<List<String>>,
    getContract: MutableState<Boolean>,
    hasInitImgs: MutableState<Boolean>,
    imgList: MutableState<MutableList<UploadImageItem>>,
    book: MutableState<ChuruBookLite?>
) {
    val current = order.value ?: ChuruOrder()
    val car = bill.value ?: ChuruBillLite()
    // Contacts, date editing (manager role) and contract access are refreshed on every call, for
    // saved and new orders alike.
    contacts.value = book.value?.contacts.orEmpty()
    uptDate.value = book.value?.managerRole == true
    getContract.value = contractPermissions.value.isNotEmpty()
    // Images are copied from the order only once, so later refreshes do not overwrite the user's
    // uploads.
    if (!hasInitImgs.value) {
        imgList.value = current.imgs.map { UploadImageItem(url = it) }.toMutableList()
        hasInitImgs.value = true
    }
    // Saved orders keep their server data. Only a new order is filled from the car and the current
    // user.
    if (current.id > 0) return
    val user = userService.user
    val me = ChuruPerson(user.userId, user.nickname, user.portraitUrl)
    // The current user is both person and applier. bookId prefers the page book over the bill's.
    // An existing date is kept, otherwise today is used as yyyy-MM-dd.
    order.value = current.copy(
        billId = car.billId, bookId = book.value?.bookId ?: car.bookId, carVIN = car.carVIN, carSystem = car.carSystem,
        carMotor = car.carMotor, carGearbox = car.carGearbox, carBrandId = car.carBrandId, carSeriesId = car.carSeriesId,
        carId = car.carId, carInfoType = car.carInfoType, carType = car.carType, billType = car.billType,
        firstLicenceDate = car.firstLicenceDate, departureDate = car.departureDate, licenseNumber = car.licenseNumber,
        vehicleMileage = car.vehicleMileage, carColor = car.carColor, getCarDate = car.getCarDate, getcarPerson = car.getcarPersonInfo,
        saleDate = car.saleDate, salePerson = car.salePersonInfo, carport = car.carport, person = me, applier = me,
        date = current.date.ifBlank { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()) }
    )
}

// 提交申请：按所选流程待审批，没有流程时直接生效
internal suspend fun submitApplyWithFlow(
    submitting: MutableState<Boolean>,
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    imgList: MutableState<MutableList<UploadImageItem>>,
    order: MutableState<ChuruOrder?>,
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    latestOnBack: State<() -> Unit>,
    flow: ChuruFlow
) {
    // Nothing happens without an order.
    val current = order.value ?: return
    // The submitting flag stops repeat taps. canOperate shows its own message when it refuses.
    if (submitting.value || !canOperate(closed, hasTarget, targetName, overviewAuth)) return
    if (current.date.isBlank()) {
        Uni.showToast("请选择日期")
        return
    }
    // Example: resolvedId 3 gives "待审批" and waits for approval. resolvedId 0 gives "已通过", so the
    // order takes effect at once.
    val status = if (flow.resolvedId > 0) "待审批" else "已通过"
    val payload = current.copy(flowId = flow.resolvedId, flowName = flow.flowName, apprStatus = status)
        .toApiMap(imgList.value.map { it.url }.filter { it.isNotBlank() })
    // Nothing suspends between the check above and this assignment, so a second tap handled on the
    // same thread sees true. The flag is cleared whatever the outcome.
    submitting.value = true
    Uni.showLoading()
    val response = runCatching { httpManager.post<Map<String, Any?>>("churu/apply/order", payload) }.getOrNull()
    Uni.hideLoading()
    submitting.value = false
    finishChuruAction(response, "提交成功", "提交失败", latestOnBack)
}

// 审批：pass 为 true 通过，否则驳回
internal suspend fun handleAppr(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    historyList: MutableState<List<ChuruOrder>>,
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    latestOnBack: State<() -> Unit>,
    pass: Boolean
) {
    // Acts on the newest pending order in the history, not on order.value. Nothing happens if
    // nothing is pending.
    val pending = historyList.value.firstOrNull { it.apprStatus == "待审批" } ?: return
    if (!canOperate(closed, hasTarget, targetName, overviewAuth)) return
    val user = userService.user
    val response = runCatching {
        // Ids prefer the page's book and bill and fall back to the pending order's own.
        httpManager.post<Map<String, Any?>>("churu/handle/order", mapOf(
            "id" to pending.id, "bookId" to (book.value?.bookId ?: pending.bookId), "billId" to (bill.value?.billId ?: pending.billId),
            "pass" to pass, "apprStatus" to if (pass) "已通过" else "已驳回",
            "apprPerson" to ChuruPerson(user.userId, user.nickname, user.portraitUrl).toApiMap()
        ))
    }.getOrNull()
    finishChuruAction(response, if (pass) "已通过" else "已驳回", "操作失败", latestOnBack)
}

// 作废待审批的申请单
internal suspend fun submitCancel(
    closed: MutableState<Boolean>,
    hasTarget: MutableState<Boolean>,
    targetName: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    historyList: MutableState<List<ChuruOrder>>,
    book: MutableState<ChuruBookLite?>,
    bill: MutableState<ChuruBillLite?>,
    latestOnBack: State<() -> Unit>
) {
    // Like handleAppr, this targets the newest pending order and stops when there is none.
    val pending = historyList.value.firstOrNull { it.apprStatus == "待审批" } ?: return
    if (!canOperate(closed, hasTarget, targetName, overviewAuth)) return
    val response = runCatching {
        // Voiding is a status update to "已作废" rather than a delete.
        httpManager.post<Map<String, Any?>>("churu/set/order", mapOf(
            "id" to pending.id, "bookId" to (book.value?.bookId ?: pending.bookId), "billId" to (bill.value?.billId ?: pending.billId), "apprStatus" to "已作废"
        ))
    }.getOrNull()
    finishChuruAction(response, "已作废", "作废失败", latestOnBack)
}

private fun canOperate(closed: MutableState<Boolean>, hasTarget: MutableState<Boolean>, targetName: MutableState<String>, overviewAuth: MutableState<Boolean>): Boolean {
    // Checks run in order: another person's book, then closed car, then missing access. Only the
    // first match shows its message. Example: a closed car viewed in another person's book shows
    // only the modal.
    when {
        hasTarget.value -> Uni.showModal(content = "当前查看的是${targetName.value}的账本，无法操作", showCancel = false)
        closed.value -> Uni.showToast("车辆已结算，无法操作")
        !overviewAuth.value -> Uni.showToast("您暂无权限操作")
        else -> return true
    }
    return false
}

private fun finishChuruAction(response: Map<String, Any?>?, success: String, failure: String, latestOnBack: State<() -> Unit>) {
    // A null response (the request threw) or any non-200 code shows the server message through
    // apiMessage, falling back to the given failure text.
    if (response?.responseCode() != 200) {
        Uni.showFailToast(response?.apiMessage(failure) ?: failure)
        return
    }
    Uni.showSuccessToast(success)
    // Listeners, this page included, reload on the event. The page then goes back through the
    // latest onBack.
    EventUtil.fire("refreshChuru", null)
    latestOnBack.value()
}

private fun Map<String, Any?>?.dataList(): List<JSONObject> {
    // data may be an array or an object holding "list". Anything else yields an empty list.
    val data = this?.get("data")
    val list = data as? JSONArray ?: (data as? JSONObject)?.optJSONArray("list") ?: JSONArray()
    // Entries that are not JSON objects are skipped.
    return (0 until list.length()).mapNotNull { list.optJSONObject(it) }
}

private fun JSONObject?.toChuruPerson(): ChuruPerson =
    ChuruPerson(this?.optLong("userId") ?: 0L, this?.optString("name").orEmpty(), this?.optString("portrait").orEmpty())

private fun JSONObject.toChuruFlow(): ChuruFlow {
    fun level(name: String): ChuruFlowLevel {
        // A missing level gives a default ChuruFlowLevel, and a missing persons array gives no
        // persons.
        val level = optJSONObject(name) ?: return ChuruFlowLevel()
        val persons = level.optJSONArray("persons") ?: JSONArray()
        return ChuruFlowLevel(level.optBoolean("check"), (0 until persons.length()).mapNotNull { persons.optJSONObject(it) }.map {
            ChuruFlowPerson(it.optLong("userId"), it.optString("name"), it.optString("portrait"))
        })
    }
    // Both "id" and "flowId" are read. Missing keys become 0 or empty through the opt getters.
    return ChuruFlow(optLong("id"), optLong("flowId"), optString("flowName"), optInt("type"),
        level("level1"), level("level2"), level("level3"), level("level4"), level("level5"), level("lastLevel"))
}

private fun JSONObject.toChuruOrder(): ChuruOrder {
    // Only the listed fields are read; every other ChuruOrder field keeps its default. A missing
    // imgs array yields no images.
    val imgs = optJSONArray("imgs") ?: JSONArray()
    return ChuruOrder(
        id = optLong("id"), type = optInt("type"), billId = optLong("billId"), bookId = optLong("bookId"),
        carVIN = optString("carVIN"), carSystem = optString("carSystem"), carport = optString("carport"),
        date = optString("date"), reason = optString("reason"), remarks = optString("remarks"),
        applier = optJSONObject("applier").toChuruPerson(), person = optJSONObject("person").toChuruPerson(),
        apprStatus = optString("apprStatus"), flowId = optLong("flowId"), flowName = optString("flowName"),
        imgs = (0 until imgs.length()).map { imgs.optString(it) }
    )
}

private fun readChuruRoute(params: Map<String, Any?>): ChuruRouteState {
    // A missing or non-map book or bill is treated as empty, so their fields become 0 or "".
    val book = params["book"] as? Map<*, *> ?: emptyMap<String, Any?>()
    val bill = params["bill"] as? Map<*, *> ?: emptyMap<String, Any?>()
    // Any map counts as a target, even an empty one, which makes the page read-only.
    val target = params["target"] as? Map<*, *>
    // Parses through Double, so 12, 12.0 and "12.0" all give 12. Non-numeric or missing values
    // give 0.
    fun Map<*, *>.long(key: String) = this[key]?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
    fun Map<*, *>.text(key: String) = this[key]?.toString().orEmpty()
    // The name falls back to "nickname" when "name" is blank. A missing person map gives a default
    // ChuruPerson.
    fun Map<*, *>.person(key: String) = (this[key] as? Map<*, *>)?.let { ChuruPerson(it.long("userId"), it.text("name").ifBlank { it.text("nickname") }, it.text("portrait")) } ?: ChuruPerson()
    // bookId comes from the book map when it is above 0, otherwise from the top-level params.
    // billId and the bill's bookId come only from the top-level params, not from the bill map.
    // managerRole and closed are true only for an exact Boolean true.
    return ChuruRouteState(
        book = ChuruBookLite(bookId = book.long("bookId").takeIf { it > 0 } ?: params.long("bookId"), roleId = book.long("roleId"),
            bookRole = book.text("bookRole"), managerRole = book["managerRole"] == true),
        bill = ChuruBillLite(
            billId = params.long("billId"), bookId = params.long("bookId"), billType = bill.text("billType"), carVIN = bill.text("carVIN"),
            carSystem = bill.text("carSystem"), carMotor = bill.text("carMotor"), carGearbox = bill.text("carGearbox"),
            carBrandId = bill.long("carBrandId"), carSeriesId = bill.long("carSeriesId"), carId = bill.long("carId"),
            carInfoType = bill.text("carInfoType"), carType = bill.text("carType"), firstLicenceDate = bill.text("firstLicenceDate"),
            departureDate = bill.text("departureDate"), licenseNumber = bill.text("licenseNumber"), vehicleMileage = bill.text("vehicleMileage"),
            carColor = bill.text("carColor"), getCarDate = bill.text("getCarDate"), saleDate = bill.text("saleDate"),
            carport = bill.text("carport"), closed = params["closed"] == true,
            getcarPersonInfo = bill.person("getcarPerson"), salePersonInfo = bill.person("salePerson")
        ),
        carSystem = bill.text("carSystem"),
        closed = params["closed"] == true,
        hasTarget = target != null,
        targetName = target?.text("name").orEmpty()
    )
}
