/*
 * A Compose page that queries a vehicle's claim and maintenance records by VIN against a book's
 * query package. On first composition it loads the package from paymentService and then the record
 * status. The query button runs confirmCarMaintainQuery, which checks length, package and VIN. It
 * then passes every state holder the page created to checkBeforeExecuteQuery. queryCarMaintain
 * posts the query, toggles loading and query state, refreshes the status, and on success fires the
 * optional event and opens the details route. The remaining helpers read or reset the same
 * MutableState holders.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.apiMessage
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * openDetails navigates here with the report under "currentItem".
 */
private const val MAINTAIN_DETAILS_ROUTE = "pages/discover/car_maintain/details/details"
/**
 * The purchase modal navigates here with the package's bookId.
 */
private const val MAINTAIN_PAYMENT_ROUTE = "pages/payment/maintain/maintain"

/**
 * 页面：出险（维保）查询。按账本的查询套餐查 VIN，查到的报告打开详情页（路由带 eventName 时同时把报告交给它）；
 * 套餐次数不足时去购买。理赔页的「出险查询」tab 以 embedded 嵌入本页（不显示导航栏）。
 */
@Composable
fun BookCarClaimSettlementCarMaintainPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Only a real Boolean true counts, so the string "true" leaves the navigation bar visible.
    val embedded = params["embedded"] == true
    // A missing or non-positive id falls back to the current book, so bookId 0 uses
    // bookService.getBookId().
    val bookId = params["bookId"].asLong().takeIf { it > 0 } ?: bookService.getBookId()
    // remember keeps these initial param values across recompositions, so later changes to params
    // are not picked up.
    val vin = remember { mutableStateOf(params["vin"].asText()) }
    val licensePlate = remember { mutableStateOf(params["licensePlate"].asText()) }
    val carOwner = remember { mutableStateOf(params["carOwner"].asText()) }
    val drivingLicense = remember { mutableStateOf("") }
    val licenseVin = remember { mutableStateOf("") }
    val licenseInfo = remember { mutableStateOf("") }
    val rotateAngle = remember { mutableFloatStateOf(0f) }
    val isVinVerify = remember { mutableStateOf(false) }
    val showVinKeyboard = remember { mutableStateOf(false) }
    val isCursor = remember { mutableStateOf(false) }
    val qPro = remember { mutableStateOf(false) }
    // This holds only bookId until LaunchedEffect replaces it with the loaded package.
    val pkg = remember { mutableStateOf(MaintainPkg(bookId = bookId)) }
    val pros = remember { mutableStateOf<List<MaintainPro>>(emptyList()) }
    val eventName = remember { mutableStateOf(params["eventName"].asText()) }
    val vinHistory = remember { mutableStateOf<List<VinHistoryRow>>(emptyList()) }
    val recordStatus = remember { mutableStateOf(MaintainRecordStatus(bookId = bookId)) }
    val isQuery = remember { mutableStateOf(false) }

    // pkg is assigned before refreshRecordStatus receives it, so the status refresh sees the
    // loaded package rather than the placeholder.
    LaunchedEffect(Unit) {
        val bookPkg = paymentService.getMaintainPkg(bookId)
        // The bookId comes from the payment result and may differ from the page's bookId.
        pkg.value = MaintainPkg(bookPkg.bookId, bookPkg.count)
        refreshRecordStatus(qPro, pkg, recordStatus)
    }
    // Hides any loading overlay still shown by an unfinished query when the page leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose { Uni.hideLoading() }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5)).verticalScroll(rememberScrollState())) {
        if (!embedded) NavBar(title = "出险查询", onBackClick = onBack)
        // The tip row is shown only when the tip is not blank.
        if (recordStatus.value.tip.isNotBlank()) {
            Text(text = recordStatus.value.tip, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(15.dp))
        }
        // Input is uppercased, reduced to letters and digits, and cut to 17 characters, so
        // "lsv-12ab" becomes "LSV12AB".
        CarMaintainInput("车架号", vin.value) { vin.value = it.uppercase().filter { char -> char.isLetterOrDigit() }.take(17) }
        CarMaintainInput("车牌号", licensePlate.value) { licensePlate.value = it }
        CarMaintainInput("车主", carOwner.value) { carOwner.value = it }
        // While isQuery is true the click is disabled, which blocks a second query from being
        // launched during one in flight.
        Text(
            text = if (isQuery.value) "查询中..." else "查询（剩余${pkg.value.count}次）",
            fontSize = 15.sp,
            color = colorResource(id = R.color.color_FFFFFF),
            modifier = Modifier.fillMaxWidth().padding(15.dp).background(colorResource(id = R.color.color_1890FF)).clickable(enabled = !isQuery.value) {
                scope.launch {
                    // A false result stops here, and the modal or toast has already told the user
                    // why.
                    if (!confirmCarMaintainQuery(vin.value, qPro, pkg, onNavigate)) return@launch
                    checkBeforeExecuteQuery(false, vin, qPro, pkg, drivingLicense, carOwner, licensePlate, licenseInfo, pros, eventName, onNavigate,
                        vinHistory, licenseVin, rotateAngle, isVinVerify, showVinKeyboard, isCursor, scope, recordStatus, isQuery)
                }
            }.padding(12.dp)
        )
        // Tapping a history row fills the VIN field with that row's VIN.
        vinHistory.value.forEach { row ->
            Text(text = row.vin, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).clickable { vin.value = row.vin }.padding(15.dp))
        }
    }
}

@Composable
private fun CarMaintainInput(name: String, value: String, onChange: (String) -> Unit) {
    // Label and field share the row width in a 1:3 ratio.
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.weight(3f))
    }
}

// 查询前：VIN 须 17 位；套餐不可用时去购买，VIN 校验不过时由用户决定是否仍查
private suspend fun confirmCarMaintainQuery(
    currentVin: String,
    qPro: MutableState<Boolean>,
    pkg: MutableState<MaintainPkg>,
    onNavigate: (String, Map<String, Any?>) -> Unit
): Boolean {
    // A 16-character VIN shows the toast and no request is sent.
    if (currentVin.length != 17) {
        Uni.showToast("请输入17位车架号")
        return false
    }
    // A thrown exception becomes null and fails like a non-200 response. The purchase route opens
    // only when a response arrived and the user confirms.
    val check = runCatching { postCarMaintainCheck(qPro, pkg) }.getOrNull()
    if (check?.responseCode() != 200) {
        Uni.showModal(content = check?.apiMessage("查询次数不足，请先购买") ?: "网络异常，请稍后再试", confirmText = "去购买") { result ->
            if (check != null && result.confirm) onNavigate(MAINTAIN_PAYMENT_ROUTE, mapOf("bookId" to pkg.value.bookId))
        }
        return false
    }
    // The VIN check runs only after the package check passes. A failed check does not block the
    // query; the user decides.
    val vinCheck = runCatching { postCarMaintainVinCheck(currentVin, qPro, pkg) }.getOrNull()
    if (vinCheck?.responseCode() == 200) return true
    // The deferred turns the callback modal into a suspend result, so the coroutine waits until
    // the user answers.
    val confirmed = CompletableDeferred<Boolean>()
    Uni.showModal(content = vinCheck?.apiMessage("该车架号校验未通过，是否继续查询？") ?: "网络异常，是否继续查询？") { result ->
        confirmed.complete(result.confirm)
    }
    return confirmed.await()
}

/**
 * Runs one query and reports through callbacks: the query flag and loading overlay wrap the
 * request, then success fires the event, opens the details and saves the VIN history.
 */
internal suspend fun queryCarMaintain(
    vin: String,
    pkgId: Long,
    drivingLicense: String,
    carOwner: String,
    licensePlate: String,
    licenseInfo: String,
    proId: Long,
    eventName: String,
    onNavigateToMaintenanceDetails: (Map<String, Any?>) -> Unit,
    onSaveVinHistory: () -> Unit,
    onRefreshRecordStatus: () -> Unit,
    onSetQueryState: (Boolean) -> Unit
) {
    // runCatching turns request exceptions into null, so hideLoading and onSetQueryState(false)
    // are always reached.
    onSetQueryState(true)
    Uni.showLoading("正在查询...")
    val response = runCatching {
        httpManager.post<Map<String, Any?>>("carMaintain/query", mapOf(
            "userId" to userService.user.userId, "bookId" to pkgId, "vin" to vin, "drivingLicense" to drivingLicense,
            "carOwner" to carOwner, "licensePlate" to licensePlate, "licenseInfo" to licenseInfo, "proId" to proId
        ))
    }.getOrNull()
    Uni.hideLoading()
    onSetQueryState(false)
    // The status is refreshed after every attempt, failed ones included.
    onRefreshRecordStatus()
    // 一份报告，或按时间倒序的报告列表（取最新一份）
    val data = response?.get("data").let { it.asMap() ?: it.asMapList().firstOrNull() }
    // A null response shows the network message; a non-200 code or missing data shows the server
    // message or "查询失败".
    if (response?.responseCode() != 200 || data == null) {
        Uni.showModal(content = response?.apiMessage("查询失败") ?: "网络异常，请稍后再试", showCancel = false)
        return
    }
    // The event receives the same report map before navigation.
    if (eventName.isNotBlank()) EventUtil.fire(eventName, data)
    onNavigateToMaintenanceDetails(data)
    // History is saved only after a successful query.
    onSaveVinHistory()
}

/**
 * Any failure, thrown or non-200, returns a status that holds only the requested bookId.
 */
internal suspend fun fetchRecordStatus(bookId: Long): MaintainRecordStatus {
    val response = runCatching {
        httpManager.post<Map<String, Any?>>("carMaintain/get/recordStatus", mapOf("userId" to userService.user.userId, "bookId" to bookId))
    }.getOrNull()
    val data = response?.get("data").asMap()
    if (response?.responseCode() != 200 || data == null) return MaintainRecordStatus(bookId = bookId)
    // status is read as a Long and narrowed to Int.
    return MaintainRecordStatus(status = data["status"].asLong().toInt(), tip = data["tip"].asText(), bookId = data["bookId"].asLong(bookId))
}

// 专业版查询或套餐已用完时不按账本套餐扣次
internal fun pkgId(qPro: MutableState<Boolean>, pkg: MutableState<MaintainPkg>): Long =
    if (qPro.value || pkg.value.count == 0) 0L else pkg.value.bookId

/**
 * Blank provinces are skipped because every plate starts with an empty string. The result is null
 * when no province prefixes the plate or the list is empty.
 */
internal fun currentPro(licensePlate: MutableState<String>, pros: MutableState<List<MaintainPro>>): MaintainPro? =
    pros.value.firstOrNull { it.province.isNotBlank() && licensePlate.value.startsWith(it.province) }

/**
 * The details map travels as the single "currentItem" param.
 */
internal fun openDetails(onNavigate: (String, Map<String, Any>) -> Unit, details: Map<String, Any?>) {
    onNavigate(MAINTAIN_DETAILS_ROUTE, mapOf("currentItem" to details))
}

// 最近查询的车架号，新的在前，同一车架号只留一条，最多 10 条
internal fun pushVinHistory(history: List<VinHistoryRow>, vin: String): List<VinHistoryRow> =
    (listOf(VinHistoryRow(vin, System.currentTimeMillis())) + history.filter { it.vin != vin }).take(10)

/**
 * Returns the inputs and VIN input flags to their initial values; package, history, status and
 * eventName are left untouched.
 */
internal fun resetForm(
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    licenseVin: MutableState<String>,
    licensePlate: MutableState<String>,
    carOwner: MutableState<String>,
    licenseInfo: MutableState<String>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>
) {
    drivingLicense.value = ""
    vin.value = ""
    licenseVin.value = ""
    licensePlate.value = ""
    carOwner.value = ""
    licenseInfo.value = ""
    // A float state is written through floatValue, and 0f restores the starting angle.
    rotateAngle.floatValue = 0f
    isVinVerify.value = false
    showVinKeyboard.value = false
    isCursor.value = false
}
