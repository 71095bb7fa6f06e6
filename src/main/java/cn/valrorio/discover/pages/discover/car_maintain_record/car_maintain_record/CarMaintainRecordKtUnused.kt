/*
 * Provides the Compose effects, click forwarders and page openers for the car maintain-record
 * query page. The two DisposableEffect helpers subscribe to the route-transition event and to the
 * lifecycle, and unsubscribe when they leave composition. Each page opener passes the same long
 * set of state holders, plus its own route and parameter map, to navigateToChild. All state lives
 * in MutableState holders owned by the caller, and these functions reach it only through helpers
 * such as readRequestId, writePending or setVin. On resume the lifecycle effect reloads data, runs
 * the pending paid check if one is flagged, and then tries to cancel an unpaid order, with both
 * network calls sent on Dispatchers.IO and any failures only logged.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.withContext
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R
import cn.valrorio.common.services.CommonDrivingLicenseInfo
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two catch blocks below share this logger, and each warning also repeats the
 * [CarMaintainRecord] tag inside its message text.
 */
private val logger = Logger("CarMaintainRecord")

// The other version's effects, click wrappers and page openers (moved unchanged from CarMaintainRecordKt.kt;
// CarMaintainRecordScreen keeps its own lifecycle observer and click lambdas).
/** 路由切换动画完成后清除对应标记 */
@Composable
private fun routeTransitionEffect(
    requestId: MutableLongState,
    routeFlag: MutableState<Boolean>
) {
    // Keyed on Unit, so the subscription is made once when the composable enters composition and
    // is removed only when it leaves. The handler reads requestId at event time, so it still sees
    // ids written after the subscription was made.
    DisposableEffect(Unit) {
        // The finished transition reports its id under __routeTransitionRequestId in the payload
        // map. No other key of the payload is used.
        val s = EventUtil.on("main.routeTransition.finished") { p ->
            val finishedId = p.asMap()?.get("__routeTransitionRequestId").asLong()
            // Zero means no request. An event with id 0 is skipped even when the stored id is also
            // 0, so an event without an id cannot clear the flag. Example: with 42 stored, an
            // event with 42 clears it, while an event with 41 or 0 does nothing.
            if (finishedId != 0L && finishedId == readRequestId(requestId)) {
                // The flag is cleared first, and then the stored id is set back to 0, so a
                // repeated event with the same id no longer matches.
                setRouteFlag(routeFlag, false)
                writeRequestId(requestId, 0L)
            }
        }
        // Hands the subscription handle s to disposeRouteTransition when the composable leaves
        // composition, so the handler does not outlive this effect.
        onDispose { disposeRouteTransition(s) }
    }
}

/** 生命周期：回前台时重载数据，处理待查询标记，并取消未付款订单 */
@Composable
private fun lifecycleEffect(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    privilegeLoaded: MutableState<Boolean>,
    board: MutableState<String>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    pkg: MutableState<MaintainRecordPkg>,
    recordStatus: MutableState<MaintainRecordStatus>,
    hasVipDiscount: MutableState<Boolean>,
    pendingCheck: MutableState<Boolean>,
    isQuery: MutableState<Boolean>,
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    status: MutableState<String>,
    order: MutableState<MaintainRecordOrder>,
    routeFlag: MutableState<Boolean>
) {
    // Keyed on owner: if a different LifecycleOwner is passed in, the old observer goes through
    // onDispose and a new one is registered on the new owner.
    DisposableEffect(owner) {
        // Only ON_RESUME is acted on. A newly added observer is brought up to the owner's current
        // state, so if the owner is already resumed, an ON_RESUME arrives right after addObserver.
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The reload is started on every resume, before the pending check and the order
                // cancel are started.
                reloadData(scope, privilegeLoaded, board, payItems, price, pkg, recordStatus, hasVipDiscount)
                // The pending flag is cleared before the check is launched. A second resume while
                // the request is still in flight therefore does not start another paid check.
                if (readPending(pendingCheck)) {
                    writePending(pendingCheck, false)
                    // The holders are passed, not their values, so the query later reads the form
                    // as it is when the response arrives.
                    checkPaidAndExecute(scope, pkg, isQuery, vin, drivingLicense, carOwner, carOwnerId,
                        licensePlate, licenseInfo, eventName, onNavigate, returnStateKey,
                        scrollState, recordStatus, price, board, licenseVin, userIsAgree, rotateAngle,
                        isVinVerify, showVinKeyboard, isCursor, payItems, hasVipDiscount, privilegeLoaded, vinHistory)
                }
                // Called on every resume, whether or not a paid check was pending. It launches
                // nothing unless the status and order pass the test inside
                // cancelUnpaidOrderIfNeeded.
                cancelUnpaidOrderIfNeeded(scope, status, order)
            }
        }
        owner.lifecycle.addObserver(obs)
        // disposeLifecycleObserver gets the owner and the observer, and also status, order and
        // routeFlag, so the same state the resume path uses is available when the effect is
        // disposed.
        onDispose { disposeLifecycleObserver(owner, obs, status, order, routeFlag) }
    }
}

/** 点击入口：返回页面 */
private fun backNavigation(returnStateKey: String, onBack: () -> Unit) =
    leavePage(returnStateKey, onBack)

/** 点击入口：打开记录 */
private fun openRecordClick(
    recordStatus: MutableState<MaintainRecordStatus>,
    requestId: MutableLongState,
    pkg: MutableState<MaintainRecordPkg>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    board: MutableState<String>,
    price: MutableFloatState,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    vin: MutableState<String>,
    isQuery: MutableState<Boolean>,
    licenseVin: MutableState<String>,
    rotateAngle: MutableFloatState,
    userIsAgree: MutableState<Boolean>,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>
) = openRecord(recordStatus, requestId, pkg, onNavigate, returnStateKey, scrollState, board, price,
    drivingLicense, carOwner, carOwnerId, licensePlate, licenseInfo, eventName, vin,
    isQuery, licenseVin, rotateAngle, userIsAgree, isVinVerify, showVinKeyboard, isCursor, payItems,
    hasVipDiscount, privilegeLoaded, vinHistory)

/** 点击入口：上传 */
private fun uploadClick(
    pkg: MutableState<MaintainRecordPkg>,
    scope: CoroutineScope,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    vin: MutableState<String>
) = onUploadClick(pkg, scope, drivingLicense, carOwner, licensePlate, licenseInfo, eventName, vin)

/** 点击入口：重置表单 */
private fun resetClick(
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>
) = resetForm(vin, drivingLicense, carOwner, carOwnerId, licensePlate, licenseInfo, eventName,
    rotateAngle, isVinVerify, isCursor, payItems)

/** 点击入口：旋转角度 */
private fun rotateClick(rotateAngle: MutableFloatState) =
    writeAngle(rotateAngle, (readAngle(rotateAngle) + 90f) % 360f)

/** 点击入口：VIN 非空时打开校验 */
private fun searchClick(
    vin: MutableState<String>,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>
) { if (readVinText(vin).isNotBlank()) { setPopupFlag(isVinVerify, true); setSubmitFlag(showVinKeyboard, true) } }

/**
 * These three pass the typed text through unchanged, unlike onVinChanged below, which normalizes
 * the VIN before storing it.
 */
private fun onVinTextChanged(vin: MutableState<String>, it: String) = setVinText(vin, it)
private fun onPlateChanged(licensePlate: MutableState<String>, it: String) = setPlateText(licensePlate, it)
private fun onOwnerChanged(carOwner: MutableState<String>, it: String) = setOwnerText(carOwner, it)
/** 点击入口：切换协议同意 */
private fun toggleAgreement(userIsAgree: MutableState<Boolean>) =
    writeFlag(userIsAgree, !readFlag(userIsAgree))


/**
 * Opens the protocol page with the index parameter 14. navigateToChild takes the route and the
 * parameter map as its last two arguments, after the state holders, which are forwarded in the
 * same order they arrive.
 */
fun openProtocolPage(
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    record: MutableState<MaintainRecordPkg>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/common/protocol/protocol",
        mapOf("index" to 14)
    )
}

/**
 * Same forwarding as openProtocolPage, except that record comes first in this parameter list. The
 * target is the payment maintain-record route with a bookId parameter.
 */
fun openMaintainRecordPage(
    record: MutableState<MaintainRecordPkg>,
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    // Example of the bookId rule: a record with bookId 7 sends 7, while a record with bookId 0 or
    // a negative bookId sends getBookService().bookId. readRecord is called once for the test and
    // again for the value.
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/payment/maintain-record/maintainRecord",
        // Falls back to the current book when the record carries no book id
        mapOf("bookId" to (if (readRecord(record).bookId > 0) readRecord(record).bookId else getBookService().bookId))
    )
}

/**
 * Adds no logic of its own. It forwards all 32 arguments to startQuery in the same order, so any
 * change to startQuery's parameters must be made here too.
 */
fun runStartQuery(
    record: MutableState<MaintainRecordPkg>,
    jobId: MutableIntState,
    showResult: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    progress: MutableIntState,
    coroutineScope: CoroutineScope,
    maintainItems: MutableState<List<MaintainItem>>,
    faultItems: MutableState<List<FaultItem>>,
    techItems: MutableState<List<TechItem>>,
    menuRoomWidthPx: MutableFloatState,
    selectedPage: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>,
    vin: MutableState<String>,
    bookId: MutableState<Long>,
    expandedCardIndex: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    showApplySecond: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    isLoaded: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showUploadTab: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    maintainRecordJson: MutableState<String>,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>
) {
    // Unlike the openers, this passes maintainItems, faultItems, techItems, progress and the other
    // query holders, but not the dialog flags such as showExportDialog.
    startQuery(record, jobId, showResult, error, loading, progress, coroutineScope, maintainItems, faultItems, techItems, menuRoomWidthPx, selectedPage, allowAutoManagePopupLeftSlide, s1ManagePopupAutoLeftSlideEnabled, enableManagePopupAutoLeftSlide, vin, bookId, expandedCardIndex, selectedFontSize, showApplySecond, autoExit2Enabled, navigate, code, scrollState, isTestMode, isLoaded, slideOffsetPx, showUploadTab, currentScenario, maintainRecordJson, showPdfDialog, showTestButtons)
}

/**
 * Opens the example page with an empty parameter map. The state holders reach navigateToChild in
 * the same order as in openProtocolPage.
 */
fun openExamplePage(
    navigate: (String, Map<String, Any?>) -> Unit,
    code: String,
    scrollState: ScrollState,
    isTestMode: MutableState<Boolean>,
    record: MutableState<MaintainRecordPkg>,
    menuRoomWidthPx: MutableFloatState,
    showExportDialog: MutableState<Boolean>,
    showBigScreen: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    showVinQuery: MutableState<Boolean>,
    showApplySecond: MutableState<Boolean>,
    showYixiadan: MutableState<Boolean>,
    showXixiadan: MutableState<Boolean>,
    currentScenario: MutableState<String>,
    showUploadTab: MutableState<Boolean>,
    slideOffsetPx: MutableFloatState,
    showPdfDialog: MutableState<Boolean>,
    showTestButtons: MutableState<Boolean>,
    autoExit1Enabled: MutableState<Boolean>,
    autoExit2Enabled: MutableState<Boolean>,
    selectedFontSize: MutableState<String>,
    allowAutoManagePopupLeftSlide: MutableState<Boolean>,
    s1ManagePopupAutoLeftSlideEnabled: MutableState<Boolean>,
    enableManagePopupAutoLeftSlide: MutableState<Boolean>
) {
    navigateToChild(
        navigate,
        code,
        scrollState,
        isTestMode,
        record,
        menuRoomWidthPx,
        showExportDialog,
        showBigScreen,
        showMaintainRecordQuery,
        showVinQuery,
        showApplySecond,
        showYixiadan,
        showXixiadan,
        currentScenario,
        showUploadTab,
        slideOffsetPx,
        showPdfDialog,
        showTestButtons,
        autoExit1Enabled,
        autoExit2Enabled,
        selectedFontSize,
        allowAutoManagePopupLeftSlide,
        s1ManagePopupAutoLeftSlideEnabled,
        enableManagePopupAutoLeftSlide,
        "pages/discover/car_maintain_record/example/example",
        emptyMap()
    )
}

fun onVinChanged(
    vin: MutableState<String>,
    it: String
) {
    // The typed text goes through normalizeVin before setVin, so the vin state holds only the
    // normalized form.
    setVin(vin, normalizeVin(it))
}

/**
 * Applies a VIN chosen in the VIN result component: the VIN is normalized and stored the same way
 * as typed input, and then both query flags are set to false.
 */
fun onVinResult(
    vin: MutableState<String>,
    showVinQuery: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    it: VinResult
) {
    setVin(vin, normalizeVin(it.vin))
    // The flags are cleared only after the VIN has been written, so the new VIN is already in
    // state by the time the query views are hidden.
    setFirstFlag(showVinQuery, false)
    setSecondFlag(showMaintainRecordQuery, false)
}

/**
 * Sets both query flags to the same value. Here code is a Boolean, unlike the String code taken by
 * the openers above.
 */
fun onFlagsChanged(
    showVinQuery: MutableState<Boolean>,
    showMaintainRecordQuery: MutableState<Boolean>,
    code: Boolean
) {
    setFirstFlag(showVinQuery, code)
    setSecondFlag(showMaintainRecordQuery, code)
}

// The paid check and unpaid-order cancel of that version's lifecycle effect (moved unchanged; Request.api exists nowhere).
/** 先 checkPaid，已支付才执行查询 */
private fun checkPaidAndExecute(
    scope: CoroutineScope,
    pkg: MutableState<MaintainRecordPkg>,
    isQuery: MutableState<Boolean>,
    vin: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    price: MutableFloatState,
    board: MutableState<String>,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    vinHistory: MutableState<List<VinHistoryRow>>
) {
    // Launched in the caller's scope. The network call runs on Dispatchers.IO through withContext,
    // and the result is then handled back on the scope's own dispatcher, where executeQuery is
    // called.
    scope.launch {
        // Any Exception thrown inside this block, including one raised by the request, is caught
        // and only its message is logged. No state is changed on that path.
        try {
            val res = withContext(Dispatchers.IO) {
                // The current package value from pkg is sent as the value parameter of the
                // checkPaid call.
                Request.api("car/califor/vehicleActionQuery.checkPaid", mapOf("value" to pkg.value))
            }
            // Only a 200 response whose data reads true starts the query. A 200 with data false,
            // or any other response code, ends the check with no further action and nothing shown.
            if (res.responseCode() == 200 && res["data"].asBoolean())
                executeQuery(scope, isQuery, vin, pkg, drivingLicense, carOwner, carOwnerId,
                    licensePlate, licenseInfo, eventName, onNavigate, returnStateKey, scrollState,
                    recordStatus, price, board, licenseVin, userIsAgree, rotateAngle, isVinVerify,
                    showVinKeyboard, isCursor, payItems, hasVipDiscount, privilegeLoaded, vinHistory)
        } catch (e: Exception) { logger.warn("[CarMaintainRecord] checkPaidAndExecute error", e.message) }
    }
}

/** 取消未付款订单 */
private fun cancelUnpaidOrderIfNeeded(
    scope: CoroutineScope,
    status: MutableState<String>,
    order: MutableState<MaintainRecordOrder>
) {
    // All three conditions must hold: status equals 待付款, the order id is positive, and the order
    // number is not the string "0". Example: 待付款 with id 12 and number "A1" launches the cancel,
    // while id 0 or number "0" launches nothing.
    if (readStatus(status) == "待付款" && readOrder(order).id > 0 && readOrder(order).orderNumber != "0")
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    // The request body carries a DELETE method with del set to 1 and includes no
                    // order id or order number. The order fields are used only in the test above.
                    Request.api("car/califor/vehicleActionQuery.cancelUnpaidOrder",
                        mapOf("value" to mapOf("method" to "DELETE", "params" to mapOf("del" to 1))))
                }
                // On a 200 response the order is replaced with a default MaintainRecordOrder. A
                // later resume then cancels again only if that default order passes the test
                // above. On any other code the order is left as it was.
                if (res.responseCode() == 200) writeOrder(order, MaintainRecordOrder())
            } catch (e: Exception) { logger.warn("[CarMaintainRecord] cancelUnpaidOrder error", e.message) }
        }
}
